// Stand-in for the phone itself, which Robolectric (the host) lacks: installs the media store and
// contacts providers, puts audio files on the emulated external storage with their media rows,
// adds contacts, sets the default ringtone and gives MediaPlayer the files' media info.
package com.fenletia.device;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    /** Kinds of audio: the media flag each sets and the public folder (and input subfolder). */
    public static final String MUSIC = Environment.DIRECTORY_MUSIC;
    public static final String RINGTONES = Environment.DIRECTORY_RINGTONES;
    public static final String ALARMS = Environment.DIRECTORY_ALARMS;
    public static final String NOTIFICATIONS = Environment.DIRECTORY_NOTIFICATIONS;

    public static MediaStoreProvider media;
    public static ContactsProvider contacts;
    /** AsyncTasks started and not yet finished (their results are posted by then). */
    static final AtomicInteger tasks = new AtomicInteger();
    static ShadowActivity.PermissionsRequest answered;

    /**
     * Registers both providers with Robolectric, gives MediaPlayer each file's length, sets the
     * volumes and counts the AsyncTasks, which still run on the real thread pool, for settle().
     */
    public static void install() {
        answered = null;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = fileOf(source);
            if (file == null || !file.isFile()) {
                return null;  // the player then refuses the source, as for a missing file
            }
            try {
                // Any existing file gets a length here, even one that holds no audio; a real
                // player would fail to prepare such a file.
                return new ShadowMediaPlayer.MediaInfo((int) mp3DurationMs(file), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A phone's volumes are up; Robolectric starts them at 0, and Ringtone plays nothing then.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION}) {
            audio.setStreamVolume(stream, Math.max(1, audio.getStreamMaxVolume(stream) / 2), 0);
        }
    }

    /**
     * Runs the main looper's due work until no AsyncTask is running and nothing more is posted
     * (at most about 10 s). Delayed work (Handler.postDelayed) needs idleFor first.
     */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000; i++) {
            main.idle();
            // Tasks first: a task posts its result before it counts as finished.
            if (tasks.get() == 0 && main.isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Answers the activity's last permission prompt, unless already answered, as a user who
     * grants or denies it; the answer reaches the activity as the system's would. Returns false
     * when there was no new prompt.
     */
    public static boolean answerPermissions(Activity activity, boolean grant) throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) {
            return false;
        }
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(asked.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity routes the result of its permission request under this "who".
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                asked.requestCode, Activity.RESULT_OK, answer);
        settle();
        return true;
    }

    /** Adds every .mp3 of dir's subfolders Music, Ringtones, Alarms and Notifications. */
    public static void loadSongs(File dir) throws IOException {
        for (String kind : new String[]{MUSIC, RINGTONES, ALARMS, NOTIFICATIONS}) {
            File[] files = new File(dir, kind).listFiles((d, name) -> name.toLowerCase().endsWith(".mp3"));
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File mp3 : files) {
                addAudio(mp3, kind);
            }
        }
    }

    /** Adds each "Name,Number" line of txt as a contact. */
    public static void loadContacts(File txt) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(txt))) {
            String line;
            while ((line = in.readLine()) != null) {
                int comma = line.lastIndexOf(',');
                if (comma > 0) {
                    addContact(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
                }
            }
        }
    }

    public static long addContact(String name, String number) {
        return contacts.addContact(name, number);
    }

    /**
     * Copies mp3 into the external storage's public folder of its kind (one of MUSIC, RINGTONES,
     * ALARMS, NOTIFICATIONS) and adds its row to the external volume, titled by its file name.
     * The first ringtone becomes the default ringtone. Returns the row's uri.
     */
    public static Uri addAudio(File mp3, String kind) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(kind);
        folder.mkdirs();
        File file = new File(folder, mp3.getName());
        Files.copy(mp3.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);

        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        // As the media scanner records a file without tags.
        values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.DURATION, mp3DurationMs(file));
        // As the media scanner does: the file's own time (kept by the copy), in seconds.
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, kind.equals(MUSIC));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, kind.equals(RINGTONES));
        values.put(MediaStore.Audio.Media.IS_ALARM, kind.equals(ALARMS));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, kind.equals(NOTIFICATIONS));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (kind.equals(RINGTONES) && Settings.System.getString(resolver, Settings.System.RINGTONE) == null) {
            Settings.System.putString(resolver, Settings.System.RINGTONE, uri.toString());
        }
        return uri;
    }

    /** The file a media player data source names: a path, a file:// uri or a media row's uri. */
    static File fileOf(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        if (s.startsWith("content://")) {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(s),
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            try {
                return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return new File(s.startsWith("file://") ? Uri.parse(s).getPath() : s);
    }

    static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    /**
     * Length in ms of the MPEG 1/2/2.5 layer III frames of f, after an ID3v2 tag; bytes that do
     * not start a frame are skipped.
     */
    public static long mp3DurationMs(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        int pos = 0;
        if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f))
                    + ((b[5] & 0x10) != 0 ? 10 : 0);
        }
        double seconds = 0;
        while (pos + 4 <= b.length) {
            int b1 = b[pos + 1] & 0xff, b2 = b[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3;       // 3 MPEG1, 2 MPEG2, 0 MPEG2.5
            int bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3;
            if ((b[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            int rate = SAMPLE_RATES[version][rateIndex];
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int samples = version == 3 ? 1152 : 576;
            pos += samples / 8 * bitrate / rate + ((b2 >> 1) & 1);
            if (pos > b.length) {
                break;  // a cut-off last frame does not play
            }
            seconds += (double) samples / rate;
        }
        return Math.round(seconds * 1000);
    }
}
