package com.quavovik.pocketvideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as a user's launch runs it: Robolectric creates the application from the
 * manifest and launches MainActivity, with the servers the app talks to up. It prints what the
 * screen shows and writes a picture of it to target/screen-main.png. Run by ./start.sh.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestCase {
    @Test
    public void launch() throws Exception {
        // The servers start before the activity is built, so their addresses are already set as
        // system properties when the app starts. Later calls do not start them again.
        StandIns.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();

        View screen = activity.getWindow().getDecorView();
        // The window is laid out at the test screen's size before anything is read, so the printed
        // views and the picture both have real sizes.
        TestSupport.layout(activity);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(screen, "  ");

        // This bitmap matches the screen's size. The screen is drawn into it only after the layout
        // above.
        Bitmap bitmap = Bitmap.createBitmap(TestSupport.WIDTH, TestSupport.HEIGHT, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    /**
     * Prints each shown view's text, or its content description when it has no text. A view that
     * is not VISIBLE is skipped along with all its children. The indent is the same at every
     * depth, so the output is a flat list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
