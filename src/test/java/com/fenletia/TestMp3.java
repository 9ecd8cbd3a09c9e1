package com.fenletia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes small MP3 files for the tests: MPEG-1 layer III, 128 kbps, 44.1 kHz, silent frames. */
public class TestMp3 {
    /** One frame lasts 1152 / 44100 s, about 26.1 ms, and takes 417 bytes. */
    public static final int FRAME_BYTES = 417;

    public static File write(File dir, String name, double seconds) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name + ".mp3");
        // Example: 10 s gives round(10 * 44100 / 1152) = round(382.8) = 383 frames, 383 * 417 =
        // 159711 bytes.
        int frames = (int) Math.round(seconds * 44100 / 1152);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Every frame is the same 417 bytes: the four set below, then zeros.
            byte[] frame = new byte[FRAME_BYTES];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
        return f;
    }
}
