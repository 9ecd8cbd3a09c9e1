/*
 * Builds the settings screen from the ringtone_settings XML and sends clicks on the "lang" and
 * "rateApp" preferences to this fragment. A change listener on the language preference compares
 * the chosen value with the one saved under "language" in the "pref" file. When they differ it
 * reloads through Utils, then saves the value and raises MainActivity.LANGUAGE_CHANGED_FLAG so the
 * main screen restarts on return. A click on "rateApp" opens the store page for this package.
 */
package com.fenletia.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mp3music.cut.R;
import com.fenletia.ringtonemaker.MainActivity;
import com.fenletia.utilities.Utils;

/**
 * This fragment shows the preferences for API 11>.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    Preference language,rate;
    String prefLang;

    public MyPreferenceFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ringtone_settings);
        // Must follow addPreferencesFromResource, because findPreference only finds "lang" and
        // "rateApp" once the XML has been inflated.
        initializePreference();
    }

    private void initializePreference() {
        language = findPreference("lang");
        language.setOnPreferenceClickListener(this);
        rate = findPreference("rateApp");
        rate.setOnPreferenceClickListener(this);
        SharedPreferences prefs =getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Falls back to "Default" when nothing has been saved; the listener compares new values
        // with this cached copy, not with a fresh read.
        prefLang = prefs.getString("language", "Default");

        Preference.OnPreferenceChangeListener listenerlang=new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s  =newValue.toString();
                // Case is ignored, so choosing "EN" after "en" neither reloads nor updates
                // prefLang.
                if (!s.equalsIgnoreCase(prefLang)) {
                    Utils.reload(getActivity());
                    prefLang = s;
                 }
                SharedPreferences prefs = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Writes prefLang rather than s, so a value that differs only in case keeps its
                // earlier spelling in storage.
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

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onPreferenceClick(Preference preference) {
       boolean result = false;
       // "defaultLanguage" is reported as handled without any action; any other key, including
       // "lang", returns false.
       switch (preference.getKey()) {
           case "defaultLanguage": {
              result = true;
              break;
           }
          case "rateApp":
           {
               System.out.println("getActivity().getPackageName() : "+getActivity().getPackageName());
               Intent i = new Intent(Intent.ACTION_VIEW);
               i.setData(Uri.parse("market://details?id="+getActivity().getPackageName()));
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
