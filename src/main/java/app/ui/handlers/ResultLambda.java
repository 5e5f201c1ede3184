/*
 * Takes an integer result and posts a ResultDispatcher carrying it, the launcher and the activity
 * to the activity's UI thread. The dispatch therefore runs on the main thread whichever thread
 * invokes the lambda. The argument must be a Number, or the cast throws.
 */
package app.ui.handlers;

import app.concurrent.ResultLauncher;
import app.dispatch.ResultDispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import net.milelia.android.ui.MainActivity;

public final class ResultLambda extends Lambda implements Function1 {
    public final MainActivity activity;
    public final ResultLauncher launcher;

    public ResultLambda(MainActivity mainActivity, ResultLauncher resultLauncher) {
        super(1);
        this.activity = mainActivity;
        this.launcher = resultLauncher;
    }

    @Override
    public final Object invoke(Object obj) {
        this.activity.runOnUiThread(new ResultDispatcher(this.launcher, this.activity, ((Number) obj).intValue()));
        return Unit.INSTANCE;
    }
}
