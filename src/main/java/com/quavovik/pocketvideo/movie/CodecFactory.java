/*
 * Creates a MediaCodec decoder for a mime type, logging the IOException and returning null when
 * creation fails.
 */
package com.quavovik.pocketvideo.movie;

import android.media.MediaCodec;

import java.io.IOException;

public class CodecFactory {
	public static MediaCodec createDecoder(String mimeType) {
		try {
			return MediaCodec.createDecoderByType(mimeType);
		} catch (IOException e) {
			com.quavovik.pocketvideo.util.Logger.errorWithThrowable("MovieUtil", "MediaCodec error", e);
		}
		return null;
	}
}
