/*
 * Holds the scenes shown in the clip strip, with a null placeholder always kept last so the final
 * cell acts as the add-clip button. Scenes are inserted before that placeholder. Moves and
 * removals arriving through ClipListListener update the list, notify the RecyclerView and then
 * report to the ClipActionListener. Each holder wires three click listeners into its cell: the add
 * button opens a source menu, and a scene cell opens the editor or an options popup for its
 * current position. The menu's enabled entries depend on a mode derived from tutorial progress
 * just before the menu is built.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quavovik.pocketvideo.EditorActivity;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.util.TutorialManager;
import com.quavovik.pocketvideo.view.ClipCellView;

import java.util.ArrayList;
import java.util.Collections;

public class ClipsAdapter extends RecyclerView.Adapter implements ClipListListener {

    private ArrayList<DPMovieScene> clips;
    private Context context;
    private ClipActionListener actionListener;
    /**
     * 0 enables every entry, 1 disables entries 0, 1 and 3, and 2 disables entries 2 and 3.
     */
    private int mode=0;

    public ClipsAdapter(Context context, ClipActionListener listener) {
        this.context = context;
        this.actionListener = listener;
        // The placeholder must exist before any scene is added, since insertions index from it.
        initClips();
    }

    @Override
    public int getItemCount() {
        // The count includes the placeholder, so an empty movie still shows one cell.
        return clips.size();
    }

    public ClipViewHolder createClipViewHolder (ViewGroup parent, int viewType) {
        ClipCellView clipView = new ClipCellView(context);
        return new ClipViewHolder(clipView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindClip((ClipViewHolder) viewHolder, position);
    }

    public void addScene(DPMovieScene scene) {
        // Inserting at size - 1 keeps the placeholder last; for example, adding B to [A, null]
        // gives [A, B, null].
        clips.add(clips.size() - 1, scene);
        notifyDataSetChanged();
    }

    public void bindClip(ClipViewHolder holder, int position) {
        // The last position is always the placeholder and is drawn as the add button.
        if (position == clips.size() - 1) {
            holder.clipView.resetToAddClip();
        } else {
            DPMovieScene scene = clips.get(position);
            holder.clipView.setAsClipButton(scene);
        }
    }

    public void addScenes(ArrayList<DPMovieScene> clips) {
        for (DPMovieScene clip: clips) {
            // Each clip goes before the placeholder in turn, so the given order is kept.
            this.clips.add(this.clips.size()-1, clip);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createClipViewHolder(viewGroup, i);
    }

    public class ClipViewHolder extends RecyclerView.ViewHolder implements DraggableClip {
        public ClipCellView clipView;

        public ClipViewHolder(View itemView) {
            super(itemView);
            clipView = (ClipCellView) itemView;
            View.OnClickListener addClipMenu = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddMenu();
                }
            };

            View.OnClickListener launchSceneEditor = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position at click time, so it stays correct after moves.
                    int position = getAdapterPosition();
                    if (position < clips.size()) {
                        actionListener.onSceneClicked(position);
                    }
                }
            };

            View.OnClickListener showOptions = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position < clips.size()) {
                        actionListener.onSceneOptions(position, itemView);
                    }
                }
            };

            clipView.setClickListeners(addClipMenu, launchSceneEditor, showOptions);
        }
        /**
         * Shows options for adding a scene
         */
        private void showAddMenu () {
            TutorialManager tutorialManager = TutorialManager.getInstance();
            // While the tutorial is locked, mode 1 applies until a title clip is added, then mode
            // 2 until both video clips are added, then mode 0.
            if (tutorialManager.isUnlocked() == false) {
                if (!tutorialManager.actionStates.contains(TutorialManager.ActionState.add_titleclip)) {
                    setMode(1);
                    Log.d("ClipsAdapter", "mode title");
                } else if (!tutorialManager.actionStates.contains(TutorialManager.ActionState.add_videoclip1) ||
                        !tutorialManager.actionStates.contains(TutorialManager.ActionState.add_videoclip2)) {
                    setMode(2);
                    Log.d("ClipsAdapter", "mode video");
                }else {
                    setMode(0);
                    Log.d("ClipsAdapter", "mode none");
                }
            } else {
                setMode(0);
                Log.d("ClipsAdapter", "mode none");
            }

            String[] videoSources = context.getResources().getStringArray(R.array.video_sources);

            AlertDialog alertDialog= new AlertDialog.Builder(context)
                    .setTitle(R.string.add_scene)
                    .setAdapter(new VideoSourceAdapter(context, android.R.layout.simple_list_item_1,
                                    videoSources),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Menu positions follow the video_sources resource order. Each action
                            // runs only when the context is an EditorActivity, and otherwise the
                            // tap does nothing.
                            switch (which) {
                                case 0:
                                    if (context instanceof EditorActivity)
                                        ((EditorActivity) context).openCamera();
                                    break;
                                case 1:
                                    if (context instanceof EditorActivity)
                                        ((EditorActivity) context).pickVideoFromGallery();
                                    break;
                                case 2:
                                    if (context instanceof EditorActivity)
                                        ((EditorActivity)context).showDurationDialog();
                                    break;
                                case 3:
                                    if (context instanceof EditorActivity)
                                        ((EditorActivity)context).openYoutubeImporter();
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            alertDialog.show();
            alertDialog.getListView().invalidate();

        }

        private class VideoSourceAdapter extends ArrayAdapter<String> {
            public VideoSourceAdapter(Context context, int resourceId, String[] objects) {
                super(context, resourceId, objects);
            }
            @Override
            public boolean areAllItemsEnabled() {
                //override this so that the disabled items will be grayed out
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                //This is for disabling options based on the position
                        if (mode == 1) {
                            switch (position) {
                                case 0:
                                case 1:
                                case 3:
                                    return false;
                            }
                        } else if (mode == 2) {
                            switch (position) {
                                case 2:
                                case 3:
                                    return false;
                            }
                        }
                return true;

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =super.getView(position, convertView, parent);
                // Disabling the row view makes disabled entries look disabled as well as refuse
                // taps.
                view.setEnabled(isEnabled(position));
                return view;
            }
        }

        @Override
        public boolean isDraggable() {
            // Only the cell showing the add-clip button refuses dragging.
            return !clipView.isAddClipVisible();
        }

        @Override
        public void hide() {
            // INVISIBLE rather than GONE keeps the cell's space in the strip while the overlay is
            // dragged.
            itemView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void show() {
            itemView.setVisibility(View.VISIBLE);
        }

    }

    public void initClips () {
        clips = new ArrayList<>();
        clips.add(null);
    }

    @Override
    public void moveItem(int source, int target) {
        // Moves from or to the last position are ignored, so the placeholder never leaves the end;
        // for example, with [A, B, null], moveItem(1, 2) does nothing.
        if (target >= clips.size() - 1 || source >= clips.size() - 1)
            return;
        Collections.swap(clips, source, target);
        notifyItemMoved(source, target);

        // The listener is told only after the list and the RecyclerView have changed.
        actionListener.onSceneMoved(source, target);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void removeItem(int position) {
        // ClipTouchCallback calls this only for draggable cells, so the placeholder is not removed
        // from there.
        clips.remove(position);
        notifyItemRemoved(position);
        actionListener.onSceneRemoved(position);
    }

    /**
     * Positions passed here count scenes from 0, because the placeholder sits after them.
     */
    public static interface ClipActionListener {
        void onSceneOptions(int scene, View v);
        void onSceneClicked(int scene);
        void onSceneRemoved(int scene);
        void onSceneMoved(int source, int dest);
    }
}
