package com.quavovik.pocketvideo.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.model.DPVideoFile;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.view.FixedAspectVideoView;
import com.quavovik.pocketvideo.view.SharePreference;

import java.io.File;

/**
 * The share screen's first page: the exported movie, rows that send it to other apps, and the way
 * into the C Channel upload.
 */
public class ShareExtraFragment extends Fragment {
    public DPVideoFile video;

    private FixedAspectVideoView movieView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_extra, container, false);

        movieView = (FixedAspectVideoView) view.findViewById(R.id.movie);
        movieView.setVideoPath(video.mVideoFilePath);
        movieView.start();

        LinearLayout rows = (LinearLayout) view.findViewById(R.id.share_rows);
        addShareRow(rows, SharePreference.SharePreferenceType.Facebook);
        addShareRow(rows, SharePreference.SharePreferenceType.Twitter);

        view.findViewById(R.id.share_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share("Other");
            }
        });

        view.findViewById(R.id.cchan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShareActivity activity = (ShareActivity) getActivity();
                activity.loadBgmList(new ShareActivity.ListCallback() {
                    @Override
                    public void onResult(final boolean result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result) {
                                    activity.showBgmFragment();
                                }
                            }
                        });
                    }
                });
            }
        });
        return view;
    }

    private void addShareRow(LinearLayout rows, final SharePreference.SharePreferenceType type) {
        SharePreference preference = new SharePreference(getActivity(), null, 0);
        preference.type = type;
        View row = preference.getView(null, rows);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(type.name());
            }
        });
        rows.addView(row);
    }

    /** Sends the movie out through the apps that take a video. */
    private void share(String via) {
        Analytics.getInstance().logPublicShare(via);
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".files",
                new File(video.mVideoFilePath));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_movie)));
    }

    @Override
    public void onPause() {
        super.onPause();
        movieView.pause();
    }
}
