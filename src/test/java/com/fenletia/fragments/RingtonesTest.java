/*
 * Checks the Ringtones tab of MainActivity under Robolectric, using MP3 files put into the media
 * store through Device. open() adds the tones, opens the activity on tab 1, grants storage and
 * finds the tab's RecyclerView. rows() then reads that list back as plain texts. choose() opens a
 * row's menu through menu() and clicks an item found by its title in titles(); confirm() presses
 * the latest dialog's positive button. path() and defaultPath() turn media uris into file paths
 * through column(), and the tones map filled by add() links each tone's name to its uri. Tone rows
 * only appear after load() has run the sections' delayed loads.
 */
package com.fenletia.fragments;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletia.TestMp3;
import com.fenletia.device.Device;
import com.fenletia.editor.EditMp3;
import com.fenletia.player.RingtonePlayerService;
import com.fenletia.ringtonemaker.MainActivity;
import com.mp3music.cut.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Ringtones tab's sections, play/pause and row menu, on tones put on the device. */
@RunWith(RobolectricTestRunner.class)
public class RingtonesTest {
    /**
     * Text of a section's empty view as rows() reports it; it must match the app's text exactly,
     * or row(EMPTY) looks up index -1.
     */
    static final String EMPTY = "Nothing found. Tap to retry";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Name to media uri from Device.addAudio; path() reads names from here, so a tone must go
     * through add() first, and adding a name twice keeps only the later uri.
     */
    final Map<String, Uri> tones = new HashMap<>();
    /**
     * Set by open(); list stays null if no Ringtones fragment is found, and every rows() call
     * would then throw.
     */
    MainActivity activity;
    RecyclerView list;

    /** Two ringtones (Bell the newer), an alarm, no notification; opens the tab and grants storage. */
    @Before
    public void open() throws Exception {
        Device.install();
        // Chime is made 100 s older than Bell, so the newest-first list shows Bell, then Chime.
        add("Bell", Device.RINGTONES, 0);
        add("Chime", Device.RINGTONES, 100);
        add("Wake", Device.ALARMS, 0);
        // Tab 1 is Ringtones in the Music, Ringtones, Contacts order checked in MainActivityTest.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        Device.settle();
        // Storage is granted only after the tab is up, which is why the first test still sees
        // every section in its loading row.
        Device.answerPermissions(activity, true);
        // The pager holds several fragments, so the Ringtones one is picked out by type before its
        // list is read.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Ringtones) {
                list = (RecyclerView) f.getView().findViewById(R.id.recyclerview);
            }
        }
    }

    @Test
    public void sectionsLoadTheirTonesAndPlayThem() throws Exception {
        // Each section shows its loading row until its delayed load ends.
        assertEquals(Arrays.asList("Ringtones", "loading", "Alarms", "loading", "Notifications", "loading"), rows());
        // 8 s of main-looper time covers the longest 7 s delay, so all three sections finish
        // loading.
        load();
        assertEquals(Arrays.asList("Ringtones", "Bell", "Chime", "Alarms", "Wake", "Notifications", EMPTY), rows());
        // Tapping the empty view loads that section again.
        add("Ping", Device.NOTIFICATIONS, 0);
        // Ping is added before the retry so that the reload finds one notification tone.
        row(EMPTY).performClick();
        // Index 6 is the row under the Notifications header: headers sit at 0, 3 and 5, Bell and
        // Chime at 1 and 2, and Wake at 4.
        assertEquals("loading", rows().get(6));
        load();
        assertEquals("Ping", rows().get(6));

        // A row's button plays its tone, a second tap pauses it.
        row("Chime").findViewById(R.id.play_pause).performClick();
        // getNextStartedService removes the intent it returns, so each later call sees only
        // services started after it.
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals(RingtonePlayerService.ACTION_PLAY, play.getAction());
        // The service receives the file path stored in the tone's media DATA column, not its media
        // uri.
        assertEquals(path("Chime"), play.getStringExtra(RingtonePlayerService.KEY_SONG_PATH));
        row("Chime").findViewById(R.id.play_pause).performClick();
        // A second tap on the same row's button sends a pause instead of a play.
        assertEquals(RingtonePlayerService.ACTION_PAUSE, shadowOf(activity).getNextStartedService().getAction());
        // The same index in another section plays that section's tone.
        row("Bell").findViewById(R.id.play_pause).performClick();
        // Bell's play intent is taken off the queue here, so the next read returns Wake's intent
        // and not Bell's.
        shadowOf(activity).getNextStartedService();
        // Bell and Wake are both at index 0 of their sections, so Wake's path proves that the
        // row's section, not just its index, picks the tone.
        row("Wake").findViewById(R.id.play_pause).performClick();
        assertEquals(path("Wake"), shadowOf(activity).getNextStartedService().getStringExtra(RingtonePlayerService.KEY_SONG_PATH));
    }

    @Test
    public void rowMenuActsOnTheTone() throws Exception {
        add("Ping", Device.NOTIFICATIONS, 0);  // the delayed load still has to query
        load();
        // Read before the delete at the end, after which path("Chime") gives null.
        String chime = path("Chime");
        // The exact order matters because choose() clicks an item by the index of its title; an
        // alarm offers only two items.
        assertEquals(Arrays.asList("Set as default ringtone", "Assign to contact", "Edit", "Share", "Delete"),
                titles(menu("Chime")));
        assertEquals(Arrays.asList("Set as default alarm tone", "Delete"), titles(menu("Wake")));

        // Write-settings is allowed here: each kind's default then names the tone.
        choose("Chime", "Set as default ringtone");
        choose("Wake", "Set as default alarm tone");
        // Ping is a notification tone, so its menu offers the notification default instead.
        choose("Ping", "Set as default notification tone");
        assertEquals(chime, defaultPath(RingtoneManager.TYPE_RINGTONE));
        assertEquals(path("Wake"), defaultPath(RingtoneManager.TYPE_ALARM));
        assertEquals(path("Ping"), defaultPath(RingtoneManager.TYPE_NOTIFICATION));

        // The contact the picker returns gets the tone as its ringtone.
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Device.addContact("Ann", "555"));
        choose("Chime", "Assign to contact");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.getType());
        // Delivers the contact uri as the picker's result; the app stores a media uri in
        // CUSTOM_RINGTONE, which is resolved in two steps: contact row to ringtone uri, then
        // ringtone uri to file path.
        shadowOf(activity).receiveResult(picker, MainActivity.RESULT_OK, new Intent().setData(contact));
        String custom = column(contact, ContactsContract.Contacts.CUSTOM_RINGTONE);
        assertEquals(chime, column(Uri.parse(custom), MediaStore.Audio.Media.DATA));

        choose("Chime", "Edit");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditMp3.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(chime, edit.getDataString());

        choose("Chime", "Share");
        // The started activity is a chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.parse("file://" + chime), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Confirmed delete: the file, its media row and its list row go.
        choose("Chime", "Delete");
        // Nothing is removed until the confirmation dialog's positive button is pressed.
        confirm();
        assertFalse(new File(chime).exists());
        // column() gives null once the media row is gone.
        assertNull(path("Chime"));
        assertEquals(Arrays.asList("Ringtones", "Bell", "Alarms", "Wake", "Notifications", "Ping"), rows());
    }

    @Test
    public void withoutWriteSettingsOrFileNothingChanges() throws Exception {
        load();
        // Whatever ringtone default the device starts with, kept to show that it does not change.
        String bell = defaultPath(RingtoneManager.TYPE_RINGTONE);
        // Setting the write-settings app-op to MODE_ERRORED makes the app ask for the permission
        // instead of writing the default.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose("Chime", "Set as default ringtone");
        confirm();  // "Allow" opens the system's write-settings screen
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(bell, defaultPath(RingtoneManager.TYPE_RINGTONE));

        // A delete that fails (the file is already gone) keeps the media row and the list row.
        assertTrue(new File(path("Chime")).delete());
        choose("Chime", "Delete");
        confirm();
        assertNotNull(path("Chime"));
        assertTrue(rows().contains("Chime"));
    }

    void add(String name, String kind, int ageSeconds) throws Exception {
        File mp3 = TestMp3.write(tmp.getRoot(), name, 1);
        // Multiplying by 1000L keeps the math in long; in int, ages above 2,147,483 s would
        // overflow, while 100 s gives 100000 ms either way.
        mp3.setLastModified(mp3.lastModified() - ageSeconds * 1000L);  // the list shows newest first
        tones.put(name, Device.addAudio(mp3, kind));
    }

    /** Lets the sections' 3-7 s delayed load run. */
    static void load() throws InterruptedException {
        // 8 s is past the longest 7 s delay; less than 7 s could leave a section in its loading
        // row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Device.settle();
    }

    /** What each row shows: a header's, tone's or empty view's text, or "loading". */
    List<String> rows() {
        // The list is given 5000 px of height so every row is laid out;
        // findViewHolderForAdapterPosition gives no holder for a row that is not laid out, and the
        // loop would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView, title = v.findViewById(R.id.title);
            // ProgressBar rows are loading rows; a row with a title view gives that title's text,
            // and any other row must itself be a TextView (a header or empty view).
            rows.add(v instanceof ProgressBar ? "loading" : ((TextView) (title != null ? title : v)).getText().toString());
        }
        return rows;
    }

    View row(String text) {
        // A text that is not shown gives index -1 and no holder, so this call fails rather than
        // returning a row.
        return list.findViewHolderForAdapterPosition(rows().indexOf(text)).itemView;
    }

    /** Taps the row, which opens its menu. */
    AlertDialog menu(String tone) {
        row(tone).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    void choose(String tone, String item) throws InterruptedException {
        AlertDialog menu = menu(tone);
        // An item missing from the menu gives index -1, so the click cannot reach a wrong item
        // silently.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(item));
        Device.settle();
    }

    /** Presses the positive button of the dialog shown. */
    static void confirm() throws InterruptedException {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the work started by the click finish before the caller checks its effects.
        Device.settle();
    }

    String path(String tone) {
        return column(tones.get(tone), MediaStore.Audio.Media.DATA);
    }

    String defaultPath(int type) {
        // Reads the system default for the given type and resolves it to the file path in its
        // media row.
        return column(RingtoneManager.getActualDefaultRingtoneUri(activity, type), MediaStore.Audio.Media.DATA);
    }

    /** One column of the row a uri names, or null when there is no such row. */
    String column(Uri uri, String column) {
        // The cursor is closed on every path; try-with-resources skips the close when query
        // returns null.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // An empty result gives null, just as a null cursor does.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
