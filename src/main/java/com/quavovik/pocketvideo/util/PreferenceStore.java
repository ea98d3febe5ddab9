/*
 * Typed reads and writes on one private SharedPreferences file, named "pref" unless the
 * constructor is given another name. Every method resolves that file through getPreferences.
 * Writes use apply, which commits asynchronously.
 */
package com.quavovik.pocketvideo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavovik.pocketvideo.PocketVideoApplication;

public class PreferenceStore {
  private String prefsName = "pref";

  public PreferenceStore() {
  }

  public PreferenceStore(String name) {
    prefsName = name;
  }

  private SharedPreferences getPreferences(Context ctx) {
    // A null ctx falls back to PocketVideoApplication.getContext(), so callers without a Context
    // still reach the same file.
    ctx = ctx != null ? ctx : PocketVideoApplication.getContext();
    return ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  public void clearAll(Context context) {
    try {
      SharedPreferences prefs = getPreferences(context);
      SharedPreferences.Editor edit = prefs.edit();
      edit.clear();
      edit.apply();
    } catch( NullPointerException e ) {
      Logger.errorWithThrowable(this, "Null Pointer exception", e);
    }
  }

  public void saveInt(Context context, String key, int value) {
    SharedPreferences prefs = getPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putInt(key, value);
    edit.apply();
  }

  public void saveBoolean(Context context, String key, boolean value) {
    SharedPreferences prefs = getPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(key, value);
    edit.apply();
  }

  public int getInt(Context ctx, String key, int def) {
    SharedPreferences prefs = getPreferences(ctx);
    return prefs.getInt(key, def);
  }

  public boolean getBoolean(Context ctx, String key, boolean def) {
    SharedPreferences prefs = getPreferences(ctx);
    return prefs.getBoolean(key, def);
  }
}
