/*
 * Mutable holder for a media entry's name, description, author and content URI, each set through
 * its own setter.
 */
package com.quavovik.pocketvideo.model;

import android.net.Uri;

public class MediaItem {
    private String name;
    private String description;
    private String author;

    /**
     * Set only by setUri and never derived from an id, so it stays null until assigned.
     */
    private Uri uri;

    public String getName() { return name;}

    public void setUri(Uri uri) { this.uri = uri; }

    public void setName(String name) {this.name = name; }

    public String getDescription() { return description;}

    public void setDescription(String description) {this.description = description; }

    public String getAuthor() { return author;}
    public void setAuthor(String author) {this.author = author; }


    public Uri getUri() {return  uri;}
}
