package app.concurrent;

import b.b_2;

public final class CleanupCallback implements b_2 {

    public final ComponentOwner owner;

    public CleanupCallback(ComponentOwner componentOwner) {
        this.owner = componentOwner;
    }

    @Override
    public final void a() {
        ComponentOwner componentOwner = this.owner;
        ComponentDelegate delegate = componentOwner.getDelegate();
        // The delegate is prepared before the "androidx:appcompat" saved-state entry is consumed,
        // and started only afterwards.
        delegate.prepare();
        componentOwner.savedState.registry.consume("androidx:appcompat");
        delegate.start();
    }
}
