/*
 * Covers the settings screen reached from MainActivity's menu. Rate opens a store page. Choosing a
 * language stores its code and sets MainActivity.LANGUAGE_CHANGED_FLAG, and MainActivity then
 * restarts in Spanish. Rate also has to cope when no activity accepts the store intent. next()
 * takes the next started activity from a shadow and asserts its class. The flag is static and
 * Locale.getDefault is process-wide, so tearDown restores both for later tests.
 */
package com.fenletia.ringtonemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.fenletia.device.Device;
import com.fenletia.fragments.MyPreferenceFragment;
import com.mp3music.cut.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RingtoneSettingsTest {
    Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        Device.install();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        MainActivity.LANGUAGE_CHANGED_FLAG = false;
    }

    @Test
    public void menuOpensSettingsWhereRateOpensStoreAndSpanishTranslatesTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The settings item is handed to page 1's fragment, which starts RingtoneSettings.
        main.get().pagerFragment.get(1).onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        Intent open = next(main.get(), RingtoneSettings.class);
        // Stopping the main activity lets main.restart() below run its return path.
        main.pause().stop();
        RingtoneSettings settings = Robolectric.buildActivity(RingtoneSettings.class, open).setup().get();
        MyPreferenceFragment fragment = (MyPreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.content_frame);

        Preference rate = fragment.findPreference("rateApp");
        rate.getOnPreferenceClickListener().onPreferenceClick(rate);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mp3music.cut", store.getDataString());

        // As the list dialog reports a choice (Preference.callChangeListener).
        ListPreference lang = (ListPreference) fragment.findPreference("lang");
        // setValue runs only if the listener accepts, as the real preference dialog does.
        if (lang.getOnPreferenceChangeListener().onPreferenceChange(lang, "es")) {
            lang.setValue("es");
        }
        assertEquals("es", settings.getSharedPreferences("pref", 0).getString("language", null));
        assertTrue(MainActivity.LANGUAGE_CHANGED_FLAG);
        // After the change the settings screen finishes and starts a fresh RingtoneSettings, which
        // next() checks.
        assertTrue(settings.isFinishing());
        next(settings, RingtoneSettings.class);

        // Returning to the main activity clears the flag, finishes it and starts a new
        // MainActivity, built below from that intent.
        main.restart();
        assertFalse(MainActivity.LANGUAGE_CHANGED_FLAG);
        assertTrue(main.get().isFinishing());
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class,
                next(main.get(), MainActivity.class)).setup().get();
        TabLayout tabs = (TabLayout) relaunched.findViewById(R.id.sliding_tabs);
        String[] names = {"Música", "Tonos", "Contactos"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
    }

    /** With no app store on the device, Rate on either settings screen keeps it open. */
    @Test
    public void rateWithoutAStoreKeepsTheSettingsOpen() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RingtoneSettings settings = Robolectric.buildActivity(RingtoneSettings.class).setup().get();
        Preference rate = ((MyPreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.content_frame)).findPreference("rateApp");
        assertTrue(rate.getOnPreferenceClickListener().onPreferenceClick(rate));
        // The lower-API screen holds its preferences itself, so rateApp is found on the activity.
        RingtoneSettingsLowerApi lower = Robolectric.buildActivity(RingtoneSettingsLowerApi.class).setup().get();
        rate = lower.findPreference("rateApp");
        assertTrue(rate.getOnPreferenceClickListener().onPreferenceClick(rate));
        assertFalse(settings.isFinishing() || lower.isFinishing());
    }

    static Intent next(Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
