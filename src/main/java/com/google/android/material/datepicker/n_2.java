package com.google.android.material.datepicker;

import android.view.View;

import app.ui.handlers.ServerPickerDialog;

/** Click listener; kind 5 is the server picker's refresh button, which runs its default choice. */
public final class n_2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public n_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ((ServerPickerDialog) this.target).defaultChoice.invoke();
    }
}
