/*
 * Holds a RecyclerView row that is a single TextView.
 */
package app.ui.handlers;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
  public final TextView textView;

  public TextViewHolder(TextView textView) {
    super(textView);
    this.textView = textView;
  }
}
