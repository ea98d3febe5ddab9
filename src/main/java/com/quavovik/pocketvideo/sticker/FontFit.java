/*
 * Holds a font-fit result: the chosen text size and the measured text width and height.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.PointF;

public class FontFit {
  public int    fontSize;
  public PointF bounds;
}
