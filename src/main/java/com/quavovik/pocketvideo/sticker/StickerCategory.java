package com.quavovik.pocketvideo.sticker;

/**
 * One text-sticker category of assets/textcategory.json; number picks the entries of
 * textsticker.json whose width equals it.
 */
public class StickerCategory {
    public String id;
    public String name;
    public String nameJa;
    public String nameEs;
    public String nameTh;
    public String nameZh;
    public String iconPath;
    public String folderPath;
    public Integer number;
}
