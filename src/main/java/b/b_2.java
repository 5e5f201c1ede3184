package b;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

/** OnContextAvailableListener without the context argument. */
public interface b_2 extends OnContextAvailableListener {
    void a();

    @Override
    default void onContextAvailable(Context context) {
        a();
    }
}
