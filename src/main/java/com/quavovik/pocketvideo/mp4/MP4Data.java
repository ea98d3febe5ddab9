package com.quavovik.pocketvideo.mp4;

/**
 * What MP4Parser reads of a movie: the video track's span and its segments, one from each key
 * frame to the next.
 */
public class MP4Data {

  public static class Sample {
    private final long duration;
    private final long start;

    /** Both in milliseconds. */
    public Sample(long duration, long start) {
      this.duration = duration;
      this.start = start;
    }

    public long getDuration() {
      return duration;
    }

    /** The time at which the sample ends, in seconds. */
    public double getSeconds() {
      return (start + duration) / 1000.0;
    }
  }

  private final Sample fullSample;
  private final Sample[] samples;

  public MP4Data(Sample fullSample, Sample[] samples) {
    this.fullSample = fullSample;
    this.samples = samples;
  }

  public Sample getFullSample() {
    return fullSample;
  }

  public Sample[] getSamples() {
    return samples;
  }
}
