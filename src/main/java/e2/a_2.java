/*
 * Provides a text view that also applies a line height from a text appearance style when the theme
 * enables it. After the standard call, setTextAppearance reads the style with the Material
 * text-appearance attributes and passes the first usable dimension found by m to setLineHeight.
 */
package e2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.resources.MaterialAttributes;

import net.milelia.android.R;

public final class a_2 extends AppCompatTextView {

  @Override
  public final void setTextAppearance(Context context, int resId) {
    super.setTextAppearance(context, resId);

    // When the theme lacks the flag, it defaults to true, so the line height is applied.
    if (MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
      TypedArray ta =
          context.getTheme().obtainStyledAttributes(resId, com.google.android.material.R.styleable.MaterialTextAppearance);

      // Indices 1 and 2 are tried in order; the first non-negative pixel size wins.
      int lineHeight = m(getContext(), ta, 1, 2);

      ta.recycle();

      // When neither index holds a dimension, m returns -1 and the current line height is kept.
      if (lineHeight >= 0) {
        setLineHeight(lineHeight);
      }
    }
  }

  public static int m(Context context, TypedArray attributes, int... attrs) {
    int value = -1;
    // The loop stops at the first non-negative value, so later indices are read only when earlier
    // ones are missing.
    for (int i = 0; i < attrs.length && value < 0; i++) {
      int attr = attrs[i];
      TypedValue tv = new TypedValue();
      // An attribute reference is resolved through the theme before its dimension is read.
      if (attributes.getValue(attr, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
        TypedArray resolvedValue =
            context.getTheme().obtainStyledAttributes(new int[] {tv.data});
        // An unresolvable reference yields -1, so the next index is tried.
        value = resolvedValue.getDimensionPixelSize(/* index= */ 0, /* defValue= */ -1);
        resolvedValue.recycle();
      } else {
        value = attributes.getDimensionPixelSize(attr, /* defValue= */ -1);
      }
    }
    return value;
  }

  public a_2(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
