package com.quavovik.pocketvideo.mp4;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the boxes of an MP4 file: the video track's duration (mdhd), its sample durations (stts)
 * and its key frames (stss).
 */
public class MP4Parser {

  private static final String[] CONTAINERS = {"moov", "trak", "mdia", "minf", "stbl"};

  private boolean video;
  private long timescale;
  private long duration;
  private long[] sampleDurations;
  private long[] syncSamples;

  /** The video track's data, or null when the file holds none. */
  public MP4Data parse(File file) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      return readBoxes(in, 0, in.length());
    }
  }

  private MP4Data readBoxes(RandomAccessFile in, long from, long to) throws IOException {
    long pos = from;
    while (pos + 8 <= to) {
      in.seek(pos);
      long size = in.readInt() & 0xffffffffL;
      byte[] typeBytes = new byte[4];
      in.readFully(typeBytes);
      String type = new String(typeBytes, "ISO-8859-1");
      long header = 8;
      if (size == 1) {
        size = in.readLong();
        header = 16;
      } else if (size == 0) {
        size = to - pos;
      }
      if (size < header) {
        throw new IOException("bad box size " + size + " at " + pos);
      }
      long body = pos + header;
      if (type.equals("trak")) {
        video = false;
        sampleDurations = null;
        syncSamples = null;
      }
      if (isContainer(type)) {
        MP4Data data = readBoxes(in, body, pos + size);
        if (data != null) {
          return data;
        }
        if (type.equals("trak") && video && timescale > 0) {
          return toData();
        }
      } else if (type.equals("hdlr")) {
        in.seek(body + 8);
        byte[] handler = new byte[4];
        in.readFully(handler);
        video = new String(handler, "ISO-8859-1").equals("vide");
      } else if (type.equals("mdhd")) {
        int version = in.readUnsignedByte();
        in.skipBytes(3);
        if (version == 1) {
          in.skipBytes(16);
          timescale = in.readInt() & 0xffffffffL;
          duration = in.readLong();
        } else {
          in.skipBytes(8);
          timescale = in.readInt() & 0xffffffffL;
          duration = in.readInt() & 0xffffffffL;
        }
      } else if (type.equals("stts")) {
        in.skipBytes(4);
        int entries = in.readInt();
        List<Long> durations = new ArrayList<>();
        for (int i = 0; i < entries; i++) {
          long count = in.readInt() & 0xffffffffL;
          long delta = in.readInt() & 0xffffffffL;
          for (long c = 0; c < count; c++) {
            durations.add(delta);
          }
        }
        sampleDurations = new long[durations.size()];
        for (int i = 0; i < sampleDurations.length; i++) {
          sampleDurations[i] = durations.get(i);
        }
      } else if (type.equals("stss")) {
        in.skipBytes(4);
        syncSamples = new long[in.readInt()];
        for (int i = 0; i < syncSamples.length; i++) {
          syncSamples[i] = in.readInt() & 0xffffffffL;
        }
      }
      pos += size;
    }
    return null;
  }

  private static boolean isContainer(String type) {
    for (String container : CONTAINERS) {
      if (container.equals(type)) {
        return true;
      }
    }
    return false;
  }

  private long toMillis(long units) {
    return units * 1000 / timescale;
  }

  /** One segment from each key frame to the next; without stss every sample is a key frame. */
  private MP4Data toData() {
    long total = toMillis(duration);
    List<MP4Data.Sample> segments = new ArrayList<>();
    if (sampleDurations != null) {
      long[] starts = new long[sampleDurations.length + 1];
      for (int i = 0; i < sampleDurations.length; i++) {
        starts[i + 1] = starts[i] + sampleDurations[i];
      }
      long[] keys = syncSamples;
      if (keys == null) {
        keys = new long[sampleDurations.length];
        for (int i = 0; i < keys.length; i++) {
          keys[i] = i + 1;
        }
      }
      for (int k = 0; k < keys.length; k++) {
        int first = (int) Math.min(keys[k] - 1, sampleDurations.length);
        int next = k + 1 < keys.length ? (int) Math.min(keys[k + 1] - 1, sampleDurations.length) : sampleDurations.length;
        long start = toMillis(starts[first]);
        segments.add(new MP4Data.Sample(toMillis(starts[next]) - start, start));
      }
    }
    return new MP4Data(new MP4Data.Sample(total, 0L), segments.toArray(new MP4Data.Sample[0]));
  }
}
