package com.quavovik.pocketvideo.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.soloader.SoLoader;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The host's part of an install: a device gives the app a native library folder, Robolectric
 * leaves ApplicationInfo.nativeLibraryDir null. This gives it an empty one before SoLoader reads it.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        // Only a missing folder is filled in; a path already set is kept.
        if (info.nativeLibraryDir == null) {
            File dir = new File(context.getFilesDir(), "lib");
            dir.mkdirs();
            info.nativeLibraryDir = dir.getPath();
        }
        // @Direct reaches the real SoLoader.init; calling SoLoader.init here would come back into
        // this shadow.
        reflector(SoLoaderReflector.class).init(context, flags);
    }

    @ForType(SoLoader.class)
    interface SoLoaderReflector {
        @Static
        @Direct
        void init(Context context, int flags);
    }
}
