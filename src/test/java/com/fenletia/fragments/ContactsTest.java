/*
 * Tests the Contacts tab (index 2) of MainActivity under Robolectric: start() adds ringtones and
 * three contacts and shows the tab, and rows() reads each row as its name and ringtone line,
 * sorted. The tests cover the toolbar search, the single-choice ringtone dialog whose OK writes
 * the contact's CUSTOM_RINGTONE, and the view shown when the contacts permission is refused.
 * loading() installs Gated as the contacts provider, and its two semaphores let the test pass the
 * phone number queries one contact at a time, so the list can be used while it still loads.
 */
package com.fenletia.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletia.TestMp3;
import com.fenletia.device.ContactsProvider;
import com.fenletia.device.Device;
import com.fenletia.ringtonemaker.MainActivity;
import com.mp3music.cut.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The Contacts tab: the list with default ringtones, the search, the chooser and its OK. */
    @Test
    public void listsSearchesAndSetsACustomRingtone() throws Exception {
        MainActivity activity = start("Bell", "Chime");
        // Answers the contacts prompt that start() left up; the test requires the call to report
        // true.
        assertTrue(Device.answerPermissions(activity, true));
        ListView list = (ListView) activity.findViewById(R.id.contactList);
        // The rows are sorted, so the adapter's own order is not pinned; every contact shows the
        // first ringtone added as its default.
        assertEquals("[Alice: Default: Bell, Bob: Default: Bell, Natalia: Default: Bell]", rows(list).toString());

        // Rebuilding the options menu and running the looper puts the search item in the toolbar
        // before it is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        // The query matches two of the three names, one by its capitalised start and one inside
        // the name, so matching ignores case and looks anywhere in the name.
        search.setQuery("ali", false);
        assertEquals("[Alice: Default: Bell, Natalia: Default: Bell]", rows(list).toString());
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());

        // The adapter order is not known, so the row index is found by name; the loop has no bound
        // if the name is missing.
        int bob = 0;
        while (!text(list.getAdapter().getView(bob, null, list), R.id.contactName).equals("Bob")) {
            bob++;
        }
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, bob);
        Device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The chooser lists the ringtones in the order they were added.
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("Bell", choices.getAdapter().getItem(0).toString());
        assertEquals("Chime", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        // Tapping item 1 checks it, as a single-choice list does.
        assertEquals(1, choices.getCheckedItemPosition());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        // The stored CUSTOM_RINGTONE is a Uri string that, queried in turn, gives the chosen
        // ringtone's title.
        Cursor c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{"Bob"}, null);
        assertTrue(c.moveToFirst());
        Uri custom = Uri.parse(c.getString(0));
        c.close();
        c = activity.getContentResolver().query(custom, new String[]{MediaStore.Audio.Media.TITLE}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Chime", c.getString(0));
        c.close();
        assertTrue(rows(list).contains("Bob: Custom: Chime"));
    }

    /** The contacts permission denied: the not-granted view, whose button asks again. */
    @Test
    public void deniedShowsTheNotGrantedViewWhoseButtonAsksAgain() throws Exception {
        MainActivity activity = start("Bell");
        assertTrue(Device.answerPermissions(activity, false));
        View view = contacts(activity).getView();
        View notGranted = view.findViewById(R.id.permissionNotGrantedView);
        assertEquals(View.VISIBLE, notGranted.getVisibility());
        view.findViewById(R.id.no_permission_button).performClick();
        assertTrue(Device.answerPermissions(activity, true));
        // Granting on the second request hides the view with INVISIBLE, not GONE, and fills the
        // list.
        assertEquals(View.INVISIBLE, notGranted.getVisibility());
        assertEquals(3, ((ListView) activity.findViewById(R.id.contactList)).getAdapter().getCount());
    }

    /** With no ringtone on the device the contacts are still listed, and the chooser opens empty. */
    @Test
    public void listsContactsWithoutADefaultRingtone() throws Exception {
        MainActivity activity = start();
        Device.answerPermissions(activity, true);
        ListView list = (ListView) activity.findViewById(R.id.contactList);
        // With no ringtone, the default line is left empty after its label.
        assertEquals("[Alice: Default: , Bob: Default: , Natalia: Default: ]", rows(list).toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Device.settle();
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    /**
     * 25 contacts still loading after the first batch (20 rows) was shown: a tap on a row, a
     * ringtone chosen for it and a search; then the rest arrives.
     */
    @Test
    public void whileContactsLoadATapTheChooserAndTheSearchWork() throws Exception {
        // Returns once the first phone query is held, with the screen already built.
        MainActivity activity = loading(25).get();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        ListView list = (ListView) activity.findViewById(R.id.contactList);
        // Each step lets one more contact's phone query through, until the list gets its adapter.
        while (list.getAdapter() == null) {
            step();
        }
        // One more step, so the list has rows before child 0 is read.
        step();
        String name = text(list.getChildAt(0), R.id.contactName);
        // The touch lands halfway down the first row, 10 pixels from the left.
        float y = list.getChildAt(0).getHeight() / 2f;
        // A real down and up pair, 50 ms apart, goes through the list's touch handling while the
        // query is still held.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0));
        // Polls for the dialog up to 500 times, each time advancing the main looper 10 ms and
        // sleeping 10 ms of real time, about 5 s in all.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Picks the first choice, the only ringtone, and confirms it while the contacts still
        // load.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        search.setQuery("Person 01", false);
        // The search runs while the rest of the query is still held.
        assertEquals(22, list.getAdapter().getCount());

        // 25 permits are enough for every remaining phone query, so the load finishes.
        Gated.go.release(25);
        Device.settle();
        List<String> rows = rows(list);
        assertEquals(25, rows.size());
        // The ringtone chosen during the load is still shown after all contacts arrive.
        assertTrue(rows.contains(name + ": Custom: Bell"));
    }

    /** Leaving the screen while the contacts load: the query's end finds no screen and is dropped. */
    @Test
    public void leavingWhileContactsLoad() throws Exception {
        // The screen is torn down while the query is held; releasing the query afterwards must end
        // without an exception.
        loading(3).pause().stop().destroy();
        Gated.go.release(3);
        Device.settle();
    }

    /** The contacts provider, holding each phone number query until the test lets it go. */
    public static class Gated extends ContactsProvider {
        /**
         * arrived counts the queries that reached the gate and go counts the permits to pass it;
         * they are static so the provider built by Robolectric and the test share them, and
         * loading() makes both anew.
         */
        static Semaphore arrived, go;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only phone number queries are held; other queries pass at once.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // Signals before blocking so the test knows a query is waiting; the query must run
                // on a thread other than the test's, since the test blocks on arrived meanwhile.
                arrived.release();
                // Waits for a permit and ignores interrupts while waiting.
                go.acquireUninterruptibly();
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    /**
     * Bell, n contacts and their permission granted before, so their query starts with the
     * screen; it waits at the first contact's number.
     */
    ActivityController<MainActivity> loading(int n) throws Exception {
        Device.install();
        Gated.arrived = new Semaphore(0);
        Gated.go = new Semaphore(0);
        // Registered under the contacts authority before any contact is added.
        Device.contacts = Robolectric.setupContentProvider(Gated.class, ContactsContract.AUTHORITY);
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Bell", 1), Device.RINGTONES);
        for (int i = 0; i < n; i++) {
            Device.addContact(String.format("Person %02d", i), String.valueOf(100 + i));
        }
        // Both contacts permissions are granted and the preference is set beforehand, so the
        // screen raises no prompt and its query starts together with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        RuntimeEnvironment.getApplication().getSharedPreferences("Contact_Permission", 0).edit()
                .putBoolean("GET_PERMISSION", true).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Blocks until the first phone query is held at the gate.
        Gated.arrived.acquire();
        return screen;
    }

    /** Lets the query take one contact, then runs what it posted and a frame. */
    static void step() throws InterruptedException {
        // Releases one query and waits for the next to arrive, so exactly one more contact passes;
        // if no later phone query starts, the call blocks.
        Gated.go.release();
        Gated.arrived.acquire();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The ringtones (the first is the default), three contacts; storage granted; the Contacts tab shown, its prompt up. */
    MainActivity start(String... ringtones) throws Exception {
        Device.install();
        // Each title becomes a one-second file in the ringtones folder, in argument order.
        for (String title : ringtones) {
            Device.addAudio(TestMp3.write(tmp.getRoot(), title, 1), Device.RINGTONES);
        }
        Device.addContact("Bob", "222");
        Device.addContact("Natalia", "333");
        Device.addContact("Alice", "111");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
        Device.answerPermissions(activity, true);  // storage, asked by the Music tab
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        Device.settle();
        return activity;
    }

    static Contacts contacts(MainActivity activity) {
        // Finds the Contacts fragment among the activity's fragments, or fails the test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Contacts) {
                return (Contacts) f;
            }
        }
        throw new AssertionError("no Contacts tab");
    }

    /** "name: ringtone line" of each row, sorted. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.contactName) + ": " + text(row, R.id.defaultRingtone));
        }
        Collections.sort(rows);
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
