package c;

import androidx.activity.result.ActivityResultCallback;

/** ActivityResultCallback: a(result). */
public interface c_2 extends ActivityResultCallback {
    void a(Object result);

    @Override
    default void onActivityResult(Object result) {
        a(result);
    }
}
