/*
 * Plain holder for sticker metadata, with public fields filled by callers; rawJson and the other
 * JSONObject fields carry data that has no typed field.
 */
package com.quavovik.pocketvideo.sticker;

import org.json.JSONObject;

public class StickerInfo {
    public Integer version;
    public String  type;
    public String  name;
    public String  description;
    public String category;
    public          Integer width;
    public Boolean enabled;
    public String imageUrl;
    public String thumbnailUrl;
    public String previewUrl;
    public JSONObject rawJson;
        public JSONObject  properties;
        public JSONObject  settings;
        public JSONObject extras;

    public StickerInfo(){}
}
