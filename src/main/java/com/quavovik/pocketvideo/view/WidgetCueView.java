/*
 * Cue bar for one sticker: fills the span between the start and end cues, draws a handle line at
 * each end, centers the optional label inside the span, and draws a fixed line through the middle
 * of the view. Cue positions and the scroll, move and cue callbacks come from BaseCueView; each
 * callback is forwarded to the CueDragListener given to bindListeners and is dropped while none is
 * set.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.quavovik.pocketvideo.util.TextFitter;

public class WidgetCueView extends BaseCueView {

	public interface CueDragListener {
		void onScaleChanged(float f);
		void onRangeChanged(float startPercent, float endPercent);
		void onAnchorChanged(float f);
	}

	private Paint centerLinePaint;
	private Paint fillPaint;
	private Paint handlePaint;
	private Rect bounds;
	private float margin;
	private Paint textPaint;
	private String text;
	private CueDragListener listener;

	public WidgetCueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Vertical inset of the bar from top and bottom; at density 2 the bar spans from 10 pixels
		// down to height minus 10.
		margin = 5 * density;
		bounds = new Rect();
		centerLinePaint = new Paint();
		centerLinePaint.setColor(Color.WHITE);
		centerLinePaint.setStyle(Paint.Style.STROKE);
		centerLinePaint.setStrokeWidth(1 * density);

		handlePaint = new Paint();
		handlePaint.setColor(0xffff0074);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeJoin(Paint.Join.ROUND);
		handlePaint.setStrokeCap(Paint.Cap.ROUND);
		handlePaint.setStrokeWidth(edgePadding * 2);

		fillPaint = new Paint();
		fillPaint.setColor(0xffe9e9e9);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(0xff555555);
		textPaint.setTextSize(11 * density);
	}

	@Override
	protected void onScrolled(float f) {
		if (listener != null) {
			listener.onScaleChanged(f);
		}
	}

	public void bindListeners(CueDragListener listener, ZoomListener zoomListener) {
		this.listener = listener;
		setZoomListener(zoomListener);
	}

	@Override
	protected void onCueMoved() {
		if (listener != null) {
			listener.onRangeChanged(startCue, endCue);
		}
	}

	@Override
	protected void onEntireMoved(float f) {
		if (listener != null) {
			listener.onAnchorChanged(f);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		float width = getWidth();
		float startX = positionToX(startCue);
		float endX = positionToX(endCue);
		bounds.set((int)startX, (int)margin, (int)endX, (int)(height - margin));
		canvas.drawRect(bounds, fillPaint);
		canvas.drawLine(startX, margin, startX, height - margin, handlePaint);
		canvas.drawLine(endX, margin, endX, height - margin, handlePaint);

		if (text != null && !text.isEmpty()) {
			float textWidth = textPaint.measureText(text);
			Resources resources = getContext().getResources();
			float density = resources.getDisplayMetrics().density;
			float padding = 3 * density;
			// Room for the label is the span minus 3 dp on each side; a longer label goes through
			// TextFitter and is measured again so centering uses the drawn width.
			float textAreaWidth = endX - startX - (2 * padding);
			String drawnText = text;
			if (textWidth > textAreaWidth) {
				drawnText = TextFitter.truncateToWidth(textAreaWidth, textPaint, text);
				textWidth = textPaint.measureText(drawnText);
			}
			float textStartX = startX + (endX - startX) * 0.5f;
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			float textHeight = metrics.descent - metrics.ascent;
			// Centers the text box vertically, using the top metric as baseline offset. Example:
			// height 40, ascent -10, descent 3, top -11 gives 20 - 6.5 + 11 = 24.5.
			float textStartY = height * 0.5f - textHeight * 0.5f - metrics.top;
			canvas.drawText(drawnText, textStartX - textWidth * 0.5f, textStartY, textPaint);
		}

		// The middle line sits edgePadding right of the view's center and ignores the cue
		// positions.
		float x = width / 2 + edgePadding;
		canvas.drawLine(x, 0, x, height, centerLinePaint);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}
}
