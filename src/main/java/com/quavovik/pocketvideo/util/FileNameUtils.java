package com.quavovik.pocketvideo.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileNameUtils {

  /** The extension of a path or URL without the dot ("" when there is none); a query is ignored. */
  public static String getExtension(String pathOrUrl) {
    if (pathOrUrl == null) {
      return "";
    }
    int query = pathOrUrl.indexOf('?');
    String path = query < 0 ? pathOrUrl : pathOrUrl.substring(0, query);
    int dot = path.lastIndexOf('.');
    return dot < path.lastIndexOf('/') + 1 ? "" : path.substring(dot + 1);
  }

  public static String removeExtension(String path) {
    int dot = path.lastIndexOf('.');
    return dot < path.lastIndexOf('/') + 1 ? path : path.substring(0, dot);
  }

  /** The file path behind a file or content Uri, or null when it can't be found. */
  public static String getPath(Context context, Uri uri) {
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return uri.getPath();
    }
    String[] projection = {MediaStore.MediaColumns.DATA};
    try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
      }
    } catch (RuntimeException e) {
      Logger.errorWithThrowable(FileNameUtils.class, "can't resolve " + uri, e);
    }
    return null;
  }
}
