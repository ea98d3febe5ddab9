/*
 * Returns the longest prefix of text that fits within width when measured with paint, or "" if the
 * first character alone is too wide.
 */
package com.quavovik.pocketvideo.util;

import android.graphics.Paint;

public class TextFitter {

  public static String truncateToWidth( float width, Paint paint, String text ) {
    String result = "";
    String temp;
    for (int i=1; i <= text.length(); i++) {
      temp = text.substring(0, i);
      if (paint.measureText(temp) <= width)
        result = temp;
      else
        break;
    }
    return result;
  }
}
