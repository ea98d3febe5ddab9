package com.quavovik.pocketvideo.resources;

import com.quavovik.pocketvideo.R;

/**
 * Attribute arrays for obtainStyledAttributes, in the index order that the views read them. The
 * attrs are declared in this order in res/values/attrs.xml, so their ids ascend as Android wants.
 */
public class StyleableAttrs {
    public static final int[] TutorialView = {
        R.attr.addStickers,
        R.attr.sceneIndicator,
        R.attr.timelineView,
        R.attr.addFilters,
        R.attr.type,
        R.attr.importSticker,
        R.attr.timelineButton,
        R.attr.addText,
        R.attr.reuseCompositions,
    };
}
