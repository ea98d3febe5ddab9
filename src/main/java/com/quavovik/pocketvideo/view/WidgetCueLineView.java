/*
 * One row of a sticker timeline: shows the sticker's icon or text beside a WidgetCueView covering
 * its relative time range, and relays the cue view's drag callbacks to a CueLineListener. The full
 * constructor inflates the layout, binds this row and the zoom listener to the cue view, then
 * loads the sticker, so the cue view exists before setSticker uses it.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.sticker.DPPostedSticker;
import com.quavovik.pocketvideo.sticker.DPRelativeRange;

public class WidgetCueLineView extends LinearLayout implements WidgetCueView.CueDragListener {

	public interface CueLineListener {
		void onStartChanged(float f);
		void onEndChanged(float f);
		void onStickerRangeChanged(DPPostedSticker sticker, float startPercent, float endPercent);
	}
	
	private DPPostedSticker sticker;
	private CueLineListener listener;
	private ImageView handlerView;
	private SimpleDraweeView imageIcon;
	private ImageView textIcon;
	private WidgetCueView cueView;

	public WidgetCueLineView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public WidgetCueLineView(Context context, DPPostedSticker dpPostedSticker, CueLineListener listener, ZoomListener zoomListener) {
		super(context);
		inflate(getContext(), R.layout.view_widget_cue_line, this);

		handlerView = (ImageView) findViewById(R.id.handler);
		imageIcon = (SimpleDraweeView) findViewById(R.id.image_icon);
		textIcon = (ImageView) findViewById(R.id.text_icon);
		cueView = (WidgetCueView) findViewById(R.id.body);

		this.listener = listener;
		cueView.bindListeners(this, zoomListener);
		setSticker(dpPostedSticker);
	}

	private void setSticker(DPPostedSticker dpPostedSticker) {
		sticker = dpPostedSticker;
		DPRelativeRange range = dpPostedSticker.mRelativeTimeRange;
		// The sticker's relative start and end become the cue view's initial range.
		cueView.setCueRange(range.start, range.end);
		// Text stickers show their text inside the cue plus the text icon; other stickers load
		// their data file into the image icon.
		if (sticker.mSticker.mIsText) {
			String text = sticker.mSticker.mTextInfo.text;
			cueView.setText(text);
			imageIcon.setVisibility(GONE);
			textIcon.setVisibility(VISIBLE);
		} else {
			Uri uri = Uri.fromFile(sticker.mSticker.getDataFile());
			imageIcon.setImageURI(uri);
			imageIcon.setVisibility(VISIBLE);
			textIcon.setVisibility(GONE);
		}
	}

	@Override
	public void onScaleChanged(float f) {
		// The scroll value from the cue view is forwarded as onStartChanged.
		listener.onStartChanged(f);
	}

	@Override
	public void onRangeChanged(float startPercent, float endPercent) {
		// Adds the sticker so the listener knows which row's range moved.
		listener.onStickerRangeChanged(sticker, startPercent, endPercent);
	}

	@Override
	public void onAnchorChanged(float f) {
		// The whole-cue move value is forwarded as onEndChanged.
		listener.onEndChanged(f);
	}

	public ImageView getViewHandler() {
		return handlerView;
	}

	public void setPlayingPosition(float progress) {
		cueView.setPlayingPosition(progress);
	}

	public void setZoom(float zoomScale) {
		cueView.setZoom(zoomScale);
	}
}
