/*
 * Receives zoom scale changes and a signal when zooming ends.
 */
package com.quavovik.pocketvideo.view;

public interface ZoomListener {
	void onZoomChanged(float zoomScale);
	void onZoomFinished();
}
