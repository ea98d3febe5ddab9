/*
 * Shows a bitmap in a separate, non-touchable window that starts over an anchor view and then
 * follows positions passed to updatePosition. showAt stores the start offset and the anchor's
 * window location, adds the window and sets the attached flag; until then updatePosition and
 * detach do nothing. Both placements go through updateLayoutParams, so each later position is the
 * anchor location moved by its difference from the start offset.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows a bitmap in its own window above the app, placed relative to a view.
 */
public class FloatingImageView extends ImageView {
	private static final int TRANSPARENT_COLOR = Color.argb(0, 255, 255, 255);
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private int offsetX;
	private int offsetY;
	/**
	 * The anchor's position from getLocationInWindow, with iconSpacing already added to x; filled
	 * by showAt.
	 */
	private int[] windowLocation = new int[2];
	private boolean attached = false;

	public FloatingImageView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initLayoutParams();
	}

	/**
	 * Moves the window by how far (moveToX, moveToY) is from the start offset and places it 20
	 * pixels higher. Example: anchor at (108, 300) after spacing and offset (40, 60) give (108,
	 * 280) in showAt, then updatePosition(50, 90) gives (118, 310).
	 */
	private void updateLayoutParams(int moveToX, int moveToY) {
		this.layoutParams.x = windowLocation[0] + moveToX - this.offsetX;
		this.layoutParams.y = windowLocation[1] + moveToY - this.offsetY - 20;
	}

	private void initLayoutParams() {
		this.layoutParams = new WindowManager.LayoutParams();
		this.layoutParams.gravity = Gravity.START|Gravity.TOP;
		this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		this.layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		this.layoutParams.format = PixelFormat.TRANSLUCENT;
		this.layoutParams.windowAnimations = 0;
	}

	public void updatePosition(int x, int y) {
		if (!this.attached) {
			return;
		}
		updateLayoutParams(x, y);
		this.windowManager.updateViewLayout(this, this.layoutParams);
	}

	public void showAt(int offsetX, int offsetY, View location, int iconSpacing, Bitmap bitmap) {
		// Removing the view first keeps it from being added to the window manager twice.
		if (this.attached) {
			detach();
		}
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		location.getLocationInWindow(this.windowLocation);
		this.windowLocation[0] += iconSpacing;
		setImageBitmap(bitmap);
		setBackgroundColor(TRANSPARENT_COLOR);
		updateLayoutParams(offsetX, offsetY);
		this.windowManager.addView(this, this.layoutParams);
		this.attached = true;
	}

	public boolean isAttached() {
		return this.attached;
	}

	public void detach() {
		if (!this.attached) {
			return;
		}
		this.windowManager.removeView(this);
		this.attached = false;
	}
}
