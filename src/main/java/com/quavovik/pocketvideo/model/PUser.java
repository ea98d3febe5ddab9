/*
 * Registers a user subclass under the Parse "_User" class and adds two boolean fields, isPremium
 * and isVerified, both starting false; this code neither reads nor writes them through the
 * ParseObject.
 */
package com.quavovik.pocketvideo.model;

import com.parse.ParseClassName;
import com.parse.ParseUser;

@ParseClassName("_User")
public class PUser extends ParseUser {
    public static String TAG = "ParseUser";

    public boolean isPremium = false;
    public boolean isVerified = false;
}
