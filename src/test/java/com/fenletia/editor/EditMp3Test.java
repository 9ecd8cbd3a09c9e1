/*
 * Tests the editor screen under Robolectric: open() starts EditMp3 with an ACTION_EDIT intent
 * carrying a file path, and save() fills the start, end and title fields, picks the kind, clicks
 * Save and returns the toast it caused. Results are checked in the cut file in the public
 * Ringtones or Alarms folder, in its media row with the matching flag, and in two static fields of
 * EditMp3. The first test also checks that the Ringtones tab lists the new tone once shown again.
 */
package com.fenletia.editor;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenletia.TestMp3;
import com.fenletia.device.Device;
import com.fenletia.ringtonemaker.MainActivity;
import com.mp3music.cut.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditMp3Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Device.install();
        // Static fields can keep their values from an earlier test, so both are reset to the
        // values the refusal test expects before any save.
        EditMp3.successfully_edited = false;
        EditMp3.SAVING_TYPE_EDIT_VIEW = 0;
    }

    /** The editor saves the cut, and the Ringtones tab lists the new tone when shown again. */
    @Test
    public void savesTheCutAsRingtoneAndTheRingtonesTabListsIt() throws Exception {
        // Added before MainActivity is built, so the first Ringtones listing holds exactly this
        // one tone.
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Bell", 1), Device.RINGTONES);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
        Device.answerPermissions(main, true);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.sliding_tabs);
        showTab(tabs, 1);
        RecyclerView recycler = (RecyclerView) main.findViewById(R.id.recyclerview);
        assertEquals("[Bell]", titles(recycler).toString());

        EditMp3 editor = open(TestMp3.write(tmp.getRoot(), "Song", 10));
        assertEquals("Song.mp3", text(editor, R.id.fileName));
        // Only the leading seconds of the duration text are pinned, so its exact format is free to
        // change.
        assertTrue(text(editor, R.id.duration).startsWith("10"));
        // Start 2 and end 5, in seconds, give a 3-second cut saved as a ringtone.
        assertEquals(editor.getString(R.string.editor_saved, "Cut"), save(editor, "2", "5", "Cut", R.id.kindRingtone));
        File cut = new File(Environment.getExternalStoragePublicDirectory(Device.RINGTONES), "Cut.mp3");
        double frames = 3 * 44100 / 1152.0;
        // 3 s × 44100 / 1152 ≈ 114.8 frames of 417 bytes ≈ 47,890 bytes, allowed to be off by two
        // frames (834 bytes) either way.
        assertEquals(frames * TestMp3.FRAME_BYTES, cut.length(), 2 * TestMp3.FRAME_BYTES);
        assertEquals("Cut", mediaTitle(cut, MediaStore.Audio.Media.IS_RINGTONE));
        assertTrue(EditMp3.successfully_edited);
        // 3 marks a ringtone save here, and 1 marks an alarm save in the next test.
        assertEquals(3, EditMp3.SAVING_TYPE_EDIT_VIEW);
        // A successful save closes the editor.
        assertTrue(editor.isFinishing());

        // Leaving the Ringtones tab and selecting it again makes it load once more; the new tone
        // then sits next to Bell in some order.
        showTab(tabs, 0);
        showTab(tabs, 1);
        List<String> listed = titles(recycler);
        assertTrue(listed.toString(), listed.contains("Cut") && listed.contains("Bell"));
    }

    /** Empty title, end past the song, start >= end, a file without frames: refused, nothing saved. An alarm cut. */
    @Test
    public void refusesBadCutsAndSavesAlarmsToTheirFolder() throws Exception {
        EditMp3 editor = open(TestMp3.write(tmp.getRoot(), "Song", 10));
        String badTimes = editor.getString(R.string.editor_bad_times);
        // A title made only of a space counts as empty.
        assertEquals(editor.getString(R.string.editor_empty_title), save(editor, "2", "5", " ", R.id.kindRingtone));
        // End 11 lies past the 10-second song; the next two cases are a start equal to the end and
        // a start after it.
        assertEquals(badTimes, save(editor, "2", "11", "Cut", R.id.kindRingtone));
        assertEquals(badTimes, save(editor, "5", "5", "Cut", R.id.kindRingtone));
        assertEquals(badTimes, save(editor, "6", "5", "Cut", R.id.kindRingtone));
        // None of the four refusals wrote a file, added a media row, set the flag or closed the
        // screen.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Device.RINGTONES), "Cut.mp3").exists());
        assertEquals(0, mediaRows());
        assertFalse(EditMp3.successfully_edited);
        assertFalse(editor.isFinishing());

        // The message is ignored here; success is judged by the file in the Alarms folder and its
        // IS_ALARM row.
        save(editor, "0", "1", "Wake", R.id.kindAlarm);
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Device.ALARMS), "Wake.mp3");
        assertEquals("Wake", mediaTitle(alarm, MediaStore.Audio.Media.IS_ALARM));
        assertEquals(1, EditMp3.SAVING_TYPE_EDIT_VIEW);

        // A text file named .mp3: opening it shows one toast, Save still shows a message, and
        // afterwards the only media row is the alarm's.
        File text = tmp.newFile("notes.mp3");
        try (FileWriter out = new FileWriter(text)) {
            out.write("not an mp3 at all");
        }
        int toasts = ShadowToast.shownToastCount();
        EditMp3 bad = open(text);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(save(bad, "0", "1", "Text", R.id.kindRingtone) != null);
        assertEquals(1, mediaRows());
        assertFalse(bad.isFinishing());
    }

    static EditMp3 open(File file) {
        // The data Uri is the bare filesystem path, with no scheme, parsed from File.getPath().
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath()))
                .putExtra("was_get_content_intent", false);
        return Robolectric.buildActivity(EditMp3.class, intent).setup().get();
    }

    /** Fills the form, clicks Save; returns the message it shows, or null. */
    static String save(EditMp3 editor, String start, String end, String title, int kind) {
        ((TextView) editor.findViewById(R.id.startTime)).setText(start);
        ((TextView) editor.findViewById(R.id.endTime)).setText(end);
        ((TextView) editor.findViewById(R.id.ringtoneTitle)).setText(title);
        // The kind is clicked before Save so that the save reads the chosen kind.
        editor.findViewById(kind).performClick();
        // Counting toasts before the click means only a toast caused by Save counts; if Save shows
        // none, null is returned.
        int toasts = ShadowToast.shownToastCount();
        editor.findViewById(R.id.save).performClick();
        // Runs what the click posted to the main looper before the toasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    static void showTab(TabLayout tabs, int index) throws Exception {
        tabs.getTabAt(index).select();
        Device.settle();
        // Ringtones loads each section after 3 to 7 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Device.settle();
    }

    /** Titles of the rows the Ringtones list shows. */
    static List<String> titles(RecyclerView recycler) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Binds each position into a new holder and keeps only the items whose view has a title
        // view.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = (TextView) holder.itemView.findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    static String text(EditMp3 editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /** The title of the media row of file (either volume) with flag set; fails if there is none. */
    static String mediaTitle(File file, String flag) {
        // Looks in the internal volume, then the external one, and returns the first matching
        // title.
        for (String volume : new String[]{"internal", "external"}) {
            // Matches the row whose DATA column holds the absolute path and whose flag column is
            // 1.
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Audio.Media.getContentUri(volume), new String[]{MediaStore.Audio.Media.TITLE},
                    MediaStore.Audio.Media.DATA + " = ? AND " + flag + " = 1",
                    new String[]{file.getAbsolutePath()}, null);
            try {
                if (c.moveToFirst()) {
                    // A row is accepted only while the file itself exists.
                    assertTrue(file.isFile());
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        throw new AssertionError("no media row for " + file);
    }

    static int mediaRows() {
        int n = 0;
        // Counts every audio row on both volumes, so 0 means that no save recorded anything.
        for (Uri uri : new Uri[]{MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
            n += c.getCount();
            c.close();
        }
        return n;
    }
}
