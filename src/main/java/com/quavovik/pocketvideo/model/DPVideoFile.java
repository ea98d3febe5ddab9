/*
 * Tracks one exported video for upload: its local, converted and channel-specific file paths,
 * Parse objects, metadata maps and upload flags. retain and release keep a reference count, and
 * the release that brings it to zero or below deletes the files on disk. Parse objects are
 * transient, so they are not serialized.
 */
package com.quavovik.pocketvideo.model;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.quavovik.pocketvideo.util.DensityUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class DPVideoFile implements Serializable {
    public String mID = DensityUtils.generateId();
    public String mVideoFilePath = null;
    public String mConvertedVideoFilePath = null;
    public String mCchanVideoFilePath = null;
    public String mUploadFileName = null;
    public String mProjectId = null;
    public transient ParseFile parseFile = null;

    // Parse
    public transient ParseObject parseObject = null;
    public HashMap<String, Object> mVideoInfo = null;
    public HashMap<String, String> mMetaInfo = null;

    // Upload
    public boolean mUploadingVideo = false;
    public boolean mUploadingYoutube = false;
    public boolean mUploadingCChannel = false;

    /**
     * Constants naming which of the three stored files a caller means.
     */
    public static int TYPE_NONE = 0;
    public static int TYPE_LOCAL = 1;
    public static int TYPE_CONVERTED = 2;
    public static int TYPE_CCHANNEL = 3;

    /**
     * Starts at 0 and is changed only by retain and release.
     */
    private int mReferenceCounter = 0;


    /**
     * Does nothing when there is no main path, even if other paths are set. Converted and channel
     * files are deleted only when their path differs from the main one, so a shared file is
     * deleted once. All path fields end up null.
     */
    private void deleteFiles() {
        if (mVideoFilePath == null) {
            return;
        }

        File file = getVideoFile();
        if (file != null) {
            file.delete();
        }

        if (mConvertedVideoFilePath != null) {
            if (!mConvertedVideoFilePath.equals(mVideoFilePath)) {
                file = getConvertedFile();
                if (file != null) {
                    file.delete();
                }
            }

            mConvertedVideoFilePath = null;
        }

        if (mCchanVideoFilePath != null) {
            if (!mVideoFilePath.equals(mCchanVideoFilePath)) {
                file = getCChannelFile();
                if (file != null) {
                    file.delete();
                }
            }

            mCchanVideoFilePath = null;
        }

        mVideoFilePath = null;
    }

    public void retain() {
        ++mReferenceCounter;
    }
    /**
     * The uploading flag is cleared only when the upload succeeded.
     */
    public void finishCChannelUpload(boolean success) {
        if (!success) {
            return;
        }

        mUploadingCChannel = false;
    }
    /**
     * Deletes when the count drops to 0 or below. For example, a release without a retain goes
     * from 0 to -1 and still deletes.
     */
    public void release() {
        --mReferenceCounter;
        if (mReferenceCounter > 0) {
            return;
        }

        this.deleteFiles();
    }

    /**
     * Returns null when the path is unset or the file no longer exists.
     */
    public File getVideoFile() {

        if (mVideoFilePath == null) {
            return null;
        }

        File file = new File(mVideoFilePath);
        if (!file.exists()) {
            return null;
        }

        return file;
    }

    public File getConvertedFile() {
        if (mConvertedVideoFilePath == null)  {
            return null;
        }

        File file = new File(mConvertedVideoFilePath);
        if (!file.exists()) {
            return null;
        }

        return file;
    }

    public File getCChannelFile() {
        if (mCchanVideoFilePath == null)  {
            return null;
        }

        File file = new File(mCchanVideoFilePath);
        if (!file.exists()) {
            return null;
        }

        return file;
    }
}
