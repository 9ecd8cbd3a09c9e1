package com.fenletia.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Utils {

    /**
     * Applies the language stored by the settings screens (prefs "pref", key "language") to the
     * given context's resources. "Default" means the system's language; any other value is a
     * language code such as "en" or "es". Texts read after this call use that language.
     */
    public static void langInit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String language = prefs.getString("language", "Default");
        Locale locale;
        // The stored value "Default" picks the system language rather than a locale code.
        if (language.equals("Default")) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            locale = new Locale(language);
        }
        System.out.println("langInit : " + locale);
        // Also changes the JVM default, so String.format and similar calls follow the chosen
        // language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy, so the live configuration is changed only through updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Restarts the given screen with the intent that started it, so it is rebuilt in the current
     * language.
     */
    public static void reload(Activity activity) {
        // Reusing the starting intent keeps its extras for the new screen.
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }
}
