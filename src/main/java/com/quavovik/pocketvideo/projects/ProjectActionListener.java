package com.quavovik.pocketvideo.projects;

import com.quavovik.pocketvideo.model.DPProject;

/**
 * Events for button clicks on the project list.
 */
public interface ProjectActionListener {
    /**
     * Called for both the add button and a tap on the placeholder cell at position 0.
     */
    void onAddProject();

    void onOpenProject(DPProject project);

    void onDeleteProject(DPProject project);
}
