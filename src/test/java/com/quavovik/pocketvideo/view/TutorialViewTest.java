package com.quavovik.pocketvideo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovik.pocketvideo.EditorTestCase;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.util.TutorialManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TutorialViewTest extends EditorTestCase {

    @Test
    public void theTimelineTutorialWalksItsStepsAndCanBeQuit() throws Exception {
        openEditor(0);
        TutorialView tutorial = editor.findViewById(R.id.tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());

        // the timeline keeps the tutorial's bubble in place on every layout pass, so from here the
        // test does not lay the screen out again
        tutorial.findViewById(R.id.continue_btn).performClick();
        assertTrue(TutorialManager.getInstance().tutorialStates.contains(TutorialManager.TutorialState.Start));
        assertEquals(editor.getString(R.string.create_title),
                ((TextView) tutorial.findViewById(R.id.description)).getText().toString());

        tutorial.findViewById(R.id.quit).performClick();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = quit.getListView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);

        assertTrue(TutorialManager.getInstance().isUnlocked());
        assertTrue(tutorial.getVisibility() != View.VISIBLE);
    }
}
