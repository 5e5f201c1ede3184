/*
 * Handles clicks on the domain-split screen, with the constructor's action code picking the
 * behaviour. Code 0 closes the activity. Code 1 replaces the input, asking for confirmation first
 * when the field holds text. Any other code empties both the input field and the list text view.
 */
package app.ui.handlers;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.milelia.android.R;
import net.milelia.android.ui.DomainSplitActivity;
import ui.binding.ScreenBinding;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DomainSplitClickListener implements View.OnClickListener {
    /**
     * 0 means finish, 1 means replace, and every other value, e.g. 2, falls through to clearing.
     */
    public final int action;
    public final DomainSplitActivity activity;

    public DomainSplitClickListener(DomainSplitActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DomainSplitActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                ScreenBinding screenBinding = activity.binding;
                if (screenBinding != null) {
                    Editable text = screenBinding.inputField.getText();
                    // A null Editable counts as empty text, so replacement then runs without a
                    // prompt.
                    String input = text != null ? text.toString() : "";
                    String trimmed = StringsKt.trim(input).toString();
                    // Ask before overwriting text the user has already entered.
                    if (trimmed.length() > 0) {
                        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(activity);
                        confirmDialogBuilder.setTitle(R.string.domain_split_replace_title);
                        confirmDialogBuilder.setMessage(R.string.domain_split_replace_message);
                        // Confirming hands the replacement to a DialogClickListener with code 0;
                        // cancelling closes the dialog and changes nothing.
                        confirmDialogBuilder.setPositiveButton(R.string.domain_split_replace, new DialogClickListener(activity, 0));
                        confirmDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        confirmDialogBuilder.show();
                        return;
                    }
                    // Whitespace-only input, e.g. "  \n", trims to empty, so nothing is lost and
                    // no confirmation is shown.
                    activity.replaceInput();
                    return;
                }
                // A binding that is still null raises Kotlin's uninitialized-property exception;
                // the throw below never runs and exists only to end the branch.
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            default:
                ScreenBinding screenBinding2 = activity.binding;
                if (screenBinding2 != null) {
                    screenBinding2.inputField.setText("");
                    ScreenBinding screenBinding3 = activity.binding;
                    if (screenBinding3 != null) {
                        ((TextView) screenBinding3.listView).setText("");
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
        }
    }
}
