/*
 * Scans an MP3 file frame by frame and records one gain value per frame. setFile keeps a 12-byte
 * window and slides it forward until it holds a plausible frame header. It then decodes bitrate,
 * sample rate, padding and channel mode from that header, reads the gain from the bytes after it,
 * and skips the rest of the frame. The gains go into a growing array that getFrameGains returns,
 * while the minimum and maximum gain and the average bitrate are tallied alongside. getFrameGains
 * returns null until setFile has run.
 */
package com.quavovik.pocketvideo.movie.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * MPEG Layer 3 (MPEG Audio, MPEG-2 Part 3) implementation of SoundFile.
 */
public class Mp3SoundFile extends SoundFile {
    /**
     * Indexed by the 4-bit MPEG-1 bitrate field and read as kbit/s; the zero entries are the index
     * values setFile rejects as non-headers.
     */
    private static int[] sBitrates = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
    /**
     * The same lookup for MPEG-2 headers, with the same rejected zero entries.
     */
    private static int[] sBitrates2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
    /**
     * Indexed by the 2-bit sampling frequency field; index 3 maps to 0 and is rejected.
     */
    private static int[] sFrameSamplingFreq = { 44100, 48000, 32000, 0 };
    private static int[] sFrameSamplingFreq2 = { 22050, 24000, 16000, 0 };

    private int mMinGain;
    private int mMaxGain;
    private int mAvgBitrate;
    private int mSampleRate;
    private int mFileSize;
    private int mBitrateSum;
    private int mChannels;
    private int mNumFrames;
    private int mFrameGains[];
    /**
     * Current length of mFrameGains. mNumFrames never passes it, because the array grows as soon
     * as the two are equal.
     */
    private int mCapacity;

    public static SoundFileFactory createFactory() {
        return new SoundFileFactory() {
            @Override
            public SoundFile create() {
                return new Mp3SoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[] { "mp3" };
            }
        };
    }

    public Mp3SoundFile() {
    }

    @Override
    public int getSamplesPerFrame() {
        // Layer III frames hold 1152 samples, which is also where the 144 in setFile's
        // frame-length formula comes from (1152 / 8).
        return 1152;
    }

    @Override
    public void setFile(File inputFile) throws IOException {
        super.setFile(inputFile);

        mNumFrames = 0;
        mCapacity = 64;
        mFrameGains = new int[mCapacity];

        mBitrateSum = 0;
        // The minimum starts at the largest 8-bit gain and the maximum at zero, so the first frame
        // sets both.
        mMinGain = 255;
        mMaxGain = 0;

        // The file length is narrowed to int, and every offset below is counted in that range.
        mFileSize = (int) mFile.length();

        FileInputStream stream = new FileInputStream(mFile);
        int pos = 0;
        byte[] buffer = new byte[12];
        int bufferFilled = 0;

        // Stops once 12 bytes or fewer remain past pos, so a trailing partial header is never
        // read.
        while (pos < mFileSize - 12) {
            // read 12 bytes into our buffer, if we aren't there already
            while (bufferFilled < 12)
                bufferFilled += stream.read(buffer, bufferFilled, 12 - bufferFilled);

            // count the bytes before the first 0xff byte, where a frame header may start
            int numSkipBytes;
            for (numSkipBytes = 0; numSkipBytes < 12; numSkipBytes++)
                if (buffer[numSkipBytes] == (byte) 0xff)
                    break;

            if (progressListener != null) {
                // Progress is the byte offset over the file size. A false return ends the scan
                // early and keeps the frames found so far.
                if (!progressListener.onProgress(pos * 1.0 / mFileSize))
                    break;
            }

            // Moves the 0xff byte to the front and drops what came before it; if none was found,
            // all 12 bytes are dropped. bufferFilled shrinks so the next pass tops the window back
            // up.
            if (numSkipBytes > 0) {
                for (int i = 0; i < 12 - numSkipBytes; i++)
                    buffer[i] = buffer[numSkipBytes + i];
                pos += numSkipBytes;
                bufferFilled -= numSkipBytes;

                continue;
            }

            // the second header byte tells the MPEG version
            int version = 0;
            // Per the MPEG audio header layout, 0xFA/0xFB mark MPEG-1 Layer III and 0xF2/0xF3 mark
            // MPEG-2 Layer III, with the low bit as the CRC flag. Any other byte means this 0xff
            // was not a sync byte.
            if ((buffer[1] == (byte) 0xfa || buffer[1] == (byte) 0xfb)) {
                version = 1;
            } else if ((buffer[1] == (byte) 0xf2 || buffer[1] == (byte) 0xf3)) {
                version = 2;
            } else {
                // bad header, go to next byte
                for (int i = 0; i < 11; i++)
                    buffer[i] = buffer[i + 1];
                ++pos;
                bufferFilled = 11;

                continue;
            }

            int bitrateIndex;
            int freqIndex;
            int bitrate;
            int sampleRate;

            if (version == 1) {
                bitrateIndex  = (buffer[2] & 0xf0) >> 4;
                freqIndex     = (buffer[2] & 0x0c) >> 2;
                bitrate       = sBitrates[bitrateIndex];
                sampleRate    = sFrameSamplingFreq[freqIndex];
            } else {
                bitrateIndex  = (buffer[2] & 0xf0) >> 4;
                freqIndex     = (buffer[2] & 0x0c) >> 2;
                bitrate       = sBitrates2[bitrateIndex];
                sampleRate    = sFrameSamplingFreq2[freqIndex];
            }

            if (bitrate == 0 || sampleRate == 0) {
                // not a real header if bitrate or sample rate aren't set
                // try two bytes further in the buffer
                for (int i = 0; i < 10; i++)
                    buffer[i] = buffer[i + 2];
                pos += 2;
                bufferFilled = 10;

                continue;
            }

            mSampleRate = sampleRate;
            int padding   = (buffer[2] & 0x02) >> 1;
            // Whole frame size in bytes, header included. For example, 128 kbit/s at 44100 Hz
            // gives 144 * 128000 / 44100 = 417, or 418 with padding.
            int frameLen  = (144 * bitrate * 1000) / sampleRate + padding;

            int gain;
            // Channel-mode bits 11 mean one channel. The 8-bit gain straddles bytes 9 to 11 at a
            // position that depends on version and channel count; MPEG-2 stereo stores 0.
            if ((buffer[3] & 0xC0) == 0xC0) {
                mChannels = 1;

                if (version == 1)
                    gain = ((buffer[10] & 0x01)<<7) + ((buffer[11] & 0xfe)>>1);
                else
                    gain = ((buffer[9] & 0x03)<<6) + ((buffer[10] & 0xfc)>>2);

            } else {
                mChannels = 2;

                if (version == 1)
                    gain = ((buffer[9] & 0x7f)<<1) + ((buffer[10] & 0x80)>>7);
                else
                    gain = 0;
            }

            mBitrateSum += bitrate;
            mFrameGains[mNumFrames] = gain;
            if (gain < mMinGain)
                mMinGain = gain;
            if (gain > mMaxGain)
                mMaxGain = gain;
            mNumFrames++;

            if (mNumFrames == mCapacity) {
                // the gain array is full: grow it, estimating the frame count from the file size
                mAvgBitrate = mBitrateSum / mNumFrames;

                // Estimates the frame count as bytes / kbps * rate / 144000, plus 10%. For
                // example, 4000000 bytes at 128 kbit/s and 44100 Hz gives 31250 * 44100 / 144000 =
                // 9570, then * 11 / 10 = 10527. Doubling is the floor.
                int nCapacity = mFileSize / mAvgBitrate * sampleRate / 144000 * 11 / 10;
                if (nCapacity < mCapacity * 2)
                    nCapacity = mCapacity * 2;

                int[] pLens = new int[nCapacity];
                int[] bLens = new int[nCapacity];
                int[] bGains = new int[nCapacity];

                for (int k = 0; k < mNumFrames; k++) {
                    bGains[k] = mFrameGains[k];
                }
                mFrameGains = bGains;
                mCapacity = nCapacity;
            }

            // The first 12 bytes of the frame were already read, so only the remainder is skipped.
            // Emptying the window makes the next pass read at the next frame.
            stream.skip(frameLen - 12);
            pos += frameLen;
            bufferFilled = 0;
        }
        stream.close();

        // Average over every frame found, or 0 when none was.
        mAvgBitrate = (mNumFrames > 0) ? mBitrateSum / mNumFrames : 0;
    }

    @Override
    public int[] getFrameGains() {
        // The array can be longer than the frame count; entries past mNumFrames stay zero.
        return mFrameGains;
    }
}
