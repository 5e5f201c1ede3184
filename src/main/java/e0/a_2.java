package e0;

import android.os.ext.SdkExtensions;

import androidx.annotation.RequiresApi;

/** SDK extension versions (API 30+). */
public final class a_2 {
    public static final a_2 a = new a_2();

    @RequiresApi(30)
    public final int a(int extension) {
        return SdkExtensions.getExtensionVersion(extension);
    }
}
