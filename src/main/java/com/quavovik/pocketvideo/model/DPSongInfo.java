/*
 * Describes a song for display and playback, either by URL, title and artist or by a local file
 * path, plus a remote flag. It writes its own serialized form with a version number so that older
 * data still loads.
 */
package com.quavovik.pocketvideo.model;

import com.quavovik.pocketvideo.util.StreamStrings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** 音楽プレイヤーに表示する情報など */
public class DPSongInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String url, title, artistName;
    /** ローカル音源の場合に設定される */
    public String localFilePath;
    public boolean isRemote = false;

    public DPSongInfo(String aUrl, String aTitle, String aArtistName) {
        url = aUrl;
        title = aTitle;
        artistName = aArtistName;
    }

    public DPSongInfo(String filePath) {
        localFilePath = filePath;
    }

    /**
     * Fields are read in the same order writeObject writes them; version 1 data has no remote
     * flag, so isRemote stays false.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        int version = in.readInt();
        title = StreamStrings.readNullableString(in);
        artistName = StreamStrings.readNullableString(in);
        url = StreamStrings.readNullableString(in);
        localFilePath = StreamStrings.readNullableString(in);
        if (version >= 2) {
            isRemote = in.readBoolean();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Bumping the version here needs a matching branch in readObject.
        int version = 2;
        out.writeInt(version);
        StreamStrings.writeNullableString(out, title);
        StreamStrings.writeNullableString(out, artistName);
        StreamStrings.writeNullableString(out, url);
        StreamStrings.writeNullableString(out, localFilePath);
        out.writeBoolean(isRemote);
    }

    public void setRemote(boolean remote) {
        isRemote = remote;
    }

    public boolean isRemote() {
        return isRemote;
    }
}
