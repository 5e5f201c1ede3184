package app.concurrent;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The appcompat delegate of a ComponentOwner: prepare installs its view factory, start creates it.
 */
public final class ComponentDelegate {

    public final AppCompatDelegate delegate;

    public ComponentDelegate(AppCompatDelegate delegate) {
        this.delegate = delegate;
    }

    public void prepare() {
        this.delegate.installViewFactory();
    }

    public void start() {
        this.delegate.onCreate(null);
    }
}
