/*
 * Once a context is available, fetches the owner's delegate, calls prepare, consumes the
 * saved-state registry entry "androidx:appcompat", and then calls start, so the consume always
 * falls between the two delegate calls.
 */
package app.concurrent;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class CleanupCallback implements OnContextAvailableListener {

    public final ComponentOwner owner;

    public CleanupCallback(ComponentOwner componentOwner) {
        this.owner = componentOwner;
    }

    @Override
    public final void onContextAvailable(Context context) {
        ComponentOwner componentOwner = this.owner;
        ComponentDelegate delegate = componentOwner.getDelegate();
        delegate.prepare();
        componentOwner.savedState.registry.consume("androidx:appcompat");
        delegate.start();
    }
}
