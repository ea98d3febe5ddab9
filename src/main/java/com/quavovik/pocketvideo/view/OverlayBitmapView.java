/*
 * Draws a snapshot of a view into a bitmap and shows it in its own non-touchable window, starting
 * over that view and then following positions from updatePosition. attachAt must come first: it
 * stores the start offset and the view's window location, builds the snapshot, adds the window and
 * sets the attached flag, and without it updatePosition and detach do nothing. getCenter reports
 * the middle of the window from its current layout position.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows a bitmap snapshot of a view in its own window above the app, so it
 * can be moved around.
 */
public class OverlayBitmapView extends ImageView {
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	private static final int TRANSPARENT_COLOR = Color.argb(0, 255, 255, 255);
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private boolean attached = false;
	private int offsetX;
	private int offsetY;
	private int[] windowLocation = new int[2];

	public OverlayBitmapView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initLayoutParams();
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

	private void updateLayoutParams(int moveToX, int moveToY) {
		// Places the window at the view's location, shifted by how far the new point is from the
		// start offset and raised 20 pixels; at attachAt the only shift is those 20 pixels.
		this.layoutParams.x = windowLocation[0] + moveToX - this.offsetX;
		this.layoutParams.y = windowLocation[1] + moveToY - this.offsetY - 20;
	}

	private void setBitmap(View v) {
		// Bitmap.createBitmap rejects a zero width or height, so the view must already be laid out
		// when attachAt runs.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), BITMAP_CONFIG);
		Canvas canvas = new Canvas();
		canvas.setBitmap(b);
		v.draw(canvas);
		setImageBitmap(b);
		setBackgroundColor(TRANSPARENT_COLOR);
	}

	public void detach() {
		if (!this.attached) {
			return;
		}
		this.windowManager.removeView(this);
		this.attached = false;
	}

	public void updatePosition(int x, int top) {
		if (!this.attached) {
			return;
		}
		updateLayoutParams(x, top);
		this.windowManager.updateViewLayout(this, this.layoutParams);

	}

	public void attachAt(int offsetX, int offsetY, View view) {
		if (this.attached) {
			detach();
		}
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		view.getLocationInWindow(this.windowLocation);
		setBitmap(view);
		updateLayoutParams(offsetX, offsetY);
		this.windowManager.addView(this, this.layoutParams);
		this.attached = true;
	}

	public void getCenter(int[] outCenter) {
		// getWidth and getHeight stay zero until the overlay has been laid out, so an earlier call
		// gives just the window's x and y.
		outCenter[0] = this.layoutParams.x + (getWidth() / 2);
		outCenter[1] = this.layoutParams.y + (getHeight() / 2);
	}
}
