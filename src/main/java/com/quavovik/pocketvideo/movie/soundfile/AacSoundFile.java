/*
 * Builds one gain per AAC frame from each frame's size in bytes, scaled so that the largest frame
 * is 255. A raw ADTS stream is walked header by header. Anything else is treated as an MP4 box
 * tree and searched for the sample-size table of the first track whose handler is sound. setFile
 * does all the reading; getFrameGains returns what it stored, or null before setFile.
 */
package com.quavovik.pocketvideo.movie.soundfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads AAC (or other) audio in an MP4 or 3GP container (the sound track's sample sizes) or as raw ADTS frames.
 * An AAC frame takes more bytes the louder and busier it is, so each frame's gain is its size,
 * scaled to 0..255.
 */
public class AacSoundFile extends SoundFile {
    /**
     * Boxes that hold child boxes, so the scan descends into them. Other box types are stepped
     * over by their size.
     */
    private static final String[] CONTAINERS = { "moov", "trak", "mdia", "minf", "stbl" };

    private int[] mFrameGains;
    /** Whether the track being read is a sound track, from its hdlr. */
    private boolean mSoundTrack;

    public static SoundFileFactory createFactory() {
        return new SoundFileFactory() {
            @Override
            public SoundFile create() {
                return new AacSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[] { "aac", "m4a", "mp4", "3gp", "3gpp" };
            }
        };
    }

    @Override
    public int getSamplesPerFrame() {
        return 1024;
    }

    @Override
    public void setFile(File inputFile) throws IOException {
        super.setFile(inputFile);
        try (RandomAccessFile in = new RandomAccessFile(inputFile, "r")) {
            // A leading 12-bit 0xFFF is the ADTS sync word. Files of 8 bytes or fewer go down the
            // MP4 path. An ADTS walk that finds no frames yields an empty array, not null.
            int[] sizes = (in.length() > 8 && in.readUnsignedShort() >> 4 == 0xfff) ? readAdts(in) : readSoundTrack(in, 0, in.length());
            if (sizes == null) {
                throw new IOException("no AAC frames");
            }
            // max starts at 1, so all-zero sizes divide by 1 rather than 0. Sizes 100 and 400 give
            // gains 63 and 255.
            int max = 1;
            for (int size : sizes) {
                max = Math.max(max, size);
            }
            mFrameGains = new int[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                mFrameGains[i] = sizes[i] * 255 / max;
            }
        }
    }

    private static int[] readAdts(RandomAccessFile in) throws IOException {
        int[] sizes = new int[64];
        int count = 0;
        long pos = 0;
        while (pos + 7 <= in.length()) {
            in.seek(pos + 3);
            // The 13-bit frame length spans bytes 3 to 5: the low 2 bits of byte 3, all of byte 4
            // and the top 3 bits of byte 5. Bytes 0x01, 0x20, 0x40 give 2048 + 256 + 2 = 2306.
            int length = ((in.readUnsignedByte() & 0x03) << 11) | (in.readUnsignedByte() << 3) | (in.readUnsignedByte() >> 5);
            // A length below the 7-byte header would not move pos forward, so the walk stops
            // there.
            if (length < 7) {
                break;
            }
            if (count == sizes.length) {
                sizes = Arrays.copyOf(sizes, count * 2);
            }
            // Keeps the payload size without the 7-byte header. For 2306 that is 2299.
            sizes[count++] = length - 7;
            pos += length;
        }
        return Arrays.copyOf(sizes, count);
    }

    /** The sample sizes (stsz) of the first track whose handler (hdlr, met before them) is "soun", or null. */
    private int[] readSoundTrack(RandomAccessFile in, long from, long to) throws IOException {
        for (long pos = from; pos + 8 <= to; ) {
            in.seek(pos);
            // The box size is an unsigned 32-bit value that counts its own 8-byte header. Sizes
            // under 8 end the scan at this level.
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, "US-ASCII");
            if (size < 8) {
                break;
            }
            if (name.equals("trak")) {
                mSoundTrack = false;
            }
            if (Arrays.asList(CONTAINERS).contains(name)) {
                // Searches only inside this box's bounds. A null result goes on with the next
                // sibling.
                int[] found = readSoundTrack(in, pos + 8, pos + size);
                if (found != null) {
                    return found;
                }
            } else if (name.equals("hdlr")) {
                // Skips version/flags and the pre_defined field to reach the four-character
                // handler type.
                in.skipBytes(8);
                in.readFully(type);
                mSoundTrack = new String(type, "US-ASCII").equals("soun");
            } else if (name.equals("stsz") && mSoundTrack) {
                // Skips version/flags. A nonzero fixed size means every sample has that size and
                // no per-sample table follows.
                in.skipBytes(4);
                int fixed = in.readInt();
                int[] sizes = new int[in.readInt()];
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = fixed != 0 ? fixed : in.readInt();
                }
                return sizes;
            }
            pos += size;
        }
        return null;
    }

    @Override
    public int[] getFrameGains() {
        return mFrameGains;
    }
}
