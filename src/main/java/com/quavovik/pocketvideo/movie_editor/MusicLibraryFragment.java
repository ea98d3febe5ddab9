/*
 * Lists the device's audio from MediaStore, sorted by title, in a SongListAdapter, previews each
 * tapped song through one MediaPlayer, and on Done passes the last tapped song as a DPSongInfo to
 * the OnSongInfoSelectedListener before popping the back stack. The song list is queried once in
 * onCreate, and the view only attaches the adapter. The doneClicked flag stops an asynchronous
 * prepare that completes after Done from starting playback.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.AudioItem;
import com.quavovik.pocketvideo.model.DPSongInfo;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.util.FileNameUtils;
import com.quavovik.pocketvideo.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicLibraryFragment extends Fragment implements SongListAdapter.OnSongSelectedListener {
    /**
     * Set through setSongInfoListener; while it is null, Done only closes the screen.
     */
    private OnSongInfoSelectedListener listener;
    private SongListAdapter songAdapter;
    private MediaPlayer mediaPlayer;
    private boolean doneClicked = false;
    /**
     * Null until a song is tapped; Done then skips the listener.
     */
    private DPSongInfo selectedSong = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_library, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        songAdapter = new SongListAdapter();
        songAdapter.setOnSongSelectedListener(this);

        mediaPlayer = new MediaPlayer();
        // prepareAsync finishes here, and playback starts unless Done was pressed meanwhile.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (!doneClicked) {
                    mediaPlayer.start();
                }
            }
        });

        // Needs an attached activity in onCreate. The cursor is used here without a null check and
        // closed once read.
        ContentResolver cr = getActivity().getContentResolver();

        // All columns of external audio are requested, with no filter, in ascending title order.
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String selectionArgs [] = null;
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

        Cursor cur = cr.query(uri, null, selection, selectionArgs, sortOrder);

        List<AudioItem> songs = new ArrayList<>();
        while (cur.moveToNext()) {
            AudioItem songInfo = new AudioItem();
            // Column indexes are looked up again for every row; only id, title and artist are
            // kept.
            songInfo.setId(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID)));
            songInfo.setTitle(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            songInfo.setArtist(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            songs.add(songInfo);
        }
        cur.close();

        // The adapter appends the list and redraws, so a second call would add the songs twice.
        songAdapter.addSongs(songs);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView songsList = (RecyclerView) view.findViewById(R.id.songsList);
        songsList.setHasFixedSize(true);
        songsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        songsList.setAdapter(songAdapter);
        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first so a prepare still in progress will not start playback once the screen
                // is left.
                doneClicked = true;
                if (listener != null && selectedSong != null) {
                    Analytics.getInstance().logMusicAdded("library");
                    listener.onSongInfoSelected(selectedSong);
                }

                // Playback is stopped only when it is running, then getSupportFragmentManager().popBackStack() is called on the
                // activity.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onSongSelected(AudioItem songInfo) {
        // The player is null after onDestroy, and then only the selection is recorded.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset returns the player to its idle state, the only state in which
                // setDataSource is accepted.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getActivity(), songInfo.getUri());
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Logger.errorWithThrowable(this, "IO Exception", e);
            }
        }
        // The song is recorded even when setting the data source threw, with its path resolved
        // from the content URI and marked as local.
        DPSongInfo song = new DPSongInfo(
                FileNameUtils.getPath(getActivity(), songInfo.getUri()),
                songInfo.getTitle(), songInfo.getArtist());
        song.setRemote(false);

        selectedSong = song;
    }

    public void setSongInfoListener(OnSongInfoSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release frees the player's native resources; the null makes onSongSelected skip playback
        // afterwards.
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
