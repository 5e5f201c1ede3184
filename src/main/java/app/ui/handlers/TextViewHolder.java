package app.ui.handlers;

import android.widget.TextView;

import b1.g1_2;

/**
 * Holder for a row whose entire item view is one TextView.
 */
public final class TextViewHolder extends g1_2 {
  public final TextView textView;

  public TextViewHolder(TextView textView) {
    super(textView);
    this.textView = textView;
  }
}
