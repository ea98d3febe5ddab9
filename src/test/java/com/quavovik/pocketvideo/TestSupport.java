package com.quavovik.pocketvideo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.share.UploadQueue;
import com.quavovik.pocketvideo.util.TutorialManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared test helpers: fresh singletons for each test and waiting on work of other threads. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The app's singletons outlive a Robolectric test; each test starts with new ones. */
    public static void resetSingletons() throws Exception {
        // Field names must match the classes' private statics. A renamed field fails here with
        // NoSuchFieldException.
        setStatic(ProjectManager.class, "s_instance", null);
        setStatic(UploadQueue.class, "instance", null);
        // screens of earlier tests stay subscribed to the default bus
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        // TutorialManager gets a new instance rather than null, built through its no-argument
        // constructor even when that constructor is private.
        Field tutorial = TutorialManager.class.getDeclaredField("instance");
        tutorial.setAccessible(true);
        tutorial.set(null, newInstance(TutorialManager.class));
    }

    /**
     * Parse keeps its setup in statics, which outlive the application that a Robolectric test
     * creates; each test's application initialises it again.
     */
    public static void resetParse() throws Exception {
        // ParsePlugins.reset is static, so it is invoked on null. ParseCorePlugins is reset on its
        // own singleton.
        java.lang.reflect.Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        Class<?> corePlugins = Class.forName("com.parse.ParseCorePlugins");
        java.lang.reflect.Method coreReset = corePlugins.getDeclaredMethod("reset");
        coreReset.setAccessible(true);
        java.lang.reflect.Method getInstance = corePlugins.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        coreReset.invoke(getInstance.invoke(null));
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The test device's screen in pixels (robolectric.properties). */
    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;

    /** Lays out the activity's window at the screen's size and runs what the main looper has queued. */
    public static void layout(android.app.Activity activity) {
        android.view.View screen = activity.getWindow().getDecorView();
        // EXACTLY fixes the window to the screen's size whatever its content asks for.
        screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(WIDTH, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(HEIGHT, android.view.View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, WIDTH, HEIGHT);
        // Work posted during layout runs before the caller looks at the screen.
        idle();
    }

    /**
     * A second of the display's frames: the clock moves on and the screen is laid out and drawn
     * each frame, so that its animations run to their end.
     */
    public static void frames(android.app.Activity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(WIDTH, HEIGHT, android.graphics.Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms make 960 ms, close to the second the comment gives.
        for (int frame = 0; frame < 60; frame++) {
            // The clock moves on before each layout and draw, so animations see time pass.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            layout(activity);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Sends the view one touch event of a single finger, as the window would. */
    public static void touch(android.view.View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys. The event is recycled after
        // dispatch, so a view must not keep it.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down and lifted at one place. */
    public static void tap(android.view.View view, float x, float y) {
        touch(view, android.view.MotionEvent.ACTION_DOWN, x, y);
        touch(view, android.view.MotionEvent.ACTION_UP, x, y);
    }

    /** A tap on the view's centre as the window hands it on (below). */
    public static void tapOnScreen(android.view.View view) {
        // The centre in the view's own coordinates.
        tapOnScreen(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /**
     * A finger put down and lifted at x, y in the view as the window hands it on, so a view that
     * covers it there gets the tap; the view must show.
     */
    public static void tapOnScreen(android.view.View view, float x, float y) {
        // A view that does not show could not take a tap, so this fails at once instead of sending
        // a tap somewhere else.
        if (!view.isShown()) {
            throw new AssertionError(view + " does not show");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The window position plus the offset gives the point in the root view. For example, an
        // 80x40 view at (100, 200) tapped at its centre sends (140, 220) to the root. Whatever
        // view is on top there gets the tap.
        tap(view.getRootView(), at[0] + x, at[1] + y);
        idle();
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock. A condition that already holds returns at once;
        // otherwise each round runs the looper and sleeps 10 ms, leaving time for other threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** How often 16-bit samples change sign between from and to: twice a tone's frequency a second. */
    public static int zeroCrossings(short[] samples, int from, int to) {
        int crossings = 0;
        // Each sample in (from, to) is compared with the one before it; to is exclusive. Zero
        // counts as positive. For example, one second of a 440 Hz tone gives about 880 crossings.
        for (int i = from + 1; i < to; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                crossings++;
            }
        }
        return crossings;
    }
}
