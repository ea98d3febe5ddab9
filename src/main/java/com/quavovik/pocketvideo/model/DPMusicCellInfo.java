/*
 * Plain holder for one entry in a music list: the factories fill an add cell with just a position,
 * or a music cell with position, count, title and artist, and a string tag can be attached and
 * compared later.
 */
package com.quavovik.pocketvideo.model;

/**
 * Information for one music cell.
 */
public class DPMusicCellInfo {

    public enum CellType {EMPTY, ADD, MUSIC};

    public DPMusicCellInfo.CellType cellType;
    public int position;
    public int count;
    public String title, artist;
    public String tag;

    /**
     * Count stays 0, and title, artist and tag stay null.
     */
    public static DPMusicCellInfo createAddCell(int position) {
        DPMusicCellInfo info = new DPMusicCellInfo();
        info.cellType = DPMusicCellInfo.CellType.ADD;
        info.position = position;
        return info;
    }

    public static DPMusicCellInfo createMusicCell(int position, int count,
                                                  String title, String artist) {
        DPMusicCellInfo info = new DPMusicCellInfo();
        info.cellType = DPMusicCellInfo.CellType.MUSIC;
        info.position = position;
        info.count = count;
        info.title = title;
        info.artist = artist;
        return info;
    }

    public void incrementCount() {
    	count++;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean matchesTag(String tag) {
        // Exact, case-sensitive comparison against the stored tag.
        return this.tag.equals(tag);
    }

}
