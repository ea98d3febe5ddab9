package com.quavovik.pocketvideo.host;

import android.media.MediaMetadataRetriever;

import com.quavovik.pocketvideo.mp4.MP4Data;
import com.quavovik.pocketvideo.mp4.MP4Parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The host's part of reading a movie's metadata: a device's media framework reads it from the
 * file, Robolectric's retriever only knows what was registered. For an MP4 file this registers
 * what its boxes say (the video track's size and duration) before the retriever reads it.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        File file = new File(path);
        if (file.isFile()) {
            try {
                MP4Data data = new MP4Parser().parse(file);
                int[] size = videoSize(file);
                if (data != null && size != null) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(data.getFullSample().getDuration()));
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(size[0]));
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(size[1]));
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
                }
            } catch (IOException | RuntimeException notAnMp4) {
                // left to what was registered
            }
        }
        // Registration comes first so the retriever reads these values. This call also runs when
        // the file was not an MP4, leaving the retriever with whatever was already registered.
        super.setDataSource(path);
    }

    /** The width and height of the first track whose tkhd gives a picture size. */
    private static int[] videoSize(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return findTkhd(in, 0, in.length());
        }
    }

    private static int[] findTkhd(RandomAccessFile in, long from, long to) throws IOException {
        // A box header is a 4-byte size and a 4-byte type, so a tail shorter than 8 bytes ends the
        // scan.
        for (long pos = from; pos + 8 <= to; ) {
            in.seek(pos);
            // The size field is unsigned 32-bit; the mask keeps sizes of 2^31 and above positive.
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, "ISO-8859-1");
            // Sizes 0 and 1 (box runs to end, 64-bit size) and any size below a header stop the
            // scan with null.
            if (size < 8) {
                return null;
            }
            if (name.equals("moov") || name.equals("trak")) {
                int[] found = findTkhd(in, pos + 8, pos + size);
                if (found != null) {
                    return found;
                }
            } else if (name.equals("tkhd")) {
                // The last 8 bytes of tkhd are width and height in 16.16 fixed point; >> 16 keeps
                // the integer part, e.g. 0x05000000 >> 16 = 1280.
                in.seek(pos + size - 8);
                int width = in.readInt() >> 16;
                int height = in.readInt() >> 16;
                // A track without a picture gives 0x0, so the search goes on to the next trak.
                if (width > 0 && height > 0) {
                    return new int[] {width, height};
                }
            }
            pos += size;
        }
        return null;
    }
}
