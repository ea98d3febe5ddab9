/*
 * Holds one movie project: an ordered list of scenes, the size of its source video, and the files
 * it keeps on disk. Scenes are loaded by open/reload, added with addClip and written by save,
 * which serializes a snapshot of the list. Data, thumbnail and frame files live in a project or
 * temp directory chosen by the temporary flag. Changes to scenes are made under the object's own
 * lock, and each edit that moves or removes scenes or music ends with updateMusicLinks, so that
 * adjacent scenes sharing a song stay linked. getMusicCells and getRenderingInfo turn the
 * per-scene music into runs, for the editor and for rendering.
 */
package com.quavovik.pocketvideo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.sticker.DPSticker;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DPProject {
    /**
     * Upper bound for the summed scene durations; getRemainingDuration subtracts the current total
     * from it, and addClip trims clips against that.
     */
    private static final long mMaxDuration = 600000;

    /**
     * Target of save; fixed in the constructor from the name and the temporary flag, so the two
     * always point at the same directory.
     */
    private File dataFile;
    public String projectName;
    /**
     * Set only on the copy built by saveCopy, to the name of the project it was copied from.
     */
    private String parentProjectName;
    private boolean temporary;
    /**
     * Set before a background save starts and cleared after it, so a second saveInBackground call
     * returns without saving while one is running.
     */
    private boolean saving;

    public Date modifiedDate;

    /**
     * Stays null until open, reload or addClip creates it; clearScenes sets it back to null, and
     * hasScenes reports that difference.
     */
    public ArrayList<DPMovieScene> scenes = null;

    /**
     * In-memory thumbnail, read from disk in the constructor and replaced on each save from the
     * first scene's video.
     */
    public Bitmap thumbnail;

    /**
     * Persisted with the scenes; set from the first clip or by applyTemplate, and the output size
     * is derived from it.
     */
    private int videoWidth; // pixels
    private int videoHeight;

    // 現在は1280x720もしくは720x1280の2種類
    private int outputWidth;
    private int outputHeight;

    public interface SaveCallback {
        void onSaved();
    }

    public interface ProjectReadyListener {
        void onReady(DPProject project);
    }

    /**
     * Only the paths and the thumbnail are set up here; scenes are not read until open or reload
     * runs. A missing thumbnail file leaves thumbnail null.
     */
    public DPProject(String projectName, boolean temp) {
        this.projectName = projectName;
        temporary = temp;
        dataFile = getDataFile(projectName, temp);
        boolean thumbnailExists = hasThumbnail(projectName, temp);
        if (thumbnailExists) {
            File thumbnailFile = getThumbnailFile(projectName, temp);
            try {
                thumbnail = BitmapFactory.decodeStream(new FileInputStream(thumbnailFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the list under the lock, so serialization runs without holding it while other threads
     * edit scenes.
     */
    private void save() {
        ArrayList<DPMovieScene> copy = new ArrayList<DPMovieScene>();
        synchronized (this) {
            for (DPMovieScene scene : scenes) {
                copy.add(scene);
            }
        }
        // The thumbnail is taken from the first scene only, and an empty project keeps the old
        // thumbnail file.
        if (copy.size() > 0) {
            saveThumbnail(copy.get(0));
        }
        try {
            ObjectOutputStream os = new ObjectOutputStream(
                    new FileOutputStream(dataFile));
            // The stream layout is a version int, the scene list, then width and height; load
            // reads the same fields in the same order, so the two must change together.
            int version = 1;
            os.writeInt(version);
            os.writeObject(copy);
            os.writeInt(videoWidth);
            os.writeInt(videoHeight);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getImportDir() {
        File root = getDir();
        File importDir = new File(root, "import");
        if (!importDir.exists()) {
            importDir.mkdirs();
        }
        return importDir;
    }

    /**
     * Output size follows the video orientation: 720x1280 when the video is taller than wide,
     * otherwise 1280x720, so a square video gets the landscape size.
     */
    private void updateOutputSize() {
        if (isPortrait()) {
            outputWidth = 720;
            outputHeight = 1280;
        } else {
            outputWidth = 1280;
            outputHeight = 720;
        }
    }

    public static File getProjectDir(String projectName) {
        File root = ProjectManager.getAppDataDir();
        File projectDir =
                new File(root, String.format("project-%s", projectName));
        if (!projectDir.exists()) {
            projectDir.mkdir();
        }
        return projectDir;
    }

    private static File getFrameFile(String projectName, String sceneId, long time) {
        File dir = getProjectDir(projectName);
        File frameDir = new File(dir, "frames");
        if (!frameDir.exists()) {
            frameDir.mkdirs();
        }
        // round the time down to steps of 50 so nearby times share one file
        time = (time / 1000 / 50) * 50;
        // Example: time 2345678 gives 2345678/1000 = 2345, 2345/50 = 46, 46*50 = 2300, so every
        // time from 2300000 to 2349999 maps to frame_<id>_2300.png.
        return new File(frameDir, "frame_" + sceneId + "_" + time + ".png");
    }

    /**
     * Any failure is only logged, and the fields read before the failure keep their new values; if
     * the list itself fails to load, scenes is unchanged.
     */
    private void load(File dataFile) {
        try {
            ObjectInputStream is = new ObjectInputStream(
                    new FileInputStream(dataFile));
            int version = is.readInt();
            Logger.debug(this, "file version: " + version);
            // Unchecked cast of whatever list the stream holds; it relies on save having written
            // an ArrayList of scenes.
            scenes = (ArrayList) is.readObject();
            videoWidth = is.readInt();
            videoHeight = is.readInt();
            is.close();
        } catch (Exception e) {
            Logger.errorWithThrowable(this, "project load failed", e);
        }
    }

    /**
     * Package-level check that lets open choose between loading and starting empty.
     */
    static boolean hasDataFile(String projectName, boolean isTemporary) {
        File file = getDataFile(projectName, isTemporary);
        return file.exists();
    }

    public static File getTempDir(String projectName) {
        File cacheRoot = ProjectManager.getAppDataDir();
        File dir = new File(cacheRoot, String.format("temp-%s", projectName));
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private void saveThumbnail(DPMovieScene scene) {
        DPVideoClip firstVideo = scene.getVideo();
        Bitmap firstThumbnail = firstVideo.thumbnail;
        if (firstThumbnail != null) {
            thumbnail = firstThumbnail.copy(Bitmap.Config.ARGB_8888, true);
            File file = getThumbnailFile(projectName, temporary);
            FileOutputStream os;
            try {
                os = new FileOutputStream(file);
                firstThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.flush();
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static boolean hasThumbnail(String projectName, boolean isTemporary) {
        File file = getThumbnailFile(projectName, isTemporary);
        return file.exists();
    }

    /**
     * The temporary flag picks between the temp-<name> and project-<name> directories; the data
     * file name is the same in both.
     */
    static File getDataFile(String projectName, boolean isTemporary) {
        File dir = isTemporary
                ? getTempDir(projectName)
                : getProjectDir(projectName);
        return new File(dir, "moviedata.dat");
    }

    static File getThumbnailFile(String projectName, boolean isTemporary) {
        File dir = isTemporary
                ? getTempDir(projectName)
                : getProjectDir(projectName);
        return new File(dir, "thumbnail.jpg");
    }

    /**
     * Returns a cell only if one starts exactly at position; a position inside a run, or a scene
     * without music, gives null.
     */
    private DPMusicCellInfo getMusicCellInfo(int position) {
        List<DPMusicCellInfo> list = getMusicCells();
        for (DPMusicCellInfo info : list) {
            if (info.position == position) {
                return info;
            }
        }
        return null;
    }

    /**
     * Replaces scenes from the data file when one exists, otherwise starts an empty list.
     */
    private void open(String projectName, boolean isTemporary) {
        synchronized (this) {
            if (hasDataFile(projectName, isTemporary)) {
                load(getDataFile(projectName, isTemporary));
                // Scenes whose video is gone are dropped before output size and music links are
                // computed, so links are built only between scenes that remain.
                removeMissingScenes();
                updateOutputSize();
                updateMusicLinks();
            } else {
                scenes = new ArrayList<DPMovieScene>();
            }
        }
    }

    /**
     * Each call gives a new timestamped mp4 name in exported_videos under the app's external data
     * folder.
     */
    public static String getExportPath() {
        String dir = Environment.getExternalStorageDirectory().getPath();
        String path = dir
                + "/Android/data/"
                + PocketVideoApplication.getContext().getPackageName()
                + "/exported_videos";
        File d = new File(path);
        // A failed directory creation is only logged; the path is still returned.
        if (!d.exists() && !d.mkdirs()) {
            Logger.error("DPProject", "create directory failed: path=" + path);
        }
        return path + "/pocketvideo_" + DensityUtils.getTimestamp() + ".mp4";
    }

    private void removeMissingScenes() {
        if (scenes == null || scenes.isEmpty()) {
            return;
        }
        // ビデオファイルがない場合はシーンから除去する
        Iterator<DPMovieScene> it = scenes.iterator();
        // Removal goes through the iterator so the list can shrink during the loop.
        while (it.hasNext()) {
            DPMovieScene s = it.next();
            if (!s.hasValidVideo()) {
                it.remove();
                Logger.debug(this, "scene's video was deleted outside project: ");
            }
        }
    }

    public int getSceneCount() {
        return scenes == null ? 0 : scenes.size();
    }

    /**
     * Compares by identity, not equals; the loop does not stop on a match, so the last matching
     * index is returned, or -1 when the scene is absent.
     */
    public int indexOf(DPMovieScene scene) {
        synchronized (this) {
            int count = 0;
            int index = -1;
            for (DPMovieScene s : scenes) {
                if (scene == s) {
                    index = count;
                }
                count++;
            }
            return index;
        }
    }

    /**
     * Reads the cached frame for the same 50-step bucket that saveFrame wrote; returns null when
     * the file is missing or cannot be decoded.
     */
    public Bitmap getFrame(DPMovieScene scene, long time) {
        File file = getFrameFile(projectName, scene.mSceneID, time);
        if (file.exists()) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                return BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public DPMovieScene getScene(int position) {
        // Returns null for a null list or an index past the end.
        if (scenes == null || position >= scenes.size()) {
            return null;
        }
        return scenes.get(position);
    }

    /**
     * Swapping changes which scenes are adjacent, so music links are rebuilt right after, under
     * the same lock.
     */
    public void swapScenes(int position1, int position2) {
        synchronized (this) {
            Collections.swap(scenes, position1, position2);
            updateMusicLinks();
        }
    }

    /**
     * Moves the music at startIndex to endIndex and repeats it over duration scenes. Example: the
     * cell at 1 spans 2 scenes, endIndex 4, duration 3: scenes 1 and 2 lose music, scene 4 gets
     * the copy, and 5 and 6 get copies of it. endIndex + duration - 1 must be below the scene
     * count.
     */
    public void assignMusic(int startIndex, int endIndex, int duration) {
        synchronized (this) {
            DPMovieScene scene = scenes.get(startIndex);
            DPMusicClip sourceMusic = scene.getMusic();
            // The copy is taken before the source scene's music is cleared below.
            DPMusicClip newMusic = new DPMusicClip(sourceMusic);
            // When a run starts at startIndex, the whole run is cleared, not just its first scene.
            DPMusicCellInfo cellInfo = getMusicCellInfo(startIndex);
            if (cellInfo != null) {
                for (int i = 0; i < cellInfo.count; i++) {
                    scenes.get(cellInfo.position + i).mMusic = null;
                }
            } else {
                scenes.get(startIndex).mMusic = null;
            }
            scenes.get(endIndex).mMusic = newMusic;

            // consecutive cell
            for (int i = 1; i < duration; i++) {
                scenes.get(endIndex + i).mMusic = new DPMusicClip(newMusic);
            }
            updateMusicLinks();
        }
    }

    public void saveFrame(Bitmap bitmap, DPMovieScene scene, long time) {
        if (bitmap == null) {
            return;
        }
        File file = getFrameFile(projectName, scene.mSceneID, time);
        FileOutputStream os;
        try {
            os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            // ファイル書き込みに失敗した場合は壊れているかもしれないので
            // 普通にファイルを消す
            file.delete();
        }
    }

    public void saveInBackground(final SaveCallback callback) {
        if (saving || scenes == null) {
            return;
        }
        // Flag set on the calling thread before the worker starts, so a quick second call already
        // sees it; a call that is skipped never invokes its callback.
        saving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                save();
                // Cleared before the callback runs, so the callback can start another save.
                saving = false;
                if (callback != null) {
                    callback.onSaved();
                }
            }
        }).start();
    }

    /**
     * Saves this project first, then opens its saved data from the non-temporary directory into a
     * new temporary project, saves that copy into its own temp directory, and only then hands it
     * to the listener.
     */
    public void saveCopy(final ProjectReadyListener listener) {
        saveInBackground(new DPProject.SaveCallback() {
            @Override
            public void onSaved() {
                final DPProject temp = ProjectManager.getInstance().createTemporaryProject();
                synchronized (temp) {
                    // Opened under the copy's lock so the scenes and parent name are set together
                    // before the copy's own save starts.
                    temp.open(projectName, false);
                    temp.parentProjectName = projectName;
                }
                temp.saveInBackground(new DPProject.SaveCallback() {
                    @Override
                    public void onSaved() {
                        listener.onReady(temp);
                    }
                });
            }
        });
    }

    // return true if clip is added entirely.
    // return false if clip is clipped to fit remaining duration.
    public boolean addClip(DPVideoClip clip) {
        boolean result = true;
        // Example: 100000 remaining and a clip of 150000 gives start 0 and end 100000, and the
        // method returns false; the trim always keeps the head of the clip.
        if (clip.getDuration() > getRemainingDuration()) {
            clip.mStartTime = 0;
            clip.mEndTime = getRemainingDuration();
            result = false;
        }
        DPMovieScene scene = new DPMovieScene(clip);
        int size = 0;
        synchronized (this) {
            if (scenes == null) {
                scenes = new ArrayList<DPMovieScene>();
            }
            scenes.add(scene);
            size = scenes.size();
        }
        // Only the first scene added decides the project's video size and output size; later clips
        // do not change it.
        if (size == 1) {
            Point videoSize = getVideoSize(clip.getPlaybackPath());
            float ratio = videoSize.y / videoSize.x;
            // The ratio is at least 1 when the video is at least as tall as wide, so square video
            // counts as portrait here, unlike isPortrait.
            if (ratio >= 1.0f) {
                videoWidth = 720;
                videoHeight = 1280;
            } else {
                videoWidth = 1280;
                videoHeight = 720;
            }
            updateOutputSize();
        }
        saveInBackground(null);
        return result;
    }

    /**
     * Returns the new scene count, or 0 when there was nothing at that index; the removed scene is
     * released outside the lock.
     */
    public int removeScene(int index) {
        DPMovieScene scene = null;
        int size = 0;
        synchronized (this) {
            if (scenes != null && index < scenes.size()) {
                scene = scenes.get(index);
                scenes.remove(index);
                size = scenes.size();
            }
        }
        if (scene != null) {
            scene.release();
        }
        updateMusicLinks();
        return size;
    }

    public ArrayList<DPMovieScene> getScenes() {
        return scenes;
    }

    /**
     * Takes width and height from metadata, or from the first frame when either is missing, then
     * applies the stored rotation.
     */
    public Point getVideoSize(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String widthString = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightString = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String rotationString = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        float width;
        float height;
        if (heightString != null && widthString != null) {
            width = Float.parseFloat(widthString);
            height = Float.parseFloat(heightString);
        } else {
            Bitmap frame = retriever.getFrameAtTime(0);
            width = frame.getWidth();
            height = frame.getHeight();
        }
        // A rotation of 90 or 270 swaps the sides: 1920x1080 stored with rotation 90 returns
        // (1080, 1920).
        if (rotationString != null) {
            int rotation = Integer.parseInt(rotationString);
            if (rotation == 0 || rotation == 180) {
                return new Point((int) width, (int) height);
            } else {
                return new Point((int) height, (int) width);
            }
        }
        return new Point((int) width, (int) height);
    }

    /**
     * Clears music from the scene at position and from each following scene for which isSameMusic
     * holds against that scene's original music, stopping at the first scene that fails or at the
     * end of the list.
     */
    public void clearMusicRunFrom(int position) {
        synchronized (this) {
            DPMovieScene scene = scenes.get(position);
            // Kept before the loop, since removeMusic clears the first scene's music and later
            // scenes are compared against this reference.
            DPMusicClip music = scene.getMusic();

            do {
                scene.removeMusic();
                position++;
                if (position >= scenes.size()) {
                    return;
                }
                scene = scenes.get(position);
            } while (scene.isSameMusic(music));
        }
    }

    public boolean isEmpty() {
        return scenes == null || scenes.isEmpty();
    }

    public DPMovieScene getLastScene() {
        if (scenes == null || scenes.isEmpty()) {
            return null;
        }
        return scenes.get(scenes.size() - 1);
    }

    /**
     * Rebuilds the entries for all scenes on each call and returns only the one at index.
     * Consecutive scenes with music from the same file share one StartMusic entry, consecutive
     * silent scenes share one StartMute entry, and the scenes after the first in a run are marked
     * Continued.
     */
    public MusicRenderingInfo getRenderingInfo(int index) {
        MusicRenderingInfo[] info = new MusicRenderingInfo[scenes.size()];
        MusicRenderingInfo prev = null;
        for (int i = 0; i < scenes.size(); i++) {
            DPMovieScene scene = scenes.get(i);
            DPMovieScene nextScene = i < scenes.size() - 1
                    ? scenes.get(i + 1) : null;
            MusicRenderingInfo currentInfo = new MusicRenderingInfo();
            info[i] = currentInfo;
            if (scene.hasMusic()) {
                DPMusicClip music = scene.mMusic;
                // Runs are joined by file path, so two clips of the same file in adjacent scenes
                // join one entry even if their start times differ.
                if (prev != null && prev.matchesClip(music)) {
                    currentInfo.setContinued();
                    // Each merged scene adds its scene.getStartTime() value, times 1000, to the
                    // first entry of the run.
                    prev.extend(scene.getStartTime());
                } else {
                    currentInfo.startMusic(
                            music.mStartTime,
                            music.mAudioVolume,
                            scene.getStartTime(),
                            music.mFilePath);
                    prev = currentInfo;
                }
                // closed marks the last scene of a music run, using hasSameMusic rather than the
                // file-path check above.
                if (nextScene == null || !nextScene.hasSameMusic(scene)) {
                    currentInfo.markEnd();
                }
            } else if (prev == null || prev.isMusic()) {
                currentInfo.startMute(scene.getStartTime());
                prev = currentInfo;
            } else { // prev == mute
                currentInfo.setContinued();
                prev.extend(scene.getStartTime());
            }
        }

        // mark the last entry that starts music or mute
        for (int i = info.length - 1; i >= 0; i--) {
            // Only the last entry that starts a run gets closedAfter; Continued entries are
            // skipped.
            MusicRenderingInfo current = info[i];
            if (current.isMusic() || current.isMute()) {
                current.markLast();
                break;
            }
        }
        return info[index];
    }

    /**
     * Sets a fixed video size, stamps one shared watermark sticker on every existing scene,
     * appends the bundled ending clip through addClip, then gives all scenes one music clip
     * object, or clears their music when no file is given. If the watermark asset cannot be read,
     * it returns after the size change only.
     */
    public void applyTemplate(String musicFile) {
        videoWidth = 544;
        videoHeight = 960;
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("url", "");
        settings.put("scale", 0.14f);
        settings.put("x", -0.8f);
        settings.put("y", 1.06f);
        settings.put("notrack", true);
        settings.put("noloop", true);
        settings.put("fullscreen", false);
        settings.put("blendMode", BlendMode.BLEND_SCREEN.getIntValue());
        GifSettings gifSettings = new GifSettings(settings);
        byte[] watermarkBuf = DensityUtils.readAsset("cchan-watermark.png");
        if (watermarkBuf == null) {
            return;
        }
        DPSticker watermark = new DPSticker(gifSettings, watermarkBuf, "png");

        for (int i = 0; i < scenes.size(); i++) {
            DPMovieScene scene = scenes.get(i);
            scene.mDecoration.addSticker(watermark);
        }
        File dir = getDir();
        byte[] buf = DensityUtils.readAsset("cchan-end.mp4");
        // The ending video is written into the project directory under a timestamped name, so
        // repeated calls create separate files.
        File endingFile = new File(dir, "rec-" + DensityUtils.getTimestamp() + ".mp4");
        try {
            FileOutputStream fos = new FileOutputStream(endingFile);
            fos.write(buf);
            fos.close();
        } catch (IOException e) {
        }
        DPVideoClip endingClip = DPVideoClip.create(endingFile.getAbsolutePath(), null);
        // Only a clip that DPVideoClip.create could build is added; addClip may trim it to the
        // remaining duration.
        if (endingClip != null) {
            addClip(endingClip);
        }

        // A null or empty musicFile removes music from every scene, the ending included.
        if (musicFile != null && musicFile.length() > 0) {
            File file = new File(musicFile);
            DPSongInfo songInfo = new DPSongInfo(file.getAbsolutePath());
            DPMusicClip music = new DPMusicClip(songInfo);
            for (int i = 0; i < scenes.size(); i++) {
                scenes.get(i).mMusic = music;
            }
        } else {
            for (int i = 0; i < scenes.size(); i++) {
                scenes.get(i).mMusic = null;
            }
        }
        saveInBackground(null);
    }

    /**
     * Uses the data file's timestamp when it exists, otherwise the current time.
     */
    void updateModifiedDate() {
        File file = DPProject.getDataFile(projectName, temporary);
        if (file.exists()) {
            long millis = file.lastModified();
            modifiedDate = new Date(millis);
        } else {
            modifiedDate = new Date();
        }
    }

    /**
     * True once a list exists, even an empty one; isEmpty covers the no-scenes case instead.
     */
    public boolean hasScenes() {
        return scenes != null;
    }

    public void reload() {
        open(projectName, temporary);
    }

    /**
     * Sets scenes to null, so hasScenes turns false and saveInBackground skips saving until the
     * list is reopened.
     */
    public void clearScenes() {
        synchronized (this) {
            if (scenes != null) {
                scenes.clear();
                scenes = null;
            }
        }
    }

    public File getDir() {
        return temporary
                ? getTempDir(projectName)
                : getProjectDir(projectName);
    }

    public File getMusicDir() {
        File rootDir = getDir();
        File musicDir = new File(rootDir, "music");
        if (!musicDir.exists()) {
            musicDir.mkdirs();
        }
        return musicDir;
    }

    public File getStickerDir() {
        File rootDir = getDir();
        return new File(rootDir, "sticker");
    }

    /**
     * Names use second precision, so two calls within one second return the same file.
     */
    public File createVideoFile() {
        File importDir = getImportDir();
        Date now = new Date();
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String name = String.format("VID_%s.mp4", dateFormat.format(now));
        return new File(importDir, name);
    }

    /**
     * Equal width and height count as landscape here.
     */
    public boolean isPortrait() {
        return videoWidth < videoHeight;
    }

    public boolean hasSize() {
        return videoWidth != 0 && videoHeight != 0;
    }

    /**
     * Height over width, so 720x1280 gives about 1.78; with a zero width the float division yields
     * Infinity or NaN, which hasSize lets callers check first.
     */
    public float getAspectRatio() {
        return videoHeight / (float) videoWidth;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean hasMusic() {
        if (scenes == null) {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < scenes.size(); i++) {
            DPMovieScene scene = scenes.get(i);
            if (scene.mMusic != null) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The null check runs outside the lock; the sum is taken under it.
     */
    public long getTotalDuration() {
        long playableDuration = 0;
        if (scenes == null) {
            return playableDuration;
        }
        synchronized (this) {
            for (DPMovieScene scene : scenes) {
                long d = scene.getDuration();
                playableDuration += d;
            }
        }
        return playableDuration;
    }

    /**
     * Goes negative if the scenes already run longer than the cap.
     */
    public long getRemainingDuration() {
        return mMaxDuration - getTotalDuration();
    }

    /**
     * For each scene whose music matches the previous scene's, the music is attached to that
     * previous scene; music that starts a new run has its offset reset. A scene without music
     * resets nothing and breaks the chain.
     */
    public void updateMusicLinks() {
        synchronized (this) {
            if (scenes == null || scenes.isEmpty()) {
                return;
            }
            DPMovieScene prev = null;
            for (int i = 0; i < scenes.size(); i++) {
                DPMovieScene scene = scenes.get(i);
                if (scene.hasSameMusic(prev)) {
                    DPMusicClip music = scene.getMusic();
                    music.attachToScene(prev);
                } else if (scene.hasMusic()) {
                    DPMusicClip music = scene.getMusic();
                    music.resetOffset();
                }
                prev = scene;
            }
        }
    }

    /**
     * Example: scenes [A, A, none, B] where both A share a clip ID give music(0, count 2), add(2),
     * music(3, count 1). A silent stretch yields one add cell at its start, or at 0 when the first
     * scene is silent.
     */
    public List<DPMusicCellInfo> getMusicCells() {
        synchronized (this) {
            List<DPMusicCellInfo> list = new ArrayList<DPMusicCellInfo>();
            if (scenes == null || scenes.size() == 0) {
                return list;
            }
            DPMusicCellInfo current = null;
            for (int i = 0; i < scenes.size(); i++) {
                DPMovieScene scene = scenes.get(i);
                if (scene.hasMusic()) {
                    DPMusicClip music = scene.mMusic;
                    if (current == null) {
                        current = DPMusicCellInfo.createMusicCell(i, 1,
                                music.getSongTitle(), music.getArtistName());
                        current.setTag(music.mClipID);
                    } else {
                        // A matching tag only increments the count, and continue skips list.add,
                        // since this cell is already in the list.
                        if (current.matchesTag(music.mClipID)) {
                            current.incrementCount();
                            continue;
                        } else {
                            current = DPMusicCellInfo.createMusicCell(i, 1,
                                    music.getSongTitle(), music.getArtistName());
                            current.setTag(music.mClipID);
                        }
                    }
                    list.add(current);
                } else if (current != null || i == 0) {
                    current = null;
                    list.add(DPMusicCellInfo.createAddCell(i));
                }
            }
            if (list.isEmpty()) {
                list.add(DPMusicCellInfo.createAddCell(0));
            }
            return list;
        }
    }

    /**
     * One per scene: type says whether the entry starts music, starts mute, or continues the run
     * before it; time values are stored as given times 1000.
     */
    public static class MusicRenderingInfo {
        enum Type {
            StartMusic,
            StartMute,
            Continued
        }

        public Type type;
        public long startTime;
        public long duration;
        public float volume;
        public String filePath;
        /**
         * closed marks the last scene of a music run; closedAfter marks the last entry that starts
         * a run.
         */
        public boolean closed = false;
        public boolean closedAfter = false;

        public void setContinued() {
            type = Type.Continued;
        }

        public void startMute(long durationSeconds) {
            type = Type.StartMute;
            startTime = 0;
            volume = 0;
            duration = durationSeconds * 1000;
            filePath = null;
        }

        public void startMusic(long start, float volume, long durationSeconds, String filePath) {
            type = Type.StartMusic;
            startTime = start;
            this.volume = volume;
            this.duration = durationSeconds * 1000;
            this.filePath = filePath;
        }

        /**
         * Only a StartMusic entry can match; the comparison is by file path.
         */
        public boolean matchesClip(DPMusicClip clip) {
            if (!isMusic()) {
                return false;
            }
            return filePath.equals(clip.mFilePath);
        }

        public long getStartMillis() {
            return startTime * 1000;
        }

        public void extend(long durationSeconds) {
            duration += durationSeconds * 1000;
        }

        public void markEnd() {
            closed = true;
        }

        public void markLast() {
            closedAfter = true;
        }

        public long getEndMillis() {
            return getStartMillis() + duration;
        }

        public boolean isMute() {
            return type == Type.StartMute;
        }

        public boolean isMusic() {
            return type == Type.StartMusic;
        }
    }
}
