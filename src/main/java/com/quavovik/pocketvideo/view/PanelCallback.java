/*
 * Callbacks for reset and position changes, plus an interactivity query.
 */
package com.quavovik.pocketvideo.view;

public interface PanelCallback {
	void onReset();
	void onPositionChanged(int top, int left);
	boolean isInteractive();
}
