/*
 * Tests the Music tab under Robolectric. Only files in the Music folder are listed, sorted by
 * title and showing the unknown-artist text. The play/pause button starts RingtonePlayerService
 * with ACTION_PLAY and then ACTION_PAUSE, and a tap on a row starts EditMp3 with ACTION_EDIT on
 * that file's path.
 */
package com.fenletia.fragments;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletia.TestMp3;
import com.fenletia.device.Device;
import com.fenletia.editor.EditMp3;
import com.fenletia.player.RingtonePlayerService;
import com.fenletia.ringtonemaker.MainActivity;
import com.mp3music.cut.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The Music tab: the songs only, by title; play/pause through the service; a tap opens the editor. */
    @Test
    public void listsSongsPlaysThemAndOpensTheEditor() throws Exception {
        Device.install();
        // Zebra is added before Apple so that the sort is tested, and the ringtone added below
        // must not appear, which leaves two rows.
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Zebra", 2), Device.MUSIC);
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Apple", 2), Device.MUSIC);
        Device.addAudio(TestMp3.write(tmp.getRoot(), "Bell", 1), Device.RINGTONES);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
        Device.answerPermissions(activity, true);

        ListView list = (ListView) activity.findViewById(R.id.musicList);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        String[] titles = {"Apple", "Zebra"};
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            // The test files carry no artist, so each row shows MediaStore.UNKNOWN_STRING.
            assertEquals(MediaStore.UNKNOWN_STRING, ((TextView) row.findViewById(R.id.artist)).getText().toString());
        }
        String apple = new File(Environment.getExternalStoragePublicDirectory(Device.MUSIC), "Apple.mp3").getPath();

        ShadowActivity shadow = shadowOf(activity);
        View row = adapter.getView(0, null, list);
        row.findViewById(R.id.play_pause).performClick();
        // Each getNextStartedService call takes the next intent from the queue, so the later check
        // sees only the pause.
        Intent play = shadow.getNextStartedService();
        assertEquals(RingtonePlayerService.ACTION_PLAY, play.getAction());
        assertEquals(apple, play.getStringExtra(RingtonePlayerService.KEY_SONG_PATH));
        // The clicked row is passed back as the recycled view, and a second click on it sends
        // ACTION_PAUSE.
        row = adapter.getView(0, row, list);
        row.findViewById(R.id.play_pause).performClick();
        assertEquals(RingtonePlayerService.ACTION_PAUSE, shadow.getNextStartedService().getAction());

        // An item click, not the button, opens the editor with the song's path as its data.
        list.performItemClick(row, 0, 0);
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(EditMp3.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(apple, edit.getData().getPath());
    }
}
