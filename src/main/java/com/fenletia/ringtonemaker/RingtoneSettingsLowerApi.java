/*
 * Shows the same language and rate-app settings as MyPreferenceFragment, but as a whole activity
 * built on the material preferences library's PreferenceActivity. That base class is handed the
 * XML through getPreferencesXmlId. The language listener saves the choice under "language" in the
 * "pref" file and reloads through Utils when the value changes, ignoring case. It then raises
 * MainActivity.LANGUAGE_CHANGED_FLAG. A click on "rateApp" opens this package's store page.
 */
package com.fenletia.ringtonemaker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.XmlRes;

import com.lb.material_preferences_library.PreferenceActivity;
import com.mp3music.cut.R;
import com.fenletia.utilities.Utils;

public class RingtoneSettingsLowerApi extends PreferenceActivity implements Preference.OnPreferenceClickListener{
    Preference language,rate;
    String prefLang;
    @Override
    @XmlRes
    protected int getPreferencesXmlId() {
        return R.xml.ringtone_settings_lower_api;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.langInit(this);
        // Follows super.onCreate because findPreference needs the preferences from
        // getPreferencesXmlId in place to find "lang" and "rateApp".
        initializePreference();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.langInit(this);
    }

    private void initializePreference() {
        language = findPreference("lang");
        language.setOnPreferenceClickListener(this);
        rate = findPreference("rateApp");
        rate.setOnPreferenceClickListener(this);
        SharedPreferences prefs =getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Falls back to "Default" when nothing is saved; the listener compares new values with
        // this cached copy.
        prefLang = prefs.getString("language", "Default");
        Preference.OnPreferenceChangeListener listenerlang=new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s  =newValue.toString();
                // Case is ignored, so "FR" after "fr" neither reloads nor updates prefLang, and
                // the stored string keeps its earlier spelling.
                if (!s.equalsIgnoreCase(prefLang)) {
                    Utils.reload(RingtoneSettingsLowerApi.this);
                    prefLang = s;
                }
                SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("language", prefLang);
                editor.commit();
                // Raised on every change, even to the same language, so MainActivity recreates
                // itself on its next onRestart.
                MainActivity.LANGUAGE_CHANGED_FLAG = true;
                return true;
            }
        };
        language.setOnPreferenceChangeListener(listenerlang);
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = false;
        // Only "defaultLanguage" and "rateApp" report the click as handled. "lang" falls to
        // default and returns false, so the preference's normal click handling still runs.
        switch (preference.getKey()) {
            case "defaultLanguage": {
                result = true;
                break;
            }
            case "rateApp":
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device to open the link.
                    e.printStackTrace();
                }
                result = true;
                break;
            }
            default: {
                result = false;
            }
        }
        return result;
    }
}
