/*
 * Voice-over strip that turns its record, stop and delete buttons into events on the default
 * EventBus and hands timeline work to the inner cue view. A record click only posts
 * StartRecordingEvent; the buttons switch to the recording state only when startRecordingUi is
 * called. Range, zoom, playing position and scene loading are passed straight to the cue view.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.events.DeleteVoiceOverEvent;
import com.quavovik.pocketvideo.events.FinishRecordingEvent;
import com.quavovik.pocketvideo.events.StartRecordingEvent;
import com.quavovik.pocketvideo.model.DPMovieScene;

import org.greenrobot.eventbus.EventBus;

public class VoiceOverView extends LinearLayout {

	private ImageView deleteButton;
	private ImageView recordButton;
	private ImageView stopButton;
	private VoiceOverCueView cueView;

	public VoiceOverView(Context context) {
		super(context, null);
	}

	public VoiceOverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates the layout into this view so the findViewById lookups below find the record,
		// stop, delete and body children.
		inflate(context, R.layout.view_voiceover, this);
		recordButton = (ImageView) findViewById(R.id.record);
		stopButton = (ImageView) findViewById(R.id.stop);
		deleteButton = (ImageView) findViewById(R.id.delete);
		cueView = (VoiceOverCueView) findViewById(R.id.body);

		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new StartRecordingEvent());
			}
		});

		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new FinishRecordingEvent());
			}

		});

		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns the buttons to the no-voice-over state and refreshes the cue view before
				// announcing the deletion.
				deleteButton.setVisibility(GONE);
				recordButton.setVisibility(VISIBLE);
				cueView.notifyZoomChanged();
				EventBus.getDefault().post(new DeleteVoiceOverEvent());
			}
		});
	}

	public void startRecordingUi() {
		recordButton.setVisibility(GONE);
		stopButton.setVisibility(VISIBLE);
		cueView.setRecordingState(true);
	}

	public void setRange(float rangeMs, float maxMs) {
		cueView.setCueRange(rangeMs, maxMs);
	}

	public void loadScene(DPMovieScene scene) {
		cueView.playVoiceOver(scene);
	}

	public void setPlayingPosition(float progress) {
		cueView.setPlayingPosition(progress);
	}

	public void setScene(DPMovieScene dpMovieScene) {
		// With no voice-over the view is left as it is; with one it is shown in the recorded
		// state, offering delete instead of record.
		if (dpMovieScene.mVoiceOver != null) {
			setVisibility(VISIBLE);
			recordButton.setVisibility(GONE);
			deleteButton.setVisibility(VISIBLE);
			cueView.setScene(dpMovieScene);
		}
	}

	public void setZoom(float zoomScale) {
		cueView.setZoom(zoomScale);
	}

	public void setZoomListener(ZoomListener listener) {
		cueView.setZoomListener(listener);
	}
}
