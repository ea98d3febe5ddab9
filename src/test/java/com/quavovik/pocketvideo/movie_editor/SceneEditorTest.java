/*
 * Exercises the scene editor from the movie editor: filters, text templates and their fonts,
 * dragging and pinching stickers, sticker timing, voice-over, GIF and device-image stickers, clip
 * volume, and preview playback with sound. Tests open the editor and scene 0 through
 * EditorTestCase helpers. They drive the views with clicks, taps and hand-built touch events, then
 * read the outcome back from the project's scene model. Where the outcome is not immediate, they
 * poll with TestSupport.waitFor. addPresetText, addTemplate, chooseFilter and tapPreviewCentre are
 * shared steps, and pinch builds its two-finger events through fingers; private fields and methods
 * are read by reflection.
 */
package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.TestSupport;
import com.quavovik.pocketvideo.host.DeviceCodecs;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.view.CueAdjustmentView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

public class SceneEditorTest extends EditorTestCase {

    /**
     * Returns the item view of the holder at a position. If that position has no laid-out holder,
     * holder is null and reading itemView throws a NullPointerException, so callers lay out or tap
     * first.
     */
    private static View cell(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    @Test
    public void filterListShowsEveryFilterAndChoosingOneSetsTheScenesFilter() throws Exception {
        openEditor(1);
        SceneFragment scene = openScene(0);
        View root = scene.getView();
        root.findViewById(R.id.add_filter).performClick();
        TestSupport.layout(editor);

        RecyclerView filters = root.findViewById(R.id.filters);
        // Four filters are expected, with Tone Curve at index 1. Clicking index 2 must store 2 as
        // the scene's filter, so list position and filter number match.
        assertEquals(4, filters.getAdapter().getItemCount());
        assertEquals("Tone Curve", ((TextView) cell(filters, 1).findViewById(R.id.name)).getText().toString());
        cell(filters, 2).performClick();

        DPMovieScene movieScene = project.getScene(0);
        assertEquals(2, movieScene.getFilter());
    }

    @Test
    @Config(shadows = {DeviceCodecs.Extractor.class, DeviceCodecs.Codec.class})
    public void thePreviewPlaysTheClipWithItsSoundAndMovesTheCue() throws Exception {
        prepareProject(1);
        // DeviceCodecs is given the project's video size and the scene's playback path before the
        // editor starts and opens the scene.
        DeviceCodecs.install(project.getVideoWidth(), project.getVideoHeight());
        DeviceCodecs.addClip(project.getScene(0).getVideo().getPlaybackPath());
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AtomicLong written = new AtomicLong();
        // Every AudioTrack write passes through this listener. written counts all the bytes, while
        // played keeps only the start of the stream for the tone check.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            written.addAndGet(data.length);
            // The listener runs on the audio writer's thread and the test reads played later, so
            // both go through the buffer's own lock.
            synchronized (played) {
                // the first second is kept; on the host the writes don't wait for the speaker
                if (played.size() < 2 * 44100) {
                    played.write(data, 0, data.length);
                }
            }
        });
        startEditor();
        SceneFragment scene = openScene(0);

        CueAdjustmentView cue = scene.getView().findViewById(R.id.bar);
        // Waits for the cue to pass 0.3 and for at least 2 * 44100 bytes, that is 44100
        // sixteen-bit samples, the span zeroCrossings reads below.
        TestSupport.waitFor(() -> playingPosition(cue) > 0.3f && written.get() >= 2 * 44100);
        // the clip's sound reaches the speaker: its 440 Hz tone crosses zero 880 times a second
        ShortBuffer sound;
        synchronized (played) {
            // The bytes are read back as little-endian 16-bit samples, two bytes per short.
            sound = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        }
        short[] samples = new short[sound.remaining()];
        sound.get(samples);
        int crossings = TestSupport.zeroCrossings(samples, 0, 44100);
        // The tolerance of 4 crossings allows for where in the wave the stored second happens to
        // begin.
        assertEquals(880, crossings, 4);

        // the play button pauses both
        cue.findViewById(R.id.playback_btn).performClick();
        // The sleep gives the player time to stop. The cue position and the byte count are then
        // sampled twice, 300 ms apart, and both must stay unchanged.
        Thread.sleep(200);
        TestSupport.idle();
        float pausedAt = playingPosition(cue);
        long writtenBytes = written.get();
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(pausedAt, playingPosition(cue), 0f);
        assertEquals(writtenBytes, written.get());
    }

    /**
     * Reads CueAdjustmentView's private float playingPosition by reflection. A missing or
     * unreadable field becomes an AssertionError, so the test fails instead of the helper throwing
     * a checked exception.
     */
    private static float playingPosition(CueAdjustmentView cue) {
        try {
            Field position = CueAdjustmentView.class.getDeclaredField("playingPosition");
            position.setAccessible(true);
            return position.getFloat(cue);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap in the middle of the preview, where new stickers are placed. */
    private static void tapPreviewCentre(SceneFragment scene) {
        View preview = scene.getView().findViewById(R.id.preview);
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        TestSupport.tap(preview, x, y);
        // Idling lets the tap's handlers run before the caller reads the result.
        TestSupport.idle();
    }

    /** Adds the first template of the first text category to the scene, as a user does from the Text button. */
    private SceneFragment addPresetText() throws Exception {
        openEditor(1);
        SceneFragment scene = openScene(0);
        addTemplate(scene.getView());
        return scene;
    }

    /**
     * Walks the text picker. The category list must have two entries with Greetings first, the
     * pager must show page 0, and that page's gifsList must hold two templates; tapping the first
     * one adds a sticker. It is called several times on one scene, so each call also checks that
     * the lists come back in the same state.
     */
    private void addTemplate(View root) {
        tap(root.findViewById(R.id.add_text));
        RecyclerView categories = root.findViewById(R.id.textCategoriesList);
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals("Greetings", ((TextView) cell(categories, 0).findViewById(R.id.title)).getText().toString());
        tap(cell(categories, 0));

        android.support.v4.view.ViewPager pager = root.findViewById(R.id.textWidgetsPager);
        assertEquals(0, pager.getCurrentItem());
        RecyclerView templates = pager.getChildAt(0).findViewById(R.id.gifsList);
        assertEquals(2, templates.getAdapter().getItemCount());
        tap(cell(templates, 0));
    }

    /** Opens the filter list, taps a filter, sees it on the scene and closes the list with Done. */
    private void chooseFilter(View root, int filter) {
        tap(root.findViewById(R.id.add_filter));
        tap(cell(root.findViewById(R.id.filters), filter));
        // The filter is stored as soon as its cell is tapped, before Done closes the list.
        assertEquals(filter, project.getScene(0).getFilter());
        tap(root.findViewById(R.id.done));
    }

    @Test
    public void templatesAreAddedAfterTheFilterAndFontListsAndOnASecondOpening() throws Exception {
        SceneFragment scene = addPresetText();
        View root = scene.getView();
        chooseFilter(root, 2);
        addTemplate(root);
        // Each addTemplate adds one sticker, so the count climbs to 2, 3 and 4 after the filter
        // list, after the scene is reopened and after the font list.
        assertEquals(2, project.getScene(0).getDecoration().getStickerCount());
        tap(root.findViewById(R.id.ok_btn));
        // ok_btn closes the scene. The loop lays out and polls until the container no longer holds
        // a SceneFragment, so openScene below gets a new one.
        TestSupport.waitFor(() -> {
            TestSupport.layout(editor);
            return !(editor.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SceneFragment);
        });

        scene = openScene(0);
        root = scene.getView();
        addTemplate(root);
        assertEquals(3, project.getScene(0).getDecoration().getStickerCount());
        // the new text, chosen by a tap, gets a font from the font list
        tapPreviewCentre(scene);
        tap(root.findViewById(R.id.font_button_text));
        tap(cell(root.findViewById(R.id.textfonts), 1));
        // Index 2 is the third sticker, the one added by the addTemplate call just above.
        com.quavovik.pocketvideo.model.DPTextInfo text = project.getScene(0).getDecoration().getPostedStickers().get(2).getTextInfo();
        // Tapping cell 1 of the font list sets fontType 1, so list position and font number match.
        assertEquals(1, text.fontType);
        tap(root.findViewById(R.id.done));
        chooseFilter(root, 1);
        addTemplate(root);
        assertEquals(4, project.getScene(0).getDecoration().getStickerCount());
    }

    @Test
    public void textFromAPresetTemplateIsAddedToTheScene() throws Exception {
        addPresetText();
        DPMovieScene movieScene = project.getScene(0);
        assertEquals(1, movieScene.getDecoration().getStickerCount());
        com.quavovik.pocketvideo.model.DPTextInfo text = movieScene.getDecoration().getPostedStickers().get(0).getTextInfo();
        assertEquals("Hello!", text.text);
        // The font is stored as the index indexOfFontName returns for the template's font name.
        assertEquals(com.quavovik.pocketvideo.model.DPTextInfo.indexOfFontName("bebas"), text.fontType);
    }

    @Test
    public void aTextStickerIsEditedAndMoved() throws Exception {
        SceneFragment scene = addPresetText();
        DPMovieScene movieScene = project.getScene(0);
        com.quavovik.pocketvideo.sticker.DPPostedSticker sticker = movieScene.getDecoration().getPostedStickers().get(0);

        // a tap chooses the text, a second tap opens it for editing
        tapPreviewCentre(scene);
        tapPreviewCentre(scene);
        android.widget.EditText input = scene.getView().findViewById(R.id.input_text);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Hi there");
        // ok_edit writes the input's text into the sticker's text info.
        scene.getView().findViewById(R.id.ok_edit).performClick();
        assertEquals("Hi there", sticker.getTextInfo().text);

        // dragging it moves it to the right
        float before = sticker.getBounds().centerX();
        View preview = scene.getView().findViewById(R.id.preview);
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        // The drag starts at the centre, where the sticker sits, and goes 120 pixels right in two
        // moves. Only the direction is asserted, not the distance.
        TestSupport.touch(preview, android.view.MotionEvent.ACTION_DOWN, x, y);
        TestSupport.touch(preview, android.view.MotionEvent.ACTION_MOVE, x + 60, y);
        TestSupport.touch(preview, android.view.MotionEvent.ACTION_MOVE, x + 120, y);
        TestSupport.touch(preview, android.view.MotionEvent.ACTION_UP, x + 120, y);
        TestSupport.idle();
        assertTrue(sticker.getBounds().centerX() + " after " + before, sticker.getBounds().centerX() > before);

        // spreading two fingers makes the chosen sticker larger
        float width = sticker.getBounds().width();
        // The pinch is centred where the drag left the sticker, x + 120, and spreads from 0.2 to
        // 0.4 of the preview's width.
        pinch(preview, x + 120, y, 0.2f, 0.25f, 0.3f, 0.35f, 0.4f);
        assertTrue(sticker.getBounds().width() + " after " + width, sticker.getBounds().width() > width);
    }

    @Test
    public void okSavesTheEditedTitleAndClosesTheScene() throws Exception {
        SceneFragment scene = addPresetText();
        View ok = scene.getView().findViewById(R.id.ok_btn);

        tapPreviewCentre(scene);
        tapPreviewCentre(scene);
        ((android.widget.EditText) scene.getView().findViewById(R.id.input_text)).setText("My trip");
        scene.getView().findViewById(R.id.ok_edit).performClick();
        ok.performClick();
        // The scene does not close at once. The loop idles until the container holds a different
        // fragment, and only then is the saved text read.
        TestSupport.waitFor(() -> {
            TestSupport.idle();
            return !(editor.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SceneFragment);
        });
        assertEquals("My trip", project.getScene(0).getDecoration().getPostedStickers().get(0).getTextInfo().text);
    }

    /** Two fingers go down at x - spread and x + spread, then move apart through each spread (fractions of the preview's width). */
    private static void pinch(View preview, float x, float y, float... spreads) {
        // Every event shares this down time. fingers stamps each one at an offset from it, from 10
        // ms up to 200 ms.
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
        }
        // Pointer index 1 is packed into the action, so POINTER_DOWN and POINTER_UP apply to the
        // second finger while the first stays down.
        int pointerUp = android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerDown = android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Example: a spread of 0.2 on a 500-pixel-wide preview puts the first finger at x - 100
        // and, through fingers, the second at x + 100.
        float spread = spreads[0] * preview.getWidth();
        TestSupport.touch(preview, android.view.MotionEvent.ACTION_DOWN, x - spread, y);
        preview.dispatchTouchEvent(fingers(now, now + 10, pointerDown, ids, x, y, spread));
        // Each later spread becomes a MOVE at 10 + 20 * i ms. With five spreads the last move is
        // at 90 ms, with seven at 130 ms, both before POINTER_UP at 200 ms.
        for (int i = 1; i < spreads.length; i++)
            preview.dispatchTouchEvent(fingers(now, now + 10 + 20 * i, android.view.MotionEvent.ACTION_MOVE, ids, x, y, spreads[i] * preview.getWidth()));
        spread = spreads[spreads.length - 1] * preview.getWidth();
        preview.dispatchTouchEvent(fingers(now, now + 200, pointerUp, ids, x, y, spread));
        // The first finger lifts where the last spread left it, at x minus that spread.
        TestSupport.touch(preview, android.view.MotionEvent.ACTION_UP, x - spread, y);
        TestSupport.idle();
    }

    /**
     * Builds a two-pointer MotionEvent from a touchscreen source. Pointer 0 is at x - spread and
     * pointer 1 at x + spread, both on the same y, with pressure and size 1.
     */
    private static android.view.MotionEvent fingers(long down, long time, int action, android.view.MotionEvent.PointerProperties[] ids, float x, float y, float spread) {
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x - spread : x + spread;
            at[i].y = y;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        return android.view.MotionEvent.obtain(down, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aStickersMotionAndTimeRangeShowOverTime() throws Exception {
        SceneFragment scene = addPresetText();
        DPMovieScene movieScene = project.getScene(0);
        com.quavovik.pocketvideo.sticker.DPDecoration decoration = movieScene.getDecoration();

        // the text is chosen by a tap on it in the preview, then its second animation, which fades
        // it in over half a second (motions/motion2.txt)
        tapPreviewCentre(scene);
        scene.getView().findViewById(R.id.animation02).performClick();
        com.quavovik.pocketvideo.sticker.DPPostedSticker sticker = decoration.getPostedStickers().get(0);
        assertEquals(2, sticker.getTextInfo().motionType);
        // updateTime takes the current time and the clip length, here 2000 ms. With a half-second
        // fade-in the ratio is 0 at 0 ms and 0.5 at 250 ms.
        decoration.updateTime(0, 2000);
        assertEquals(0f, decoration.getStickerRatio(0, false), 0.01f);
        decoration.updateTime(250, 2000);
        assertEquals(0.5f, decoration.getStickerRatio(0, false), 0.01f);

        // with the cue lines open, dragging the start of the sticker's line to the right hides it
        // early in the clip
        View bar = scene.getView().findViewById(R.id.bar);
        bar.findViewById(R.id.cuepoint_btn).performClick();
        TestSupport.layout(editor);
        // The body of the first cue line is dragged from its left edge to its right edge.
        // Afterwards the start of the sticker's relative time range must be past 0.3 of the clip.
        View cueLine = ((android.view.ViewGroup) bar.findViewById(R.id.cuePointsList)).getChildAt(0).findViewById(R.id.body);
        float y = cueLine.getHeight() / 2f;
        TestSupport.touch(cueLine, android.view.MotionEvent.ACTION_DOWN, 0, y);
        TestSupport.touch(cueLine, android.view.MotionEvent.ACTION_MOVE, cueLine.getWidth() - 1, y);
        TestSupport.touch(cueLine, android.view.MotionEvent.ACTION_UP, cueLine.getWidth() - 1, y);
        assertTrue(String.valueOf(sticker.mRelativeTimeRange.start), sticker.mRelativeTimeRange.start > 0.3f);
        // At 250 ms the sticker is now before its range and hidden (ratio 0). At 1900 ms it is
        // inside the range and fully shown (ratio 1).
        decoration.updateTime(250, 2000);
        assertEquals(0f, decoration.getStickerRatio(0, false), 0.01f);
        decoration.updateTime(1900, 2000);
        assertEquals(1f, decoration.getStickerRatio(0, false), 0.01f);

        // pinching the cue line zooms the clip's trim line with it
        pinch(cueLine, cueLine.getWidth() / 2f, y, 0.2f, 0.25f, 0.3f, 0.35f, 0.4f, 0.45f, 0.49f);
        // zoom is a field of the trim selector, read by reflection. A value above 1 shows that the
        // pinch on the cue line zoomed the trim line too.
        float trimZoom = org.robolectric.util.ReflectionHelpers.getField(bar.findViewById(R.id.areaSelector), "zoom");
        assertTrue(String.valueOf(trimZoom), trimZoom > 1);
    }

    @Test
    public void voiceOverIsRecordedStoppedAndDeleted() throws Exception {
        openEditor(1);
        SceneFragment scene = openScene(0);
        View root = scene.getView();
        root.findViewById(R.id.voice_over).performClick();
        View voiceOver = root.findViewById(R.id.voiceOver);
        giveSurface(scene);
        voiceOver.findViewById(R.id.record).performClick();
        // Advancing the main looper by five seconds lets the recording run before it is inspected.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));

        // the microphone's recording, where the recorder was told to write it
        java.lang.reflect.Field recorderField = SceneFragment.class.getDeclaredField("recorder");
        recorderField.setAccessible(true);
        android.media.MediaRecorder recorder = (android.media.MediaRecorder) recorderField.get(scene);
        // The recorder must still be recording before stop is pressed.
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING,
                org.robolectric.Shadows.shadowOf(recorder).getState());
        java.io.File[] recorded = {new java.io.File(org.robolectric.Shadows.shadowOf(recorder).getOutputPath())};
        // The test voice file is copied to the recorder's output path, so that file holds the
        // audio whose length and path stop records.
        com.quavovik.pocketvideo.TestMedia.copyTo(com.quavovik.pocketvideo.TestMedia.VOICE, recorded[0]);
        voiceOver.findViewById(R.id.stop).performClick();
        TestSupport.idle();

        DPMovieScene movieScene = project.getScene(0);
        // The voice-over takes its duration from the copied file, and its path is the recorder's
        // output path.
        assertEquals(com.quavovik.pocketvideo.TestMedia.VOICE_MS, movieScene.mVoiceOver.getDuration());
        assertEquals(recorded[0].getPath(), movieScene.mVoiceOver.getPath());

        voiceOver = scene.getView().findViewById(R.id.voiceOver);
        voiceOver.findViewById(R.id.delete).performClick();
        // Delete must both clear the scene's voice-over and remove the recorded file.
        assertEquals(null, movieScene.mVoiceOver);
        assertTrue(!recorded[0].exists());
    }

    @Test
    public void aGifPickedFromGiphyIsDownloadedDecodedAndPlaced() throws Exception {
        com.quavovik.pocketvideo.StandIns.start();
        openEditor(1);
        SceneFragment scene = openScene(0);
        // the picker shows the trending GIFs; closed, then opened again, it searches
        for (int opening = 0; opening < 2; opening++) {
            tap(scene.getView().findViewById(R.id.add_sticker));
            // The GIF picker is the fragment placed in scene_edit.
            View picker = editor.getSupportFragmentManager().findFragmentById(R.id.scene_edit).getView();
            RecyclerView gifs = picker.findViewById(R.id.gifsList);
            // On both openings the list must first fill with 25 GIFs before the test goes on.
            TestSupport.waitFor(() -> {
                TestSupport.layout(editor);
                return gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 25;
            });
            if (opening == 0) {
                // the stickers tab loads its trending list once, however often it is chosen
                android.view.ViewGroup tabStrip = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(R.id.tabs)).getChildAt(0);
                RecyclerView stickers = null;
                // The stickers page is found among the picker's child fragments. Its gifsList is
                // kept so its count can be checked across tab changes.
                for (android.support.v4.app.Fragment page : editor.getSupportFragmentManager().findFragmentById(R.id.scene_edit).getChildFragmentManager().getFragments()) {
                    if (page instanceof com.quavovik.pocketvideo.sticker.StickersFragment) {
                        stickers = page.getView().findViewById(R.id.gifsList);
                    }
                }
                RecyclerView stickerList = stickers;
                // Tabs 1, 0, 1 switch to stickers, back, and to stickers again. After a 500 ms
                // pause the list must still hold exactly 25 items.
                for (int tab : new int[] {1, 0, 1}) {
                    tap(tabStrip.getChildAt(tab));
                    TestSupport.waitFor(() -> stickerList.getAdapter().getItemCount() == 25);
                }
                Thread.sleep(500);
                TestSupport.idle();
                assertEquals(25, stickers.getAdapter().getItemCount());
                tap(picker.findViewById(R.id.cancel));
                // The first opening ends with cancel, and continue skips the search, which happens
                // only on the second opening.
                continue;
            }
            ((android.widget.EditText) picker.findViewById(R.id.search)).setText("cat\n");
            TestSupport.waitFor(() -> {
                TestSupport.layout(editor);
                return gifs.getAdapter().getItemCount() == 8;
            });
            tap(cell(gifs, 3));
        }

        DPMovieScene movieScene = project.getScene(0);
        // The GIF is not placed at once, so the sticker count is polled.
        TestSupport.waitFor(() -> movieScene.getDecoration().getStickerCount() == 1);
        com.quavovik.pocketvideo.sticker.DPSticker sticker = movieScene.getDecoration().getPostedStickers().get(0).mSticker;
        // The decoded GIF must have one frame, a square aspect ratio and a data file ending in
        // .gif.
        assertEquals(1, sticker.getFrameCount());
        assertEquals(1f, sticker.getAspectRatio(), 0.001f);
        assertTrue(sticker.getDataFile().getName().endsWith(".gif"));

        // chosen by a tap, the GIF's animation gets faster, then it goes in the trash
        tapPreviewCentre(scene);
        com.quavovik.pocketvideo.sticker.DPPostedSticker posted = movieScene.getDecoration().getPostedStickers().get(0);
        com.quavovik.pocketvideo.sticker.DPPostedSticker.AnimSpeed[] speeds = {
            com.quavovik.pocketvideo.sticker.DPPostedSticker.AnimSpeed.speed_slow,
            com.quavovik.pocketvideo.sticker.DPPostedSticker.AnimSpeed.speed_normal,
            com.quavovik.pocketvideo.sticker.DPPostedSticker.AnimSpeed.speed_fast};
        // The speed button steps through slow, normal and fast and wraps around, so (before + 1) %
        // 3 turns fast back into slow.
        int before = java.util.Arrays.asList(speeds).indexOf(posted.getSpeed());
        scene.getView().findViewById(R.id.speed_button).performClick();
        assertEquals(speeds[(before + 1) % 3], posted.getSpeed());
        scene.getView().findViewById(R.id.trash_button).performClick();
        assertEquals(0, movieScene.getDecoration().getStickerCount());
    }

    @Test
    public void theVolumeBarSetsTheClipsVolume() throws Exception {
        openEditor(1);
        SceneFragment scene = openScene(0);
        scene.getView().findViewById(R.id.volume_btn).performClick();
        assertEquals(View.VISIBLE, scene.getView().findViewById(R.id.volume_bar).getVisibility());
        ((android.widget.SeekBar) scene.getView().findViewById(R.id.volume)).setProgress(40);
        // Progress 40 becomes mAudioVolume 0.4, the progress divided by 100.
        assertEquals(0.4f, project.getScene(0).getVideo().mAudioVolume, 0.001f);
    }

    @Test
    public void aStickerImageIsImportedFromTheDevice() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(com.quavovik.pocketvideo.host.DeviceMediaStore.class, "media");
        openEditor(1);
        SceneFragment scene = openScene(0);
        // An animated WebP is copied into the app's external Pictures folder. DeviceMediaStore.add
        // then turns its path into the Uri the scene receives.
        java.io.File image = com.quavovik.pocketvideo.TestMedia.copy(com.quavovik.pocketvideo.TestMedia.ANIMATED_WEBP,
                new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Pictures"));

        scene.getView().findViewById(R.id.import_sticker).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.getAction());
        // the picker's answer, as the system hands it to the scene editor (request 100)
        scene.onActivityResult(100, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(com.quavovik.pocketvideo.host.DeviceMediaStore.add(image.getPath())));

        DPMovieScene movieScene = project.getScene(0);
        TestSupport.waitFor(() -> movieScene.getDecoration().getStickerCount() == 1);
        // All three frames of the animated WebP must end up in the sticker.
        assertEquals(3, movieScene.getDecoration().getPostedStickers().get(0).mSticker.getFrameCount());
    }
}
