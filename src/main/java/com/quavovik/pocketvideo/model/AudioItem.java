/*
 * Plain holder for one audio entry's title, artist and media-store id, where setting the id also
 * derives the entry's content URI.
 */
package com.quavovik.pocketvideo.model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

public class AudioItem {
    private String title;
    private String artist;
    private long id;
    private Uri uri;

    public String getTitle() { return title;}
    /**
     * getUri stays null until this runs; id 42, for example, yields the external audio content URI
     * with /42 appended.
     */
    public void setId(long id) {
        this.id = id;
        uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.id);
    }
    public void setTitle(String title) {this.title = title; }
    public String getArtist() { return artist;}
    public void setArtist(String artist) {this.artist = artist; }
    public Uri getUri() {return  uri;}

}
