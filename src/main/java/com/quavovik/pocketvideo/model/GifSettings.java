/*
 * Holds the display options for a GIF overlay: source location, scale, position, tracking,
 * looping, fullscreen and blend mode. Three constructors fill them from a GIF model, from a
 * key-value map or from a bare path. resolveUrl then reports the file extension of whichever
 * location is set.
 */
package com.quavovik.pocketvideo.model;

import com.quavovik.pocketvideo.util.FileNameUtils;

import java.util.HashMap;

public class GifSettings {
    public String url = null;
    public String fallbackUrl;
    public float scale = 0.75f;
    public float x = 0;
    public float y = 0;
    public boolean tracking = false;
    public boolean looping = true;
    public boolean fullscreen = false;
    public BlendMode blendMode = BlendMode.BLEND_NORMAL;

    /**
     * A non-positive displayScale falls back to 0.75 before the halving, so 0 ends as 0.375 and
     * 1.2 ends as 0.6.
     */
    public GifSettings(GIF gif) {
        url = gif.previewUrl;
        scale = gif.displayScale;
        if(scale <= 0) {
            scale = 0.75f;
        }
        scale *= 0.5f;
        x = gif.width;
        y = gif.height;
        tracking = gif.isDownloaded;
        looping = true;
        fullscreen = gif.isLocal;
        blendMode = BlendMode.BLEND_NORMAL;
    }

    @SuppressWarnings("unchecked")
    public GifSettings(HashMap<String, Object> gifDict) {
        if(gifDict.get("url") != null) {
            url = (String)gifDict.get("url");
        }
        if(gifDict.get("scale") != null) {
            scale = (Float)gifDict.get("scale");
        }
        // Unlike the GIF constructor, this one does not halve the scale; a missing or non-positive
        // scale becomes 0.75.
        if(scale <= 0) {
            scale = 0.75f;
        }
        if(gifDict.get("x") != null) {
            x = (Float)gifDict.get("x");
        }
        if(gifDict.get("y") != null) {
            y = (Float)gifDict.get("y");
        }
        // notrack and noloop are stored inverted, so notrack true gives tracking false.
        if(gifDict.get("notrack") != null) {
            tracking = !(Boolean)gifDict.get("notrack");
        }
        if(gifDict.get("noloop") != null) {
            looping = !(Boolean)gifDict.get("noloop");
        }
        if(gifDict.get("fullscreen") != null) {
            fullscreen = (Boolean)gifDict.get("fullscreen");
        }
        if(gifDict.get("blendMode") != null) {
            blendMode = BlendMode.fromIntValue((Integer)gifDict.get("blendMode"));
        }
    }

    /**
     * Keeps the path only as fallbackUrl and leaves url null, so resolveUrl falls through to the
     * path.
     */
    public GifSettings(String path) {
        fallbackUrl = path;
        url = null;
        scale = 0.75f;
        x = 0;
        y = 0;
        tracking = false;
        looping = true;
        fullscreen = false;
        blendMode = BlendMode.BLEND_NORMAL;
    }

    /**
     * Returns an extension, not a URL: url when it is non-empty, otherwise fallbackUrl, is passed
     * to getExtension.
     */
    public String resolveUrl() {
        String nonEmptyUrl = null;
        if(url != null && url.length() > 0) {
            nonEmptyUrl = url;
        } else {
            nonEmptyUrl = fallbackUrl;
        }
        return FileNameUtils.getExtension(nonEmptyUrl);
    }
}
