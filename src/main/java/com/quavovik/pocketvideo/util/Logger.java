/*
 * Static wrappers around android.util.Log that take the tag from the first argument: a String is
 * the tag itself, and anything else is named by getTagName.
 */
package com.quavovik.pocketvideo.util;

import android.util.Log;

public class Logger {

  /**
   * A Class object is named by its own simple name. For an anonymous class getSimpleName is empty,
   * so the name falls back to the binary name after the last dot, e.g. a.b.Foo$1 becomes Foo$1.
   */
  private static String getTagName( Object o ) {
    if (o == null) {
      return "null";
    } else if (Class.class.equals(o.getClass())) {
      return ((Class<?>)o).getSimpleName();
    } else {
      String name = o.getClass().getSimpleName();
      if (name == null || name.length() <= 0) {
        name = o.getClass().getName();
        int end = name.lastIndexOf(".");
        if (end != -1) name = name.substring(end + 1);
      }
      return name;
    }
  }

  public static void debug( Object s, String msg ) {
    String tag = s instanceof String ? (String) s : getTagName(s);
    Log.d(tag, msg);
  }

  public static void errorWithThrowable( Object s, String msg, Throwable tr ) {
    String tag = s instanceof String ? (String) s : getTagName(s);
    Log.e(tag, msg, tr);
  }

  public static void error( Object s, String msg ) {
    String tag = s instanceof String ? (String) s : getTagName(s);
    Log.e(tag, msg);
  }

  public static void info( Object s, String msg ) {
    String tag = s instanceof String ? (String) s : getTagName(s);
    Log.i(tag, msg);
  }
}
