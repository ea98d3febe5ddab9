package com.quavovik.pocketvideo.movie_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.TestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditorTimelineTest extends EditorTestCase {

    private RecyclerView clips() {
        return editor.findViewById(R.id.clips_list);
    }

    @Test
    public void timelineShowsTheClipsAndAddsATitleClip() throws Exception {
        openEditor(2);
        RecyclerView clips = clips();
        assertEquals(3, clips.getAdapter().getItemCount());

        clips.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.add_clip).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> project.getSceneCount() == 3);

        assertEquals(3000, project.getScene(2).getVideo().getDuration());
        assertEquals(4, clips.getAdapter().getItemCount());
        // the new title clip opens in the scene editor
        TestSupport.layout(editor);
        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SceneFragment);
    }

    @Test
    public void clipsAreReorderedAndOneIsDeletedOnTheTrash() throws Exception {
        openEditor(3);
        String first = project.getScene(0).mSceneID;
        String second = project.getScene(1).mSceneID;
        ClipsAdapter adapter = (ClipsAdapter) clips().getAdapter();

        // what the clip strip's drag does when a clip passes its neighbour
        adapter.moveItem(0, 1);
        assertEquals(second, project.getScene(0).mSceneID);
        assertEquals(first, project.getScene(1).mSceneID);

        // a long press picks up a clip, and dropping it on the trash box deletes it
        TestSupport.layout(editor);
        RecyclerView clips = clips();
        View cell = clips.findViewHolderForAdapterPosition(1).itemView;
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_DOWN, x, y);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        TestSupport.layout(editor);
        int[] trash = new int[2];
        int[] list = new int[2];
        View icon = editor.findViewById(R.id.trash_box);
        icon.getLocationInWindow(trash);
        clips.getLocationInWindow(list);
        float toX = trash[0] + icon.getWidth() / 2f - list[0];
        float toY = trash[1] + icon.getHeight() / 2f - list[1] + 20;
        // up off the strip first, so it passes no other clip, then across to the trash box
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, x, (y + toY) / 2);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, x, toY);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, (x + toX) / 2, toY);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_MOVE, toX, toY);
        TestSupport.touch(clips, android.view.MotionEvent.ACTION_UP, toX, toY);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2, project.getSceneCount());
        assertEquals(second, project.getScene(0).mSceneID);
        assertTrue(!first.equals(project.getScene(1).mSceneID));
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void finishRendersTheMovieAndOpensTheShareScreen() throws Exception {
        openEditor(1);
        editor.findViewById(R.id.finish).performClick();
        // the render runs through PlaybackConstants as far as the host lets it: it has no H.264
        // encoder, so the movie file stays empty
        TestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        android.content.Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.quavovik.pocketvideo.share.ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra("exported_video_path").contains("exported_videos/pocketvideo_"));
    }

    @Test
    public void theClipStripAndTheMusicStripScrollTogether() throws Exception {
        openEditor(12);
        RecyclerView clips = clips();
        View music = editor.findViewById(R.id.music_list);
        java.lang.reflect.Field offset = com.quavovik.pocketvideo.view.MusicControlView.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);

        clips.scrollBy(150, 0);
        TestSupport.idle();
        assertEquals(150f, ((Number) offset.get(music)).floatValue(), 1f);
    }
}
