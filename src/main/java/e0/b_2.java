/*
 * Provides a check for whether the device runs API 33 or an API 32 preview build at or after
 * Tiramisu. The static initializer runs once when the class loads, before the first call to a().
 */
package e0;

import android.os.Build;
import android.os.ext.SdkExtensions;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

public abstract class b_2 {

    // Queries the SDK extension versions; the results are not kept.
    static {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(30);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(31);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(33);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(1000000);
        }
    }

    /** True on API 33 and later, or on an API 32 pre-release build whose codename sorts at or after Tiramisu. */
    public static final boolean a() {
        // For example, API 33 or later returns true at once, while API 32 with codename "REL" is a
        // release build and returns false.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 33) {
            if (sdk >= 32) {
                String codename = Build.VERSION.CODENAME;
                Intrinsics.checkNotNullExpressionValue(codename, "CODENAME");
                if (!Intrinsics.areEqual("REL", codename)) {
                    Locale locale = Locale.ROOT;
                    String upperCodename = codename.toUpperCase(locale);
                    Intrinsics.checkNotNullExpressionValue(upperCodename, "this as java.lang.String).toUpperCase(Locale.ROOT)");
                    String upperTiramisu = "Tiramisu".toUpperCase(locale);
                    Intrinsics.checkNotNullExpressionValue(upperTiramisu, "this as java.lang.String).toUpperCase(Locale.ROOT)");
                    // Codenames are compared case-insensitively as strings, so "Tiramisu" itself
                    // returns true and "S" sorts before it and returns false.
                    if (upperCodename.compareTo(upperTiramisu) >= 0) {
                        return true;
                    }
                }
            }
            // Reached for anything below API 32 and for API 32 builds that do not qualify.
            return false;
        }
        return true;
    }
}
