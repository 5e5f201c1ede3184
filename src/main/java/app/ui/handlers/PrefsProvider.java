/*
 * Supplies, on invoke, one of three things for a view model store owner, chosen by kind. Kinds 0
 * and 1 cast the owner to the main activity, so they must only be built with one. The default kind
 * works with any owner and returns the view model stored under a fixed key.
 */
package app.ui.handlers;

import android.content.Context;

import androidx.lifecycle.SavedStateHandlesVM;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import app.vpn.AppLog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import net.milelia.android.ui.MainActivity;

/**
 *  * kind 0: returns the app's shared preferences
 *  * kind 1: refreshes the server list
 *  * otherwise: returns the SavedStateHandlesVM of the owner
 */
public final class PrefsProvider extends Lambda implements Function0 {
    public final int kind;
    public final ViewModelStoreOwner owner;

    public PrefsProvider(ViewModelStoreOwner owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Every reader of these preferences must use the same file name. MODE_PRIVATE
                // keeps the file to this app.
                return ((MainActivity) this.owner).getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE);
            case 1:
                MainActivity mainActivity = (MainActivity) this.owner;
                // getClass() acts only as a null check, throwing if the owner is null before
                // anything is logged.
                mainActivity.getClass();
                AppLog.log("Server list refresh requested");
                // The server list and the directory are refreshed first and the views last, so the
                // redraw sees both refreshes.
                mainActivity.refreshServerList();
                mainActivity.refreshDirectory();
                mainActivity.refreshViews();
                // Returns Unit because a Function0 must return an object.
                return Unit.INSTANCE;
            default:
                ViewModelStoreOwner storeOwner = this.owner;
                Intrinsics.checkNotNullParameter(storeOwner, "<this>");
                // NewInstanceFactory builds the view model through its no-argument constructor the
                // first time. Later requests with the same key return the instance already held in
                // the owner's store.
                ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
                ViewModelProvider resolver = new ViewModelProvider(storeOwner, factory);
                return (SavedStateHandlesVM) resolver.get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM.class);
        }
    }
}
