/*
 * Shows the project list and handles opening, creating and deleting projects through
 * ProjectManager, then starts EditorActivity. Opening reloads the chosen project on a background
 * thread behind a loading dialog. Creating reloads it on the calling thread and starts the editor
 * at once. onCreate must build the layout managers before onCreateView attaches one. onResume
 * refreshes the adapter each time the fragment returns, after deleting a current project whose
 * scene count is zero.
 */
package com.quavovik.pocketvideo.projects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavovik.pocketvideo.EditorActivity;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.util.LoadingDialogs;
import com.quavovik.pocketvideo.util.TutorialManager;

/**
 * Fragment for showing project list.
 */
public class ProjectsFragment extends Fragment {

    /**
     * Set in onCreate and used by the list listener's anonymous class to call back into this
     * fragment.
     */
    private ProjectsFragment self;
    private RecyclerView projectsView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Used in place of the vertical manager whenever the orientation is not portrait. Both
     * managers are built once and swapped, never recreated.
     */
    private LinearLayoutManager horizontalLayoutManager;
    private ProjectListAdapter adapter;
    private Dialog progressDialog;

    /**
     * Nulls the reference after dismissing, so repeat calls are harmless.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void openEditor() {
        dismissProgress();
        Intent intent = new Intent(getActivity(), EditorActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * onPreExecute shows the dialog on the UI thread, and doInBackground reloads the first project
     * argument on a worker thread. onPostExecute then opens the editor, which also dismisses the
     * dialog.
     */
    private class OpenProjectTask extends AsyncTask<DPProject, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground(DPProject... args) {
            return saveProject(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSaveComplete(result);
        }

        protected Void saveProject(DPProject... args) {
            // Only args[0] is used; running the task with no project would throw
            // ArrayIndexOutOfBoundsException.
            DPProject project = args[0];
            project.reload();
            return null;
        }

        protected void onSaveComplete(Void result) {
            openEditor();
        }
    }

    private void showProgress() {
        // Any earlier dialog is closed first, so progressDialog only ever tracks the one on
        // screen.
        dismissProgress();

        Dialog dialog = LoadingDialogs.createLoadingDialog(getActivity());
        dialog.show();
        progressDialog = dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View v = inflater.inflate(R.layout.fragment_projects, container, false);

        // Each callback is routed to this fragment through self, which onCreate sets before this
        // method runs.
        adapter = new ProjectListAdapter(new ProjectActionListener() {
            @Override
            public void onAddProject() {
                self.createProject();
            }

            @Override
            public void onOpenProject(DPProject project) {
                self.openProject(project);
            }

            @Override
            public void onDeleteProject(DPProject project) {
                self.confirmDelete(project);
            }
        });

        projectsView = (RecyclerView)v.findViewById(R.id.projects);
        projectsView.setHasFixedSize(true);
        projectsView.setLayoutManager(linearLayoutManager);
        projectsView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first so the fragment reference is ready for the list listener built later in
        // onCreateView.
        self = this;

        super.onCreate(savedInstanceState);
        Activity a = getActivity();
        a.setTitle(R.string.app_name);

        linearLayoutManager = new LinearLayoutManager(a, LinearLayoutManager.VERTICAL, false);
        horizontalLayoutManager = new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false);
    }

    public void openProject(DPProject project) {
        ProjectManager projectManager = ProjectManager.getInstance();
        DPProject currentProject = projectManager.getCurrentProject();
        // The current project is replaced unless it has the same name (ignoring case) and already
        // has scenes. When switching, the old project's scenes are cleared first.
        if (currentProject == null || !currentProject.projectName.equalsIgnoreCase(project.projectName)
                || !currentProject.hasScenes()) {
            if (currentProject != null) {
                currentProject.clearScenes();
            }
            projectManager.setCurrentProject(project);
        }

        TutorialManager tutorialManager = TutorialManager.getInstance();
        // While the tutorial is unfinished, opening an existing project sets it unlocked;
        // createProject instead locks and resets it.
        if (!tutorialManager.tutorialFinished) {
            tutorialManager.unlocked = true;
        }

        // THREAD_POOL_EXECUTOR runs the task without queueing behind other AsyncTasks on the
        // default serial executor. The task reloads the tapped project, even when the existing
        // current project was kept.
        new OpenProjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, project);
    }

    /**
     * Unlike openProject, this reloads on the calling thread with no dialog and starts the editor
     * directly.
     */
    public void createProject() {
        ProjectManager projectManager = ProjectManager.getInstance();
        DPProject currentProject = projectManager.getCurrentProject();
        if (currentProject != null) {
            currentProject.clearScenes();
        }
        projectManager.createProject();
        // The new project is read back as the manager's current project; a null here would throw
        // on reload.
        DPProject project = projectManager.getCurrentProject();
        project.reload();

        adapter.reloadProjects();
        TutorialManager tutorialManager = TutorialManager.getInstance();
        if (!tutorialManager.tutorialFinished) {
            tutorialManager.unlocked = false;
            tutorialManager.reset();
        }

        Analytics.getInstance().logCreateMovie();
        Intent intent = new Intent(getActivity(), EditorActivity.class);
        getActivity().startActivity(intent);
    }

    public void confirmDelete(DPProject project){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the two buttons can close the dialog.
        builder.setTitle(R.string.delete_project_alert_title)
                .setMessage(R.string.delete_project_alert_description)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // On confirmation the project is deleted and the list is rebuilt before
                        // the dialog closes.
                        ProjectManager projectManager = ProjectManager.getInstance();
                        projectManager.deleteProject(project);
                        adapter.reloadProjects();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait uses the vertical list; landscape and any other orientation use the
        // horizontal one.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            projectsView.setLayoutManager(linearLayoutManager);
        } else {
            projectsView.setLayoutManager(horizontalLayoutManager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Delete the current project when it holds no scenes.
        ProjectManager projectManager = ProjectManager.getInstance();
        DPProject currentProject = projectManager.getCurrentProject();
        if (currentProject != null && currentProject.hasScenes() && currentProject.getSceneCount() == 0) {
            currentProject.clearScenes();
            // Deleting before the reload below keeps the discarded project out of the refreshed
            // list.
            projectManager.deleteProject(currentProject);
        }

        // Refresh the list of projects.
        adapter.reloadProjects();
    }
}
