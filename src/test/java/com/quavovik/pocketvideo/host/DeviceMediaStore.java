package com.quavovik.pocketvideo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part of a device's media store: the files a test puts in it, each answered with its
 * path in the _data column, as the media provider does for content://media Uris, and the songs
 * listed with their titles and artists.
 */
public class DeviceMediaStore extends ContentProvider {
    /**
     * Static, so shared by every provider instance. Insertion order is kept, so songs are listed
     * in the order they were added.
     */
    private static final Map<Uri, String> FILES = new LinkedHashMap<>();
    private static final Map<Uri, String[]> SONGS = new LinkedHashMap<>();

    /** Adds a file; the Uri that the gallery would hand back for it. */
    public static Uri add(String path) {
        // Ids count up from 1 by the number of files, songs included. Songs live under their own
        // collection Uri, so the two do not clash.
        Uri uri = Uri.parse("content://media/external/video/media/" + (FILES.size() + 1));
        FILES.put(uri, path);
        return uri;
    }

    /** Adds a song to the music library. */
    public static Uri addSong(String path, String title, String artist) {
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(SONGS.size() + 1));
        FILES.put(uri, path);
        // Values in the order of the song columns in query: _ID, TITLE, ARTIST, DATA.
        SONGS.put(uri, new String[] {uri.getLastPathSegment(), title, artist, path});
        return uri;
    }

    /** Each test's device starts with an empty media store. */
    @Override
    public boolean onCreate() {
        // The static maps are emptied, so no file from an earlier test remains.
        FILES.clear();
        SONGS.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only the whole audio collection lists songs. The projection, selection, arguments and
        // order are not used.
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            MatrixCursor songs = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.MediaColumns.DATA});
            for (String[] song : SONGS.values()) {
                songs.addRow(song);
            }
            return songs;
        }
        // Any other Uri gives one row holding its path, or no rows if it was never added.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        if (FILES.containsKey(uri)) {
            cursor.addRow(new Object[] {FILES.get(uri)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri is typed video/mp4, songs included.
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
