/*
 * Forwards the whole current text of the watched field to a Kotlin callback after each change,
 * ignoring the before and during notifications.
 */
package net.milelia.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands the text of a search field to onChange after every edit.
 */
public final class SearchWatcher implements TextWatcher {

    public final Function1<String, Unit> onChange;

    public SearchWatcher(Function1<String, Unit> onChange) {
        this.onChange = onChange;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null Editable reaches the callback as an empty string rather than null.
        this.onChange.invoke(s != null ? s.toString() : "");
    }
}
