/*
 * Reads a RIFF WAVE file chunk by chunk, takes the channel count from the fmt chunk and turns the
 * data chunk into one gain per 1024-sample frame. Each gain is the largest absolute 16-bit sample
 * in the frame across all channels, shifted down toward 0..255. Samples are always read as
 * little-endian 16-bit values; bit depth and audio format are not checked.
 */
package com.quavovik.pocketvideo.movie.soundfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads 16-bit PCM WAV files: each frame's gain is its loudest sample, scaled to 0..255.
 */
public class WavSoundFile extends SoundFile {
    private static final int SAMPLES_PER_FRAME = 1024;

    private int[] mFrameGains;

    public static SoundFileFactory createFactory() {
        return new SoundFileFactory() {
            @Override
            public SoundFile create() {
                return new WavSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[] { "wav" };
            }
        };
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public void setFile(File inputFile) throws IOException {
        super.setFile(inputFile);
        try (RandomAccessFile in = new RandomAccessFile(inputFile, "r")) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            if (!new String(tag, "US-ASCII").equals("RIFF")) {
                throw new IOException("not a RIFF file");
            }
            // Skips the RIFF size and the WAVE form type to reach the first chunk.
            in.skipBytes(8);
            int channels = 1;
            // Needs 8 bytes for the next chunk id and size. Files without a data chunk end in the
            // IOException below.
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(tag);
                // RandomAccessFile reads big-endian, while RIFF sizes are little-endian.
                int size = Integer.reverseBytes(in.readInt());
                long body = in.getFilePointer();
                String id = new String(tag, "US-ASCII");
                if (id.equals("fmt ")) {
                    // Skips the audio format field to reach the channel count. If data comes
                    // before fmt, the channel count stays 1.
                    in.skipBytes(2);
                    channels = Short.reverseBytes(in.readShort());
                } else if (id.equals("data")) {
                    readGains(in, size, channels);
                    return;
                }
                // Chunk bodies are padded to an even length, so a size of 5 puts the next chunk at
                // body + 6.
                in.seek(body + size + (size & 1));
            }
            throw new IOException("no data chunk");
        }
    }

    private void readGains(RandomAccessFile in, int size, int channels) throws IOException {
        int frameBytes = SAMPLES_PER_FRAME * channels * 2;
        // Rounds up. In stereo a frame is 4096 bytes, so a size of 10000 gives 3 frames, the last
        // holding 1808 bytes.
        mFrameGains = new int[(size + frameBytes - 1) / frameBytes];
        byte[] frame = new byte[frameBytes];
        for (int f = 0; f < mFrameGains.length; f++) {
            // If the data size runs past the end of the file, readFully throws EOFException.
            int length = Math.min(frameBytes, size - f * frameBytes);
            in.readFully(frame, 0, length);
            int max = 0;
            for (int i = 0; i + 1 < length; i += 2) {
                // Builds a signed little-endian sample: the high byte keeps its sign when shifted.
                // A 15-bit magnitude shifted right by 7 maps 32767 to 255.
                max = Math.max(max, Math.abs((short) ((frame[i] & 0xff) | (frame[i + 1] << 8))));
            }
            mFrameGains[f] = max >> 7;
            // A listener that returns false stops the read, and frames not yet read keep gain 0.
            if (progressListener != null && !progressListener.onProgress((double) f / mFrameGains.length)) {
                break;
            }
        }
    }

    @Override
    public int[] getFrameGains() {
        return mFrameGains;
    }
}
