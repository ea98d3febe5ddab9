/*
 * Wraps an H.264 video encoder, an AAC audio encoder and an MPEG-4 muxer. selectCodecs picks both
 * encoders and a YUV color format, and configure creates and starts the codecs and the muxer.
 * encodeVideo and encodeAudio feed input, and stopEncoding sends end-of-stream, drains, and
 * releases everything. Each encode call adds its codec's track once the codec reports its output
 * format, and the muxer starts only after both tracks exist; until then, a caller whose track is
 * already known sleeps in a poll loop. The encode bodies and requestStop lock on the instance, and
 * stopped is volatile so the poll loops see it without the lock.
 */
package com.quavovik.pocketvideo.movie;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.quavovik.pocketvideo.util.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class AudioOutput {

	/**
	 * Sleep between polls while one track waits for the other, since the muxer cannot start until
	 * both are added.
	 */
	private static int pollDelayMs = 100; 
	
	/**
	 * Candidate input color formats, tried in this order by selectCodecs; the first one the video
	 * encoder lists is kept.
	 */
	private static int[] _colorFormats = {	
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,        					
		MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
	};

	private MediaCodecInfo videoCodecInfo;
	private MediaCodecInfo audioCodecInfo;
	/**
	 * Stays -1 until selectCodecs finds a supported format; configure passes it as
	 * KEY_COLOR_FORMAT, so selectCodecs must succeed first.
	 */
	private	int colorFormat				 	= -1;	
	/**
	 * Number of 16-bit samples per channel that fit in one audio input buffer, set by configure.
	 */
	private int samplesPerBuffer;
	
	/**
	 * Muxer track indices, -1 until the codec reports its output format; both must be set before
	 * the muxer starts.
	 */
	private int       videoTrack			= -1;
	private int       audioTrack			= -1;
	/**
	 * Last presentation times fed in; end-of-stream is queued one microsecond after each.
	 */
	private long      audioPtsUs			= 0;
	private long      videoPtsUs			= 0;
	private MediaMuxer      muxer 		= null;
	private boolean         muxerStarted = false;   
	private volatile boolean stopped     = false;

	
	
	
	
	/**
	 * Polls one output buffer with a 10 µs timeout. Only an INFO_OUTPUT_FORMAT_CHANGED result
	 * registers a muxer track; any other result returns -1, and the caller tries again on its next
	 * encode call.
	 */
	private int addTrack(MediaCodec encoder) {

		int trackIndex 	  = -1;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int result = encoder.dequeueOutputBuffer(info, 10);
		
		if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			
			MediaFormat outputFormat = encoder.getOutputFormat();
			
			trackIndex = muxer.addTrack(outputFormat);
		}
		
        return trackIndex;
	}
	
	
	
	
	/**
	 * Scans the codec list in order and returns the first encoder that advertises the MIME type,
	 * compared case-insensitively; returns null when none does.
	 */
	private static MediaCodecInfo findEncoder(String mime) {
		
        int totalInfoCount = MediaCodecList.getCodecCount();
        
        for (int index=0; index<totalInfoCount; index++) {
        	
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(index);
            
            if (info.isEncoder()) {
            	
                for (String type : info.getSupportedTypes()) {
                	
                    if (type.equalsIgnoreCase(mime)) {
                        return info;
                    }
                }
            }        
        }
        
        return null;
    }
	
	
	
	
	/**
	 * Calls drainAndWrite until it reports end of stream, giving up after 1000 calls and logging a
	 * timeout so stopping cannot loop forever.
	 */
	private void drainCodec(MediaCodec _encoder, int track) {

		int count = 0;
		do {
			
			boolean finished = drainAndWrite(muxer, _encoder, track);
			if (finished) {
				return;
			}
			count++;
			
		} while (count < 1000);
		
		Logger.info(this, ">> watchdog timeout");
	}
	
	
	
	
	/**
	 * Waits up to one second for an input buffer and queues it empty with the end-of-stream flag;
	 * if no buffer frees up in time, no flag is sent and the later drain runs until its call
	 * limit.
	 */
	private void signalEndOfStream(MediaCodec _encoder, long ptsUs) {
		
		int inputBufferIndex = _encoder.dequeueInputBuffer(1000000);
		
		if (inputBufferIndex >= 0) {
			
			_encoder.queueInputBuffer(
				inputBufferIndex,
				0,
				0,
				ptsUs, 
				MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
	}

	
	
	
	/**
	 * True when the codec's capabilities for the MIME type list the given color format.
	 */
	private static boolean supportsColorFormat(
		MediaCodecInfo codecInfo, 
		String mimeType,
		int colorFormat) {

        MediaCodecInfo.CodecCapabilities capabilities
        	= codecInfo.getCapabilitiesForType(mimeType);
        
        for (int _colorFormat: capabilities.colorFormats) {
        	if (colorFormat == _colorFormat) {
        		return true;
        	}
        }

        return false;
    }
	
	
	
	
	/**
	 * Handles at most one output buffer per call. It returns false on a dequeue timeout or once
	 * stopped, skips buffer-set changes, and throws on a format change because the track was
	 * already added by then. Otherwise it writes the buffer unless it is config data or empty,
	 * releases it, and returns whether it carried the end-of-stream flag.
	 */
	@SuppressLint("NewApi")
	private boolean drainAndWrite(
		MediaMuxer muxer, 
		MediaCodec encoder,
		int trackIndex) {

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		
		while (stopped == false) {

			int encoderStatus = encoder.dequeueOutputBuffer(info, 10);
			
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				
				Logger.info(this, ">>> write dequeue failed..");
				break;
			
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				
				continue;
			
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				
				throw new RuntimeException("Unexpected INFO_OUTPUT_FORMAT_CHANGED");        		
			}
			
			boolean finished 			= ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
			// The buffer is windowed to offset..offset+size so the muxer reads only the valid
			// bytes.
			ByteBuffer encodedData 		= encoder.getOutputBuffers()[encoderStatus];
			
			((Buffer) encodedData).position(info.offset);
			((Buffer) encodedData).limit(info.offset + info.size);
			
			boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
			// Codec config buffers are not written as samples; the muxer takes that data from the
			// track format passed to addTrack.
			if (isConfig == false && info.size != 0) {
				
				muxer.writeSampleData(
					trackIndex, 
					encodedData, 
					info);
			} 
			
			encoder.releaseOutputBuffer(encoderStatus, false);
			
			return finished;
        }
		
		return false;
	}

	
	
	
	/**
	 * Only when the muxer started: queue end-of-stream on both encoders just past their last
	 * timestamps, then drain video fully before audio.
	 */
	private void signalEndOfStreams() {

		if (muxerStarted == true) {
			
			signalEndOfStream(videoEncoder, videoPtsUs + 1);
			signalEndOfStream(audioEncoder, audioPtsUs + 1);
			
			drainCodec(videoEncoder, videoTrack);
			drainCodec(audioEncoder, audioTrack);
		}
	}
	
	
	
	
	
	
	private MediaCodec videoEncoder;
	private MediaCodec audioEncoder;
	
    public AudioOutput() {
    }    
    
    
    public int getSamplesPerBuffer() {
    	return samplesPerBuffer;
    }
    
    
    /**
     * Returns 1 when the frame was queued, -1 when no input buffer was free within 10 µs (the
     * caller may retry), and 0 if interrupted while waiting for the audio track. After a stop it
     * returns 1 without queuing. The full capacity of buf is queued, so buf must hold a whole
     * frame.
     */
    public int encodeVideo(ByteBuffer buf, long ptsUs) {

    	// While video already has its track but audio does not, hold video back, because the muxer
    	// cannot start yet.
    	while (videoTrack != -1 && audioTrack == -1) { 
    		try {
				Thread.sleep(pollDelayMs);
			} catch (InterruptedException e) {
				return 0;
			}
    		if (stopped) break;
    	}
    	
    	synchronized(this) {
    		
    		if (stopped == true) {
    			return 1;
    		}
    		
    		
			int inputBufferIndex = videoEncoder.dequeueInputBuffer(10);
			int result = 0;
	
			if (inputBufferIndex >= 0) {
				
				ByteBuffer inputBuffer = videoEncoder.getInputBuffers()[inputBufferIndex];
				((Buffer) inputBuffer).clear();
				inputBuffer.put(buf);
				
				int bufCapacity = buf.capacity();
				videoEncoder.queueInputBuffer(
					inputBufferIndex, 
					0, 
					bufCapacity, 
					ptsUs, 
					0);
				
				result = 1;
				
			} else {
				
				Logger.debug(this, "video input buffer dequeue failed: " + inputBufferIndex);
				result = -1;
			}    		
			
			// Tries to register the video track after each input, since the format change appears
			// only once the encoder has produced output.
			if (videoTrack == -1) {
    			videoTrack = addTrack(videoEncoder);
    		}
    		
    		// Whichever encode call first sees both tracks starts the muxer; the instance lock
    		// keeps this to a single start.
    		if (muxerStarted == false) {
    			if (videoTrack != -1 && audioTrack != -1) {
    				muxer.start();
    				muxerStarted = true;
    			}
    		}
    		
    		// One output buffer is drained per input, so output is written in step with input.
    		if (muxerStarted) {
    			drainAndWrite(muxer, videoEncoder, videoTrack);
    		}
			
			videoPtsUs = ptsUs;
			return result;
    	}
    }
    
    
    

    
    /**
     * Copies up to one input buffer's worth of 16-bit samples and returns how many were queued, -1
     * when no input buffer was free, or 0 once stopped. For example, with size 3000 and a buffer
     * holding 2048 shorts, 2048 are queued (4096 bytes) and the caller keeps the other 952. Unlike
     * encodeVideo, an interrupt here just ends the wait.
     */
    public int encodeAudio(short[] buf, int size, long ptsUs) {
    	
    	while (audioTrack != -1 && videoTrack == -1) {
    		try {
				Thread.sleep(pollDelayMs);
			} catch (InterruptedException e) {
				break;
			}
    		if (stopped) break;
    	}
    	
    	synchronized(this) {
    		
    		if (stopped == true) {
    			return 0;
    		}
    		
			int inputBufferIndex = audioEncoder.dequeueInputBuffer(10);
			int result = 0;
			
			if (inputBufferIndex >= 0) {
				
				ByteBuffer inputBuffer = audioEncoder.getInputBuffers()[inputBufferIndex];
				ShortBuffer targetBuffer = inputBuffer.asShortBuffer();
	
				int target = targetBuffer.capacity();
				if (size < target) {
					target = size;
				}
				result = target;
				
				((Buffer) targetBuffer).clear();
				targetBuffer.put(buf, 0, target);
	
				audioEncoder.queueInputBuffer(
					inputBufferIndex,
					0,
					target * 2, //short is 2bytes
					ptsUs,
					0);
			
			} else {
				
				Logger.debug(this, "audio input buffer dequeue failed: " + inputBufferIndex);
				result = -1;
			}		
			
			// Registers the audio track once the encoder reports its output format, as encodeVideo
			// does for video.
			if (audioTrack == -1) {
				
    			audioTrack = addTrack(audioEncoder);
    		}
    		
    		if (muxerStarted == false) {
    			
    			if (videoTrack != -1 && audioTrack != -1) {
    				
    				muxer.start();
    				muxerStarted = true;
    			}
    		}
    		
    		if (muxerStarted) {
    			
    			drainAndWrite(muxer, audioEncoder, audioTrack);
    		}
    		
			audioPtsUs = ptsUs;
			return result;
    	}
    }
    


    /**
     * Must follow a successful selectCodecs, which supplies the codec names and the color format.
     * Width is padded to a multiple of 16 and height to a multiple of 8, so 1918x1080 becomes
     * 1920x1080. Resets track state, starts the video encoder at 30 fps with one-second key frames
     * and the audio encoder as AAC-LC, then creates the muxer, which the encode calls start later.
     */
    public void configure(
		String path,
		int width, 
		int height, 
		int videoBitrate,
		int sampleRate, 
		int channelCount,
		int audioBitrate) throws IOException {

    	
        // round width up to a multiple of 16 and height up to a multiple of 8
    	while (width % 16 != 0) width++;
    	while (height % 8 != 0) height++;
    	
        videoTrack = -1;
        audioTrack = -1;
        muxerStarted = false;
        		
		MediaFormat videoFormat = MediaFormat.createVideoFormat(
			"video/avc", width, height);
		videoFormat.setInteger(
			MediaFormat.KEY_COLOR_FORMAT, 
			colorFormat);
		videoFormat.setInteger(
			MediaFormat.KEY_BIT_RATE,
			videoBitrate);
		videoFormat.setInteger(
			MediaFormat.KEY_FRAME_RATE, 
			30);
		videoFormat.setInteger(
			MediaFormat.KEY_I_FRAME_INTERVAL,
			1);
		
		videoEncoder = MediaCodec.createByCodecName(videoCodecInfo.getName());
		videoEncoder.configure(
				videoFormat, 
				null, 
				null, 
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		videoEncoder.start();
		
		
        MediaFormat audioFormat = MediaFormat.createAudioFormat(
    		"audio/mp4a-latm",
    		sampleRate,
    		channelCount);

        audioFormat.setString(
    		MediaFormat.KEY_MIME, 
    		"audio/mp4a-latm");
        audioFormat.setInteger(
        	MediaFormat.KEY_AAC_PROFILE, 
        	MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(
        	MediaFormat.KEY_BIT_RATE, 
        	audioBitrate);
		
        audioEncoder = MediaCodec.createByCodecName(audioCodecInfo.getName());
        audioEncoder.configure(
    		audioFormat, 
    		null, 
    		null, 
    		MediaCodec.CONFIGURE_FLAG_ENCODE);
		audioEncoder.start();

		ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();
		ByteBuffer buf = inputBuffers[0];
		// Converts bytes to samples per channel at 2 bytes per sample; for example, a 16384-byte
		// buffer in stereo gives 16384/2/2 = 4096.
		samplesPerBuffer = buf.capacity() / 2 / channelCount;
		
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }
    
    
    
  
    
    /**
     * Returns false below API 16, when either encoder is missing, or when the video encoder
     * supports none of the candidate formats; on true, colorFormat holds the first match.
     */
    public boolean selectCodecs() {
    	
    	if (Build.VERSION.SDK_INT >= 16 /* JELLY_BEAN */) {
    		
			videoCodecInfo = findEncoder("video/avc");
			if (videoCodecInfo == null) {
				Logger.debug(this, "No H264 codec available");
				return false;
			}
			
			audioCodecInfo = findEncoder("audio/mp4a-latm");
			if (audioCodecInfo == null) {
				Logger.debug(this, "No ACC codec available");
				return false;
			}
			
			for (int colorFormat : _colorFormats) {
				
				if (supportsColorFormat(videoCodecInfo, "video/avc", colorFormat)) {
					
    				this.colorFormat = colorFormat;
    				return true;
    			}
			}
			
			return false;
    		
    	} else {
    		
	        return false;		        	
    	}
    }
    
    
    
    
    /**
     * Tells callers whether frames must be converted to fully planar YUV rather than a semi-planar
     * layout.
     */
    @SuppressLint("InlinedApi")
	public boolean isPlanar() {
    	
    	return (
			colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
    }
   
    

    
    /**
     * Sends end-of-stream and drains only if no stop was requested; then stops and releases both
     * codecs and the muxer, stopping the muxer only if it had started. Requires configure to have
     * run.
     */
    public void stopEncoding() {

		if (stopped == false) {
			signalEndOfStreams();
		}
		
		videoEncoder.stop();
		videoEncoder.release();
		videoEncoder = null;
		
		audioEncoder.stop();
		audioEncoder.release();
		audioEncoder = null;
    	
    	if (muxerStarted) {
        	muxer.stop();
    	}

        muxer.release();
        muxer = null;
        Logger.info(this, "stopped");
    }
    

    /**
     * Setting the flag inside the lock waits for any encode call in progress; afterwards both
     * encode calls return without queuing, and drainAndWrite stops looping.
     */
    public void requestStop() {
    	synchronized(this) {
    		stopped = true;
    	}
    }
}
