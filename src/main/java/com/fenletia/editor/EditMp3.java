package com.fenletia.editor;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mp3music.cut.R;
import com.fenletia.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor: shows an MP3 file's name and length, lets the user pick the part to keep
 * (start/end in seconds), a title and the kind, and saves that part (whole frames, copied as
 * they are) to the public folder of that kind, registered in the MediaStore.
 */
public class EditMp3 extends AppCompatActivity {
    /** Set after a save; Ringtones reloads the matching section and clears it. */
    public static boolean successfully_edited = false;
    /** Kind of the last save: 3 ringtone, 1 alarm, 2 notification. */
    public static int SAVING_TYPE_EDIT_VIEW = 0;
    /** Set by Ringtones when a default/contact ringtone changed; read by Contacts. */
    public static boolean defaultRingtoneChanged = false;

    Frames frames;
    TextView fileName;
    TextView duration;
    EditText startTime;
    EditText endTime;
    EditText ringtoneTitle;
    RadioGroup kindGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.langInit(this);
        setContentView(R.layout.edit_mp3);
        fileName = (TextView) findViewById(R.id.fileName);
        duration = (TextView) findViewById(R.id.duration);
        startTime = (EditText) findViewById(R.id.startTime);
        endTime = (EditText) findViewById(R.id.endTime);
        ringtoneTitle = (EditText) findViewById(R.id.ringtoneTitle);
        kindGroup = (RadioGroup) findViewById(R.id.kindGroup);
        Button save = (Button) findViewById(R.id.save);

        // The data is a plain path parsed as a Uri, so getPath() gives the file back.
        String path = getIntent().getData() != null ? getIntent().getData().getPath() : "";
        // A missing or unreadable file ends in the IOException branch below, which leaves frames
        // null.
        File file = new File(path);
        String name = file.getName();
        fileName.setText(name);
        int dot = name.lastIndexOf('.');
        // The title drops only the last extension, and only when the dot is not the first
        // character: "song.v2.mp3" gives "song.v2" and ".mp3" stays ".mp3".
        ringtoneTitle.setText(dot > 0 ? name.substring(0, dot) : name);
        startTime.setText("0");

        try {
            frames = parse(readAll(file));
        } catch (IOException e) {
            System.out.println("EditMp3: cannot read " + path + ": " + e);
            frames = null;
        }
        // A file that reads but holds no layer III frame is treated like a read failure, and
        // save() then refuses to run.
        if (frames == null || frames.offsets.isEmpty()) {
            frames = null;
            duration.setText(R.string.editor_no_frames);
            Toast.makeText(this, R.string.editor_no_frames, Toast.LENGTH_SHORT).show();
        } else {
            // The end field starts at the floored length, so it always passes the end <=
            // frames.length check in save().
            String len = seconds(frames.length);
            duration.setText(len + " s");
            endTime.setText(len);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        if (frames == null) {
            Toast.makeText(this, R.string.editor_no_frames, Toast.LENGTH_SHORT).show();
            return;
        }
        String title = ringtoneTitle.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.editor_empty_title, Toast.LENGTH_SHORT).show();
            return;
        }
        double start;
        double end;
        try {
            // A comma is accepted as the decimal mark too (Spanish keyboards).
            start = Double.parseDouble(startTime.getText().toString().trim().replace(',', '.'));
            end = Double.parseDouble(endTime.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.editor_bad_times, Toast.LENGTH_SHORT).show();
            return;
        }
        // The check is written as a negation so that "NaN", which parseDouble accepts, fails every
        // comparison and is rejected. "Infinity" fails end <= frames.length.
        if (!(start >= 0 && start < end && end <= frames.length)) {
            Toast.makeText(this, R.string.editor_bad_times, Toast.LENGTH_SHORT).show();
            return;
        }

        // Kind of tone: folder and saving type (3 ringtone, 1 alarm, 2 notification).
        int checked = kindGroup.getCheckedRadioButtonId();
        String folder;
        int type;
        if (checked == R.id.kindAlarm) {
            folder = Environment.DIRECTORY_ALARMS;
            type = 1;
        } else if (checked == R.id.kindNotification) {
            folder = Environment.DIRECTORY_NOTIFICATIONS;
            type = 2;
        } else {
            folder = Environment.DIRECTORY_RINGTONES;
            type = 3;
        }

        File dir = Environment.getExternalStoragePublicDirectory(folder);
        // The mkdirs result is not checked; if the folder is still missing, FileOutputStream
        // throws and the IOException branch reports the failure.
        dir.mkdirs();
        // The title becomes the file name, and an existing file of that name is truncated and
        // overwritten.
        File out = new File(dir, title + ".mp3");
        double cutSeconds;
        try {
            // The finally block closes the stream even when cut throws, before the catch below
            // runs.
            OutputStream os = new FileOutputStream(out);
            try {
                cutSeconds = cut(frames, start, end, os);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            System.out.println("EditMp3: cannot write " + out + ": " + e);
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        String outPath = out.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // The MediaStore duration is in milliseconds, taken from the frames actually written:
        // 10.0313 s gives 10031.
        values.put(MediaStore.Audio.Media.DURATION, (int) Math.round(cutSeconds * 1000));
        // Exactly one of the three kind flags is true, matching the folder chosen above.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == 3);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == 1);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == 2);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outPath), values);

        // These statics are set only after the file was written and the row inserted; an early
        // return leaves them unchanged.
        successfully_edited = true;
        SAVING_TYPE_EDIT_VIEW = type;
        Toast.makeText(this, getString(R.string.editor_saved, title), Toast.LENGTH_SHORT).show();
        finish();
    }

    /** Seconds floored to 2 decimals, without trailing zeros ("12.5"); never above the value. */
    static String seconds(double s) {
        // The exact binary value is floored, so 0.29 (stored just below 0.29) gives "0.28".
        // toPlainString keeps 10.00 as "10" where stripTrailingZeros alone would print "1E+1".
        return new BigDecimal(s).setScale(2, RoundingMode.FLOOR).stripTrailingZeros().toPlainString();
    }

    static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file. The whole file is kept in memory, because parse and
            // cut work on one byte array.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The MPEG audio (layer III) frames of a file: byte offset, length and start time of each. */
    static class Frames {
        /**
         * The whole file. The four lists are parallel: index i in each describes the same frame,
         * and offsets/lengths index into data.
         */
        byte[] data;
        List<Integer> offsets = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        List<Double> starts = new ArrayList<>();
        List<Double> durations = new ArrayList<>();
        /** Total length in seconds. */
        double length;
    }

    // Layer III bitrates in kbps by bitrate index: MPEG1, then MPEG2/2.5.
    static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * parse rejects bitrate indexes 0 and 15, so only entries 1 to 14 are read, and index 15 never
     * reaches these 15-entry arrays.
     */
    static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    // Sample rates by sample-rate index: MPEG1, MPEG2, MPEG2.5.
    static final int[][] SAMPLE_RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

    /**
     * Skips an ID3v2 tag, then walks the frames until the end of the data or the first bytes that
     * are not a valid layer III header (a trailing ID3v1 "TAG" ends the walk that way).
     */
    static Frames parse(byte[] d) {
        Frames f = new Frames();
        f.data = d;
        int pos = 0;
        if (d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            // Syncsafe size: 4 bytes of 7 bits each; the footer flag adds 10 more bytes.
            int size = ((d[6] & 0x7f) << 21) | ((d[7] & 0x7f) << 14) | ((d[8] & 0x7f) << 7) | (d[9] & 0x7f);
            // For example, size bytes 00 00 02 01 give (2 << 7) | 1 = 257, so frames start at 10 +
            // 257 = 267. A size past the data end skips the loop and leaves no frames.
            pos = 10 + size + ((d[5] & 0x10) != 0 ? 10 : 0);
        }
        double time = 0;
        // A header needs 4 bytes, and the loop stops when fewer remain.
        while (pos + 4 <= d.length) {
            int b1 = d[pos + 1] & 0xff;
            int b2 = d[pos + 2] & 0xff;
            int version = (b1 >> 3) & 3;        // 3 MPEG1, 2 MPEG2, 0 MPEG2.5, 1 reserved
            int layer = (b1 >> 1) & 3;          // 1 = layer III
            int bitrateIndex = (b2 >> 4) & 15;
            int rateIndex = (b2 >> 2) & 3;
            // The first 11 bits must all be set (0xff, then 0xe0 of the next byte). There is no
            // resync: any stray byte between frames ends the walk, and the frames after it are not
            // read.
            if ((d[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                break;
            }
            boolean mpeg1 = version == 3;
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int rate = SAMPLE_RATES[mpeg1 ? 0 : version == 2 ? 1 : 2][rateIndex];
            int padding = (b2 >> 1) & 1;
            // Integer division, plus 1 with padding. MPEG1 at 128 kbps and 44100 Hz gives 144 *
            // 128000 / 44100 = 417, or 418 padded. 144 * 320000 stays well inside int.
            int length = (mpeg1 ? 144 : 72) * bitrate / rate + padding;
            // A last frame cut short by the end of the file is dropped, not counted.
            if (pos + length > d.length) {
                break;
            }
            // 1152 samples per layer III frame in MPEG1 and 576 in MPEG2/2.5. At 44100 Hz that is
            // about 0.0261 s.
            double frameSeconds = (mpeg1 ? 1152.0 : 576.0) / rate;
            f.offsets.add(pos);
            f.lengths.add(length);
            f.starts.add(time);
            f.durations.add(frameSeconds);
            time += frameSeconds;
            pos += length;
        }
        // The sum of whole frame durations, 0 when no frame was found.
        f.length = time;
        return f;
    }

    /**
     * Writes the frames whose start time lies in [start, end), bytes as they are, and returns the
     * length in seconds of what was written.
     */
    static double cut(Frames f, double start, double end, OutputStream out) throws IOException {
        double written = 0;
        for (int i = 0; i < f.offsets.size(); i++) {
            double t = f.starts.get(i);
            // A frame is kept only by its start time, so the last kept frame can run past end by
            // up to one frame. A range narrower than one frame may contain no start at all, and
            // then nothing is written and 0 is returned.
            if (t >= start && t < end) {
                out.write(f.data, f.offsets.get(i), f.lengths.get(i));
                // The result is the sum of the frames written, not end - start.
                written += f.durations.get(i);
            }
        }
        return written;
    }
}
