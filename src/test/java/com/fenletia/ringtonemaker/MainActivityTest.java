/*
 * Exercises MainActivity under Robolectric. setUp installs Device and builds the activity through
 * a kept ActivityController, so a test can recreate it. The tests cover the toolbar, ad and tab
 * layout, the storage-permission flow that fills the Music and Ringtones pages, and the rate
 * dialog shown on back press. Audio is added before Device.answerPermissions, so the pages'
 * queries find it. exits() turns System.exit into an exception while one action and the
 * main-looper work it posts run, and reports whether exit was called.
 */
package com.fenletia.ringtonemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletia.TestMp3;
import com.fenletia.device.Device;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mp3music.cut.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Text colours of the selected tab (ON) and the unselected tabs (OFF).
     */
    static final int ON = Color.parseColor("#ff00deff"), OFF = Color.parseColor("#66ffffff");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.settle();
    }

    @Test
    public void startShowsToolbarAdAndHighlightedTabs() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        TextView title = null;
        // The toolbar's title view is found by its text, since it has no id here; if none matches,
        // title stays null and the typeface check throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString()
                    .equals(activity.getString(R.string.app_name))) {
                title = (TextView) v;
            }
        }
        // The same Typeface instance as the activity's customFont, not just an equal one.
        assertSame(activity.customFont, title.getTypeface());
        ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adsContainor);
        assertTrue(ads.getChildAt(0) instanceof NativeExpressAdView);
        View pager = activity.findViewById(R.id.viewpager);
        assertTrue(pager.getHeight() > 0);
        // 80 dp turned into pixels and rounded; at density 1.5 that is 120 px.
        assertEquals(Math.round(80 * activity.getResources().getDisplayMetrics().density),
                ads.getChildAt(0).getHeight());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        String[] names = {"Music", "Ringtones", "Contacts"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
            assertEquals(names[i], tab.getText().toString());
            assertNotNull(tab.getCompoundDrawablesRelative()[0]);
            // Only the first tab starts highlighted.
            assertEquals(i == 0 ? ON : OFF, tab.getCurrentTextColor());
        }
        tabs.getTabAt(2).select();
        // Idling runs the posted tab-selection work before the colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OFF, ((TextView) tabs.getTabAt(0).getCustomView()).getCurrentTextColor());
        assertEquals(ON, ((TextView) tabs.getTabAt(2).getCustomView()).getCurrentTextColor());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void grantedStorageLoadsMusicAndRingtones() throws Exception {
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Song", 1), Device.MUSIC);
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Bell", 1), Device.RINGTONES);
        // setup() has already asked for storage, under the request code the Music page uses.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.WRITE_EXTERNAL_STORAGE_MUSIC, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        Device.answerPermissions(activity, true);

        ListView music = (ListView) activity.findViewById(R.id.musicList);
        assertEquals("Song", title(music.getAdapter().getView(0, null, music)));
        RecyclerView ringtones = (RecyclerView) activity.findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = ringtones.getAdapter();
        // Same 8 s wait as RingtonesTest's load(), past the Ringtones sections' longest delayed
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Device.settle();
        boolean shown = false;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows without a title view give null and never count as "Bell".
            RecyclerView.ViewHolder holder = adapter.createViewHolder(ringtones, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            shown |= "Bell".equals(title(holder.itemView));
        }
        assertTrue(shown);
    }

    /** The screen recreated (rotation) before the storage answer: its restored pages still load. */
    @Test
    public void grantedStorageAfterRecreateLoadsMusic() throws Exception {
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Song", 1), Device.MUSIC);
        // The activity is rebuilt before the permission answer, so the answer reaches the new
        // instance and its restored pages.
        activity = controller.recreate().get();
        Device.settle();
        assertTrue(Device.answerPermissions(activity, true));
        ListView music = (ListView) activity.findViewById(R.id.musicList);
        assertEquals("Song", title(music.getAdapter().getView(0, null, music)));
    }

    @Test
    public void deniedStorageShowsNotGrantedViewWhoseButtonAsksAgain() throws Exception {
        Device.answerPermissions(activity, false);
        // Page 0 is the Music page.
        View music = activity.pagerFragment.get(0).getView();
        assertEquals(View.VISIBLE, music.findViewById(R.id.permissionNotGrantedView).getVisibility());
        music.findViewById(R.id.no_permission_button).performClick();
        assertEquals(MainActivity.WRITE_EXTERNAL_STORAGE_MUSIC,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Device.answerPermissions(activity, true));
        // Granting hides the view as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, music.findViewById(R.id.permissionNotGrantedView).getVisibility());
    }

    @Test
    public void backRateDialogRateStoresAndOpensStoreThenBackExits() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        // Rating ends in System.exit, which exits() catches.
        assertTrue(exits(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        // The default is true, so only a stored false passes.
        assertFalse(activity.getSharedPreferences("RATE", 0).getBoolean("IS_RATE_DIALOG_SHOWN", true));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mp3music.cut", store.getDataString());

        // Clearing the recorded dialogs shows that the second back press exits without opening a
        // new one.
        ShadowAlertDialog.reset();
        assertTrue(exits(activity::onBackPressed));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateDialogCancelOnlyExits() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exits(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
        // Passes whether the flag is stored as true or was never stored, since the default is
        // true.
        assertTrue(activity.getSharedPreferences("RATE", 0).getBoolean("IS_RATE_DIALOG_SHOWN", true));
        // The last started activity is still the permission prompt, not a store page.
        Intent last = shadowOf(activity).getNextStartedActivity();
        assertFalse(Intent.ACTION_VIEW.equals(last.getAction()));
    }

    static String title(View row) {
        TextView t = (TextView) row.findViewById(R.id.title);
        // null when the row has no title view.
        return t == null ? null : t.getText().toString();
    }

    /** Runs r (and the clicks it posts) with System.exit stopped; true when exit was called. */
    static boolean exits(Runnable r) {
        // The old manager is put back in finally, whatever r does.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Throwing here keeps System.exit from stopping the JVM.
                throw new SecurityException("exit");
            }

            // Every other permission check passes, which lets the finally block put the old
            // manager back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            r.run();
            // The exit can happen in clicks that r posts, so the main looper is idled inside the
            // guarded block.
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (RuntimeException e) {
            // The cause chain is walked because the SecurityException may arrive wrapped in other
            // exceptions.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException) {
                    return true;
                }
            }
            // Failures other than an exit are rethrown unchanged.
            throw e;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
