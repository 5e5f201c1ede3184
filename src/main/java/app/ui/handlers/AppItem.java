/*
 * Holds one installed app with value equality over all five fields. Every field is fixed at
 * construction except the excluded flag. The constructor throws on a null label, equals compares
 * each field in turn, and hashCode folds the same fields with a multiply-by-31 chain, so items
 * that are equal hash alike.
 */
package app.ui.handlers;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

/**
 * One installed app: package name, label, icon, whether it is a system app
 * and whether it is excluded.
 */
public final class AppItem {
    public final String packageName;
    public final String label;
    public final Drawable icon;
    public final boolean isSystem;
    /**
     * This is the only non-final field. equals and hashCode both read it, so flipping it while the
     * item sits in a hash-based set or map leaves the item filed under its old hash.
     */
    public boolean excluded;

    public AppItem(String packageName, String label, Drawable icon, boolean isSystem, boolean excluded) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.isSystem = isSystem;
        this.excluded = excluded;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppItem)) {
            return false;
        }
        AppItem appItem = (AppItem) obj;
        String otherPackageName = appItem.packageName;
        // areEqual treats two nulls as equal, so a null packageName or icon can be compared here
        // without throwing.
        if (!Intrinsics.areEqual(this.packageName, otherPackageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, appItem.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.icon, appItem.icon)) {
            return false;
        }
        if (this.isSystem != appItem.isSystem) {
            return false;
        }
        if (this.excluded == appItem.excluded) {
            result = true;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // packageName and icon must be non-null here, because their hashCode is called directly.
        // With field hashes p, l, i, s, e the chain yields (((p*31 + l)*31 + i)*31 + s)*31 + e,
        // where Boolean.hashCode gives 1231 for true and 1237 for false.
        int packageHash = this.packageName.hashCode() * 31;
        int labelHash = (this.label.hashCode() + packageHash) * 31;
        int iconHash = (this.icon.hashCode() + labelHash) * 31;
        int systemHash = (Boolean.hashCode(this.isSystem) + iconHash) * 31;
        return Boolean.hashCode(this.excluded) + systemHash;
    }

    @Override
    public final String toString() {
        return "AppItem(packageName=" + this.packageName + ", label=" + this.label + ", icon=" + this.icon + ", isSystem=" + this.isSystem + ", excluded=" + this.excluded + ")";
    }
}
