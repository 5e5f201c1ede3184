/*
 * Thin static wrappers that create a PrecomputedText.Params builder from a paint and build the
 * params from it; no state is kept.
 */
package app.ui.handlers;

import android.text.PrecomputedText;
import android.text.TextPaint;

/** Static wrappers around PrecomputedText parameter APIs. */
public abstract class PrecomputedTextHelper {

    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static PrecomputedText.Params buildParams(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }
}
