package f;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert dialog parameters that b1.n0_2 applies when it builds the dialog: a context, d title,
 * k neutral button text, l neutral button listener, m cancelable.
 */
public final class e_2 {
    public final Context a;
    public CharSequence d;
    public CharSequence k;
    public DialogInterface.OnClickListener l;
    public boolean m = true;

    public e_2(Context context) {
        this.a = context;
    }
}
