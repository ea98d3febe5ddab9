/*
 * Reads an AMR-NB file frame by frame and gives each frame a gain from how many speech bytes its
 * frame type carries, scaled so that the 31-byte type is 255. No audio is decoded; frame types
 * alone set the gains. A file holding only the magic yields an empty gain array.
 */
package com.quavovik.pocketvideo.movie.soundfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads AMR-NB files ("#!AMR\n" and 20 ms frames): each frame's gain follows its coding mode,
 * from silence (no speech data) up to the 12.2 kbit/s mode, scaled to 0..255.
 */
public class AmrSoundFile extends SoundFile {
    /** Speech bytes after the header byte of each frame type. */
    private static final int[] FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

    private int[] mFrameGains;

    public static SoundFileFactory createFactory() {
        return new SoundFileFactory() {
            @Override
            public SoundFile create() {
                return new AmrSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[] { "amr" };
            }
        };
    }

    @Override
    public int getSamplesPerFrame() {
        // 160 samples is one 20 ms frame at 8 kHz.
        return 160;
    }

    @Override
    public void setFile(File inputFile) throws IOException {
        super.setFile(inputFile);
        try (RandomAccessFile in = new RandomAccessFile(inputFile, "r")) {
            byte[] magic = new byte[6];
            in.readFully(magic);
            if (!new String(magic, "US-ASCII").equals("#!AMR\n")) {
                throw new IOException("not an AMR-NB file");
            }
            int[] gains = new int[64];
            int count = 0;
            long pos = 6;
            // Only the header byte's position is checked, so a last frame cut short by the end of
            // the file is still counted.
            while (pos < in.length()) {
                in.seek(pos);
                // The frame type sits in bits 3 to 6 of the header byte. 0x3C gives type 7, which
                // is 31 bytes and gain 255. 0x44 gives type 8, which is 5 bytes and gain 41.
                int type = (in.readUnsignedByte() >> 3) & 0x0f;
                if (count == gains.length) {
                    // Doubles the array when full. The final copy trims it to count.
                    gains = Arrays.copyOf(gains, count * 2);
                }
                gains[count++] = FRAME_BYTES[type] * 255 / 31;
                // Steps past the header byte and the speech bytes. A type with 0 bytes moves just
                // one byte on.
                pos += 1 + FRAME_BYTES[type];
            }
            mFrameGains = Arrays.copyOf(gains, count);
        }
    }

    @Override
    public int[] getFrameGains() {
        return mFrameGains;
    }
}
