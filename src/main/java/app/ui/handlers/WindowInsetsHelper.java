/*
 * Static pass-throughs to platform window-insets calls: building animation bounds and animations,
 * setting insets on a builder, and turning the light appearance bit on or off through a
 * WindowInsetsController.
 */
package app.ui.handlers;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

/** Static wrappers around window insets APIs. */
public abstract class WindowInsetsHelper {

    public static void doNothing() {
    }

    public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation createAnimation(int typeMask, Interpolator interp, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interp, durationMillis);
    }

    public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    // 16 is the light navigation bars appearance flag
    public static void setLightSystemBars(WindowInsetsController controller) {
        // Mask and value are both 16, so only that bit is set and the other appearance flags are
        // left untouched.
        controller.setSystemBarsAppearance(16, 16);
    }

    public static void clearLightSystemBars(WindowInsetsController controller) {
        // Uses the same mask with a value of 0, which clears just that bit.
        controller.setSystemBarsAppearance(0, 16);
    }
}
