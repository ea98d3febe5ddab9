/*
 * A horizontal LinearLayoutManager that scrolls to an absolute pixel offset, treating every item
 * as equally wide (the dp size converted to pixels at construction).
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class AbsoluteScrollableLayoutManager extends LinearLayoutManager {

    private float pixelsPerItem;

    public AbsoluteScrollableLayoutManager(Context context, int itemSizeDp) {
        super(context);
        this.setOrientation(HORIZONTAL);

        float density = context.getResources().getDisplayMetrics().density;
        pixelsPerItem = itemSizeDp * density;
    }

    public void scrollToOffset(int offset) {
        float pxOffset = offset < 0 ? 0 : offset;

        int startPosition = (int) (pxOffset / pixelsPerItem);
        // The leftover pixels inside the start item. Example: 100dp at density 2 is 200px per
        // item, so offset 450 gives position 2 and 50px, passed negated to shift that item left.
        int off = (int) (pxOffset - startPosition * pixelsPerItem);
        this.scrollToPositionWithOffset(startPosition, -off);
    }
}
