/*
 * Feeds a RecyclerView of project cells whose first cell is always a "new project" tile, followed
 * by the projects loaded from ProjectManager. reloadProjects rebuilds the backing list and must
 * run before the view asks for its item count. Clicks in each cell become listener calls: the tile
 * or its add button creates a project, a project cell opens its project, and a delete button asks
 * to delete it.
 */
package com.quavovik.pocketvideo.projects;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.ProjectManager;

import java.util.ArrayList;

/**
 * Adapt a RecyclerView to display a list of video projects.
 */
public class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.ProjectViewHolder> {
    /**
     * Null until reloadProjects runs. Index 0 holds newProjectPlaceholder, so list indices equal
     * adapter positions.
     */
    private ArrayList<DPProject> projects;
    private DPProject newProjectPlaceholder;
    private ProjectActionListener listener;

    public ProjectListAdapter(ProjectActionListener listener) {
        this.listener = listener;
        // The placeholder is created once and reused across reloads, and bindHolder never reads
        // its fields.
        newProjectPlaceholder = new DPProject(null, true);
    }

    // Return the size of the dataset
    @Override
    public int getItemCount() {
        return projects.size();
    }

    // Create new views
    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.project_cell, parent, false);
        return new ProjectViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ProjectViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(ProjectViewHolder holder, int position) {
        // Position 0 is the "new project" cell.
        if (position == 0) {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.box_placeholder);
            holder.titleView.setText(R.string.new_project);
        } else {
            DPProject project = projects.get(position);
            holder.addButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // A project without a thumbnail falls back to the same placeholder image as the
            // new-project tile.
            if (project.thumbnail != null) {
                holder.thumbnail.setImageBitmap(project.thumbnail);
            } else {
                holder.thumbnail.setImageResource(R.drawable.box_placeholder);
            }
            if (project.modifiedDate != null) {
                // The title shows the modification date in the device locale; when there is no
                // date, setText is not called here.
                holder.titleView.setText(project.modifiedDate.toLocaleString());
            }
        }
    }

    /**
     * Builds a fresh list rather than editing the old one, so the whole view is refreshed with
     * notifyDataSetChanged. If loadProjects returns null, only the tile remains and getItemCount
     * is 1.
     */
    public void reloadProjects() {
        projects = new ArrayList<>();
        projects.add(0, newProjectPlaceholder);
        ProjectManager projectManager = ProjectManager.getInstance();
        // This local variable shadows the field, which is why the loop writes through
        // this.projects.
        ArrayList<DPProject> projects = projectManager.loadProjects();
        if (projects != null) {
            for (DPProject project : projects) {
                this.projects.add(project);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An inner class, so its click handlers read the adapter's current list and listener at click
     * time.
     */
    public class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumbnail;
        public TextView titleView;
        public View deleteButton;
        public View addButton;

        public ProjectViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);

            addButton = v.findViewById(R.id.add_project);
            deleteButton = v.findViewById(R.id.delete_project);
            thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
            titleView = (TextView)v.findViewById(R.id.title);

            // The add button and a click anywhere on the tile's cell both end in onAddProject.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddProject();
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION (-1) while the item is being laid
                    // out. The lower bound rejects that value and the tile at 0, and the upper
                    // bound guards against a list shortened by a reload.
                    if (position > 0 && position < projects.size()) {
                        DPProject project = projects.get(position);
                        listener.onDeleteProject(project);
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == 0) {
                listener.onAddProject();
            } else if (position > 0 && position < projects.size()) {
                DPProject project = projects.get(position);
                listener.onOpenProject(project);
            }
        }
    }
}
