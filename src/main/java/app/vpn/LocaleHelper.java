package app.vpn;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's own language setting, stored in "p4pn_prefs" under "language" ("en" or "ru").
 */
public final class LocaleHelper {

    public static String getSavedLanguage(Context context) {
        String language = context.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).getString("language", "en");
        return language != null ? language : "en";
    }

    /**
     * Returns a context whose resources use the saved language, for attachBaseContext.
     */
    public static Context wrapContext(Context context) {
        Locale locale = new Locale(getSavedLanguage(context));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
