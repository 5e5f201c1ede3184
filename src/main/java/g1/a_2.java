package g1;

import android.content.Context;
import android.view.View;

import androidx.viewbinding.ViewBindings;
import com.google.android.material.resources.MaterialAttributes;

/** Material attribute and view-binding helpers. */
public final class a_2 {
    public static boolean w(Context context, int attributeResId, boolean defaultValue) {
        return MaterialAttributes.resolveBoolean(context, attributeResId, defaultValue);
    }

    public static View e(View rootView, int id) {
        return ViewBindings.findChildViewById(rootView, id);
    }
}
