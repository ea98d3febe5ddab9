/*
 * Tracks editing projects, each kept as a directory named "project-" plus an id under the app's
 * external data directory. One shared instance holds the in-memory list of projects, sorted newest
 * first by modified date, and the current project. The current project's id is also persisted in
 * default shared preferences under "currentProjectID", so it survives restarts. getCurrentProject
 * restores it from there, and loadProjects rescans the disk.
 */
package com.quavovik.pocketvideo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ProjectManager {

    private static ProjectManager s_instance = null;

    private ArrayList<DPProject> projects;
    public DPProject currentProject;

    private ProjectManager() {
    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static ProjectManager getInstance() {
        if(s_instance == null) {
            s_instance = new ProjectManager();
        }
        return s_instance;
    }

    /**
     * Builds <external storage>/Android/data/<package name>; the directory is not created here.
     */
    public static File getAppDataDir() {
        PocketVideoApplication app = PocketVideoApplication.getInstance();
        String dir = Environment.getExternalStorageDirectory().getPath() +
                "/Android/data/" + app.getPackageName();
        return new File(dir);
    }

    /**
     * Reads the stored id from preferences rather than the in-memory currentProject, and falls
     * back to the app cache directory when no id is stored.
     */
    public static File getCurrentProjectDir() {
        Context context = PocketVideoApplication.getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String currentProjectID = pref.getString("currentProjectID", null);
        if (currentProjectID != null) {
            return DPProject.getProjectDir(currentProjectID);
        }
        //no current project set, return common temp dir
        else {
            return context.getCacheDir();
        }
    }

    public static File getExportedVideoDir() {
        File appDir = getAppDataDir();
        String dirname  = "exported_video";
        File dirFile = new File(appDir, dirname);
        if(!dirFile.exists()) {
            // mkdir creates only the last level, so it fails when the app data directory itself is
            // missing; the failure is only logged and the File is still returned.
            boolean result = dirFile.mkdir();
            if(result == false) {
                Logger.debug("ProjectManager", "project dir create failed.");
            }
        }
        return dirFile;
    }

    /**
     * Passing null removes the stored id instead of writing null; apply writes the preference
     * asynchronously.
     */
    public void setCurrentProject(DPProject project) {
        currentProject = project;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PocketVideoApplication.getContext());
        SharedPreferences.Editor prefEdit = pref.edit();
        if(project != null) {
            prefEdit.putString("currentProjectID", project.projectName);
        } else {
            prefEdit.remove("currentProjectID");
        }
        prefEdit.apply();
    }

    /**
     * Expects loadProjects or createProject to have filled the list, since projects is used
     * directly; a project with a null name is ignored entirely.
     */
    public void deleteProject(DPProject project) {
        synchronized (this) {
            String projectName = project.projectName;
            if(projectName != null) {
                // Clears the current project and its stored preference only if the names match.
                if(currentProject != null && currentProject.projectName.compareTo(projectName) == 0) {
                    setCurrentProject(null);
                }
                projects.remove(project);
                DensityUtils.deleteDirectory(project.getDir());
            }
        }
    }

    public DPProject getCurrentProject() {
        // The first call fills the project list from disk.
        if(projects == null) {
            loadProjects();
        }

        if (currentProject != null) {
            return currentProject;
        }

        DPProject project = null;
        synchronized (this) {
            Context context = PocketVideoApplication.getContext();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String currentProjectID = pref.getString("currentProjectID", null);

            // Returns null when no id is stored or no scanned directory matches it. A match is
            // cached in currentProject, so later calls return early.
            if (currentProjectID != null) {
                for (DPProject p : projects) {
                    if (p.projectName.compareTo(currentProjectID) == 0) {
                        project = p;
                        setCurrentProject(project);
                        break;
                    }
                }
            }
        }
        return project;
    }

    /**
     * Generates a fresh id, makes the project current and persists that choice, then saves it in
     * the background.
     */
    public DPProject createProject() {
        String projectId = DensityUtils.generateId();
        DPProject project = new DPProject(projectId, false);
        setCurrentProject(project);
        if(projects == null) {
            projects = new ArrayList<DPProject>();
        }

        // Inserting at index 0 keeps the newest-first order that loadProjects sorts into.
        projects.add(0, project);
        project.modifiedDate = new Date();
        project.saveInBackground(null);
        return project;
    }

    /**
     * The temporary project is neither made current nor added to the list.
     */
    public DPProject createTemporaryProject() {
        String projectId = DensityUtils.generateId();
        return new DPProject(projectId, true);
    }

    /**
     * Rebuilds the list from the directories on disk. It reuses an existing object whose name
     * matches an id so that references held elsewhere stay valid, and it drops projects whose
     * directory is gone. Every kept project has its modified date refreshed before sorting.
     */
    public ArrayList<DPProject> loadProjects() {
        synchronized (this) {
            ArrayList<DPProject> newProjects = new ArrayList<DPProject>();
            File dir = getAppDataDir();
            File list[] = dir.listFiles();
            if(list != null) {
                for(File f : list) {
                    String filename = f.getName();
                    if(f.isDirectory() && filename.startsWith("project-")) {
                        // For example, "project-abc12" yields the id "abc12".
                        String projectId = filename.substring("project-".length());
                        boolean isFound = false;
                        if(projects != null) {
                            for(DPProject p : projects) {
                                if(p.projectName.compareTo(projectId) == 0) {
                                    newProjects.add(p);
                                    p.updateModifiedDate();
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                        if(isFound == false) {
                            DPProject project = new DPProject(projectId, false);
                            newProjects.add(project);
                            project.updateModifiedDate();
                        }
                    }
                }
            }
            // Sorts in descending date order by comparing p2 to p1, so a project modified
            // yesterday comes before one from last week.
            Collections.sort(newProjects,new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareProjects((DPProject)o1, (DPProject)o2);
                }
                public int compareProjects(DPProject p1, DPProject p2) {
                    return p2.modifiedDate.compareTo(p1.modifiedDate);
                }
            });

            projects = newProjects;
            return projects;
        }
    }
}
