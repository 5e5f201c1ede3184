package app.concurrent;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.savedstate.SavedStateRegistry;

/**
 * An activity seen by CleanupCallback: its appcompat delegate and its saved state.
 */
public final class ComponentOwner {

    public final AppCompatActivity activity;
    public final SavedState savedState;

    public ComponentOwner(AppCompatActivity activity) {
        this.activity = activity;
        this.savedState = new SavedState(activity.getSavedStateRegistry());
    }

    public ComponentDelegate getDelegate() {
        return new ComponentDelegate(this.activity.getDelegate());
    }

    /** The owner's saved state; registry hands out the entries restored under a key. */
    public static final class SavedState {
        public final Registry registry;

        public SavedState(SavedStateRegistry registry) {
            this.registry = new Registry(registry);
        }
    }

    public static final class Registry {
        public final SavedStateRegistry registry;

        public Registry(SavedStateRegistry registry) {
            this.registry = registry;
        }

        // Returns the restored entry for key once; later calls return null.
        public Bundle consume(String key) {
            return this.registry.consumeRestoredStateForKey(key);
        }
    }
}
