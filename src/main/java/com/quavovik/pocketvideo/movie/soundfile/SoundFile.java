package com.quavovik.pocketvideo.movie.soundfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SoundFile is a base class in an attempt to make it easier to
 * support different audio formats. It is used in conjunction with a number
 * of subclasses.
 */
public class SoundFile {
    /**
     * An interface used to report on the progress of loading a file,
     * allowing the user to cancel if the action is taking too long.
     */
    public interface ProgressListener {
        /**
         * Will be called by the SoundFile subclass periodically
         * with values between 0.0 and 1.0.  Return true to continue loading
         * the file, or false to cancel.
         */
        boolean onProgress(double fractionComplete);
    }

    /**
     * This is a factory object for creating SoundFile objects.
     */
    public interface SoundFileFactory {
        /**
         * Should return a new instance of the class.
         * See Mp3SoundFile for an example.
         */
        SoundFile create();

        /*
         * Should return a list of filename extensions (using no '.')
         * that this function supports.
         */
        String[] getSupportedExtensions();
    };

    /* The set of currently registered factories. */
    static SoundFileFactory[] factories = {
            AacSoundFile.createFactory(),
            AmrSoundFile.createFactory(),
            Mp3SoundFile.createFactory(),
            WavSoundFile.createFactory(),
    };

    /*
     * The supported extensions and the factory for each, filled from the
     * registered factories.
     */
    static ArrayList<String> supportedExtensions = new ArrayList<String>();
    static HashMap<String, SoundFileFactory> factoriesByExtension = new HashMap<String, SoundFileFactory>();
    private static final char[] CHARS;
    static {
        for (SoundFileFactory factory : factories) {
            for (String extension : factory.getSupportedExtensions()) {
                supportedExtensions.add(extension);
                factoriesByExtension.put(extension, factory);
            }
        }
        CHARS = new char[]{};
    }

    protected ProgressListener progressListener = null;
    protected File mFile;

    protected SoundFile() {
    }

    public int[] getFrameGains()    {return null;}
    public int getSamplesPerFrame() {return 0;}

    public static SoundFile create(String fileName, ProgressListener progressListener)
            throws IOException {
        File f = new File(fileName);
        if (!f.exists()) {
            throw new FileNotFoundException(fileName);
        }
        String[] components = f.getName().toLowerCase().split("\\.");
        if (components.length < 2) {
            return null;
        }
        SoundFileFactory factory = factoriesByExtension.get(components[components.length - 1]);
        if (factory == null) {
            return null;
        }
        SoundFile soundFile = factory.create();
        soundFile.setProgressListener(progressListener);
        soundFile.setFile(f);

        return soundFile;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setFile(File file) throws IOException {
        mFile = file;
    }
}
