/*
 * Holds GIF metadata: identifiers, URLs, frame count, size, labels and display scale. It is passed
 * between Android components as a Parcelable, and the Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. The random field is not written to the parcel.
 */
package com.quavovik.pocketvideo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

public class GIF implements Parcelable {

    public String id;
    public boolean isLocal;
    public boolean isDownloaded;

    public String previewUrl;
    public String gifUrl;
    public String thumbnailUrl;
    public int frameCount;
    public String title;
    public String category;
    public String keyword;

    public float width;
    public float height;

    public float displayScale = 0.75f;

    private transient Random random = new Random();

    public GIF() {
    }

    public String getGifUrl() {
        return this.gifUrl;
    }

    public void setPreviewUrl(String url) {
        this.previewUrl = url;
    }

    public void setGifUrl(String url) {
        this.gifUrl = url;
    }

    /**
     * Booleans travel as single bytes, where any value other than 0 means true.
     */
    protected GIF(Parcel in) {
        this.id = in.readString();
        this.isLocal = in.readByte() != 0;
        this.isDownloaded = in.readByte() != 0;
        this.previewUrl = in.readString();
        this.gifUrl = in.readString();
        this.thumbnailUrl = in.readString();
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.displayScale = in.readFloat();
        this.frameCount = in.readInt();
        this.title = in.readString();
        this.category = in.readString();
        this.keyword = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeByte((byte) (this.isLocal ? 1 : 0));
        dest.writeByte((byte) (this.isDownloaded ? 1 : 0));
        dest.writeString(this.previewUrl);
        dest.writeString(this.gifUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeFloat(this.displayScale);
        dest.writeInt(this.frameCount);
        dest.writeString(this.title);
        dest.writeString(this.category);
        dest.writeString(this.keyword);
    }

    /**
     * The framework calls createFromParcel and newArray, which delegate to the two helper methods
     * above.
     */
    public static final Creator<GIF> CREATOR = new Creator<GIF>() {
        public GIF readFromParcel(Parcel in) {
            return new GIF(in);
        }

        public GIF[] newGifArray(int size) {
            return new GIF[size];
        }

        @Override
        public GIF createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public GIF[] newArray(int size) {
            return newGifArray(size);
        }
    };
}
