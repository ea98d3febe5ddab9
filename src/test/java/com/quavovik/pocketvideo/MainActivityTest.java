/*
 * Drives the start screen's project list under Robolectric. Each test saves two projects on disk
 * with known modification times, resets the app's singletons and builds the activity, then lays
 * out the list so its rows exist. It then clicks rows, buttons and dialog buttons. Results are
 * read from the started intents, ProjectManager's current project and the folders on disk. The
 * list shows a new-project cell first and then projects newest first, so row 1 is the newer
 * project and row 2 the older.
 */
package com.quavovik.pocketvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.setting.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestCase {

    /**
     * Epoch milliseconds; only their order matters, because it puts the newer project's row above
     * the older one's.
     */
    private static final long OLDER = 1_000_000_000_000L;
    private static final long NEWER = 1_600_000_000_000L;

    private DPProject older;
    private DPProject newer;

    @Before
    public void setUp() throws Exception {
        older = savedProject(OLDER);
        newer = savedProject(NEWER);
        // No project is current at the start, so the tests that open or delete one all begin from
        // the same state.
        ProjectManager.getInstance().setCurrentProject(null);
    }

    /** A project folder with a data file last modified at the given time. */
    private static DPProject savedProject(long modified) throws Exception {
        DPProject project = ProjectManager.getInstance().createProject();
        File data = new File(project.getDir(), "moviedata.dat");
        // The file is created empty; the tests rely only on its modification time, which shows as
        // the row title.
        new FileOutputStream(data).close();
        // setLastModified returns false when the file system refuses the time, so the test fails
        // here rather than later on a wrong row order.
        assertTrue(data.setLastModified(modified));
        return project;
    }

    private MainActivity start() throws Exception {
        // The projects from setUp are already on disk, so the fresh ProjectManager created after
        // this reset still lists them.
        TestSupport.resetSingletons();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted to the main looper while starting, before any assertion
        // reads its views.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView projectList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.projects);
        // Without a measure and layout the RecyclerView has no child views and getChildAt returns
        // null; 2000 px is tall enough for the tests that read row 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void listsProjectsNewestFirstAfterTheNewProjectCell() throws Exception {
        MainActivity activity = start();
        RecyclerView list = projectList(activity);

        // The two saved projects plus the new-project cell.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.new_project), first.getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete_project).getVisibility());
        // A title is its data file's modification time as Date.toLocaleString formats it, so
        // NEWER's row comes before OLDER's.
        assertEquals(new java.util.Date(NEWER).toLocaleString(), ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals(new java.util.Date(OLDER).toLocaleString(), ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        MoPubView topAd = activity.findViewById(R.id.topAdview);
        assertEquals("Ad", topAd.getText().toString());
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void newProjectOpensTheEditor() throws Exception {
        MainActivity activity = start();
        projectList(activity).getChildAt(0).findViewById(R.id.add_project).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        DPProject current = ProjectManager.getInstance().getCurrentProject();
        assertEquals(0, current.getSceneCount());
        // The two projects from setUp plus the one this click created.
        assertEquals(3, ProjectManager.getInstance().loadProjects().size());
    }

    @Test
    public void existingProjectOpensTheEditorAfterItReloads() throws Exception {
        MainActivity activity = start();
        // Row 2 is the older project, because the rows after the new-project cell run newest
        // first.
        projectList(activity).getChildAt(2).performClick();

        // The editor starts only later, so the looper is idled until an intent is queued;
        // getNextStartedActivity would otherwise return null.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(older.projectName, ProjectManager.getInstance().getCurrentProject().projectName);
    }

    @Test
    public void deletingAProjectAsksFirst() throws Exception {
        MainActivity activity = start();
        projectList(activity).getChildAt(1).findViewById(R.id.delete_project).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining must leave the newer project's folder in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(newer.getDir().exists());

        // the project deleted is the one last opened: no folder of it stays current
        projectList(activity).getChildAt(1).performClick();
        // Opening the project first makes it current, so the confirmed delete below must also move
        // the current project directory away from it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        projectList(activity).getChildAt(1).findViewById(R.id.delete_project).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertFalse(new File(ProjectManager.getAppDataDir(), "project-" + newer.projectName).exists());
        // Once the current project is deleted, the current directory falls back to the activity's
        // cache directory.
        assertEquals(activity.getCacheDir(), ProjectManager.getCurrentProjectDir());
        // One project remains, plus the new-project cell.
        assertEquals(2, projectList(activity).getAdapter().getItemCount());
    }

    @Test
    public void everyProjectRowSwipedIntoViewHasItsDeleteButton() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty more projects, one second apart, make 23 list items once the new-project cell
            // is counted.
            savedProject(OLDER + i * 1000L);
        }
        MainActivity activity = start();
        RecyclerView list = projectList(activity);
        // swiped up a little at a time, the New cell's row is made over for projects further on
        for (int step = 0; step < 20; step++) {
            // Each 300 px scroll recycles the rows that left the top, and laying out again binds
            // the rows that come in.
            list.scrollBy(0, 300);
            list = projectList(activity);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Position 0 is the new-project cell, whose delete button is GONE as the first
                // test checks; every other position is a project and must show it.
                if (list.getChildAdapterPosition(row) > 0) {
                    assertEquals(View.VISIBLE, row.findViewById(R.id.delete_project).getVisibility());
                }
            }
        }
    }

    @Test
    public void settingsButtonOpensTheSettings() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.setting_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Null would mean the click started no activity at all.
        assertNotNull(started);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
