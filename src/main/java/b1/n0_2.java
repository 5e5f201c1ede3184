package b1;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** Alert dialog builder; the parameters in b are applied when the dialog is created. */
public final class n0_2 extends AlertDialog.Builder {
    public final f.e_2 b;

    public n0_2(Context context) {
        super(context);
        this.b = new f.e_2(getContext());
    }

    public final n0_2 k(int titleId) {
        setTitle(titleId);
        return this;
    }

    public final n0_2 f(int messageId) {
        setMessage(messageId);
        return this;
    }

    public final n0_2 g(CharSequence message) {
        setMessage(message);
        return this;
    }

    public final n0_2 j(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
        return this;
    }

    public final n0_2 h(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(textId, listener);
        return this;
    }

    public final AlertDialog a() {
        return create();
    }

    public final AlertDialog l() {
        return show();
    }

    @Override
    public AlertDialog create() {
        f.e_2 params = this.b;
        if (params.d != null) {
            setTitle(params.d);
        }
        if (params.k != null) {
            setNeutralButton(params.k, params.l);
        }
        if (!params.m) {
            setCancelable(false);
        }
        return super.create();
    }
}
