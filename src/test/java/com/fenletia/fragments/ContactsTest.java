package com.fenletia.fragments;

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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletia.TestMp3;
import com.fenletia.device.Device;
import com.fenletia.ringtonemaker.MainActivity;
import com.mp3music.cut.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Job 7: the list with default ringtones, the search, the chooser and its OK. */
    @Test
    public void listsSearchesAndSetsACustomRingtone() throws Exception {
        MainActivity activity = start("Bell", "Chime");
        assertTrue(Device.answerPermissions(activity, true));
        ListView list = (ListView) activity.findViewById(R.id.contactList);
        assertEquals("[Alice: Default: Bell, Bob: Default: Bell, Natalia: Default: Bell]", rows(list).toString());

        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        search.setQuery("ali", false);
        assertEquals("[Alice: Default: Bell, Natalia: Default: Bell]", rows(list).toString());
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());

        int bob = 0;
        while (!text(list.getAdapter().getView(bob, null, list), R.id.contactName).equals("Bob")) {
            bob++;
        }
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, bob);
        Device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("Bell", choices.getAdapter().getItem(0).toString());
        assertEquals("Chime", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertEquals(1, choices.getCheckedItemPosition());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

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
        assertEquals(View.INVISIBLE, notGranted.getVisibility());
        assertEquals(3, ((ListView) activity.findViewById(R.id.contactList)).getAdapter().getCount());
    }

    /** With no ringtone on the device the contacts are still listed, and the chooser opens empty. */
    @Test
    public void listsContactsWithoutADefaultRingtone() throws Exception {
        MainActivity activity = start();
        Device.answerPermissions(activity, true);
        ListView list = (ListView) activity.findViewById(R.id.contactList);
        assertEquals("[Alice: Default: , Bob: Default: , Natalia: Default: ]", rows(list).toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Device.settle();
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    /** The ringtones (the first is the default), three contacts; storage granted; the Contacts tab shown, its prompt up. */
    MainActivity start(String... ringtones) throws Exception {
        Device.install();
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
