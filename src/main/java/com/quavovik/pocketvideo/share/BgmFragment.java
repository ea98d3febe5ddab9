/*
 * Shows the background-music tracks held in the host activity's bgmList, lets the user check one
 * row and preview a track, and reports the checked index back to the activity. Each track is a raw
 * ArrayList with the display name at index 0 and a preview URL at index 1. The adapter reads the
 * checked row from the fragment's ListView, and row clicks re-render the list so the checkmark
 * moves. One MediaPlayer is shared by the preview, Done, back and onStop paths, and each of them
 * stops it before leaving. The public activity field must be assigned before onCreateView runs,
 * because the adapter constructor reads it.
 */
package com.quavovik.pocketvideo.share;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.R;

import java.io.IOException;
import java.util.ArrayList;

public class BgmFragment extends Fragment {
    private ListView bgmList;
    /**
     * Holds only the latest preview player; it is replaced on each preview and stays null until
     * the first preview.
     */
    private MediaPlayer player;

    public ShareActivity activity;

    /**
     * Any earlier player is stopped and released before a new one is built, so only one preview
     * sounds at a time. Playback begins later in onPrepared, so this method returns before any
     * audio starts.
     */
    private void playPreview(String url) {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }

        player = new MediaPlayer();

        try {
            // The data source is resolved with the application-wide context from
            // PocketVideoApplication rather than the fragment's.
            Context ctx = PocketVideoApplication.getContext();
            player.setDataSource(ctx, Uri.parse(url));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });

            // Preparation is asynchronous, so the UI thread is not blocked while the stream loads.
            // If setDataSource throws, the exception is logged and the new player is left
            // unprepared.
            player.prepareAsync();
        } catch (IOException ex) {
            Log.e("CChanBgmFragment", "IO Exception", ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cchan_list, container, false);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.cchan_select_bgm);

        TextView done = (TextView)view.findViewById(R.id.done);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }

                // getCheckedItemPosition returns INVALID_POSITION when no row is checked, so
                // tapping Done with nothing chosen only stops playback.
                int index = bgmList.getCheckedItemPosition();
                if (index != AdapterView.INVALID_POSITION) {
                    activity.selectBgm(index);
                }
            }
        });

        (view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }

                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        bgmList = (ListView) view.findViewById(R.id.list);
        // The adapter is created after bgmList is assigned, because getView reads the list's
        // checked position.
        final BgmAdapter adapter = new BgmAdapter(getActivity());
        bgmList.setAdapter(adapter);

        bgmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's checked position is set first, then every visible row is redrawn so
                // getView moves the checkmark and clears it from the previous row.
                bgmList.setItemChecked(position, true);
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Stops a running preview when the fragment leaves the screen, so audio does not continue
        // behind other screens.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        super.onStop();
    }

    /**
     * Adapter backed directly by activity.bgmList, so its count follows that list's size.
     */
    private class BgmAdapter extends ArrayAdapter<ArrayList> {
        private Context context;

        public BgmAdapter(Context context) {
            // Dereferences activity, so the fragment's activity field must be set before the
            // adapter is built.
            super(context, R.layout.cchan_bgm_row, activity.bgmList);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(R.layout.cchan_bgm_row, parent, false);
            }

            ArrayList data = activity.bgmList.get(position);

            final CheckedTextView text = (CheckedTextView)view.findViewById(R.id.name);
            text.setText((CharSequence)data.get(0));
            // The check state comes from the ListView, not from the recycled CheckedTextView, so a
            // reused row never keeps another row's checkmark.
            text.setChecked(bgmList.getCheckedItemPosition() == position);

            final View playBtn = view.findViewById(R.id.playbtn);
            // The row's data is stored on the button and read back at click time. Because getView
            // re-tags the button on every bind, a recycled view always plays its current row's
            // URL.
            playBtn.setTag(data);

            // The last row has no preview to play
            if (position == activity.bgmList.size() - 1) {
                // With five entries only position 4 hides its button. INVISIBLE keeps the button's
                // space, so the last row lines up with the others.
                playBtn.setVisibility(View.INVISIBLE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
                playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList data = (ArrayList) v.getTag();
                        String url = (String) data.get(1);
                        playPreview(url);
                    }
                });
            }

            return view;
        }
    }
}
