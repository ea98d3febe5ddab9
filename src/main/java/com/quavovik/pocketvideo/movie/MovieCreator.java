/*
 * Renders a list of scenes offline into one MP4 file. For each scene, a VideoPlayer decodes the
 * clip onto a surface, a GPU filter chain draws each frame, and a reader passes the pixels to
 * encodeVideoFrame. Up to three AudioTrackReader threads feed clip audio, music and voice-over
 * into an AudioMixer that writes into AudioOutput. Decoded frames release drawFrame through
 * FrameSignal, set in onFrameAvailable; after video decoding ends, TrackSync blocks until every
 * audio source required for the scene reports its end. On the last scene the loop waits for the
 * mixer's completion callback before stopping the encoder, and an aborted run stops the readers,
 * the mixer and the encoder.
 */
package com.quavovik.pocketvideo.movie;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.quavovik.pocketvideo.filter.FilterManager;
import com.quavovik.pocketvideo.filter.EndingFilter;
import com.quavovik.pocketvideo.filter.SceneFilter;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPVideoClip;
import com.quavovik.pocketvideo.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.narr.gpuimage.OnFrameReadyListener;
import jp.narr.gpuimage.SurfaceRenderer;
import jp.narr.gpuimage.filter.GPUImageFilter;
import jp.narr.gpuimage.filter.GPUImageFilterTarget;
import jp.narr.gpuimage.filter.GPUImageReader;
import jp.narr.gpuimage.record.YUVConverter;

public class MovieCreator implements SurfaceTexture.OnFrameAvailableListener {

	/**
	 * Back-off between retries when the encoder has no free video input buffer.
	 */
	public static int sleepMs = 10;
	
	/**
	 * One-slot handshake between the frame-available callback and drawFrame. A signal arriving
	 * while the previous one is still pending is only logged, so two frames before one await give
	 * a single wake-up. An interrupted await records the interrupt and still clears the flag.
	 */
	private static class FrameSignal {
		
		private final Object lock 			 		= new Object();
		private boolean frameAvailable 				= false;
		private boolean interrupted					= false;
		
		public boolean getInterrupted() {
			return interrupted;
		}
		
		public void signal() {
			
        	synchronized (lock) {
        		
        		if (frameAvailable == true) {
					Logger.debug(this, "mFrameAvailable already set, frame could be dropped");
        			
        		} else {
        			frameAvailable = true;
        			lock.notifyAll();
        		}
        	}
		}
		
		public void await() {
			
        	synchronized (lock) {
        		
	        	while (frameAvailable == false) {
	        		try {
	        			lock.wait();
	        		} catch (InterruptedException e) {
	        			interrupted = true;
	        			break;
	        		}
	        	}
	        	frameAvailable = false;
        	}
		}
	}
	
	
	
	/**
	 * Like FrameSignal, but repeated signals just keep the flag set; used for the mixer's
	 * completion callback.
	 */
	private static class Signal {
		
		private final Object lock 			 		= new Object();
		private boolean signaled 					= false;
		private boolean interrupted					= false;
		
		public boolean getInterrupted() {
			return interrupted;
		}
		
		public void signal() {
			
        	synchronized (lock) {
        			
    			signaled = true;
    			lock.notifyAll();
        	}
		}
		
		public void await() {
			
        	synchronized (lock) {
        		
	        	while (signaled == false) {
	        		try {
	        			lock.wait();
	        		} catch (InterruptedException e) {
	        			interrupted = true;
	        			break;
	        		}
	        	}
	        	signaled = false;
        	}
		}
	}
	
	
	
	
	/**
	 * Records which of the three audio sources (slot 0 clip, 1 music, 2 voice-over, as setRequired
	 * assigns them) must end before a scene may move on; await returns once all required ones have
	 * ended and then consumes the ready flag.
	 */
	private static class TrackSync {
		
		private final Object lock 					= new Object();
		private boolean ready 						= false;
		/**
		 * Indexed by the track number given to markFinished, so that number must lie in 0..2.
		 */
		private boolean[] finished   				= new boolean[3];
		private boolean[] required   				= new boolean[3];
		private boolean aborted						= false;
		

		/**
		 * True when no required slot is still unfinished, which includes the case where nothing is
		 * required.
		 */
		private boolean allRequiredFinished() {

			for (int index=0; index<finished.length; index++) {
				
				if (required[index] == true && 
					finished[index] == false)  {
					
					return false;
				}
			}
			
			return true;
		}
		
		
		public TrackSync() {
		}
		
		
		/**
		 * When the last required track ends, wakes await and clears both flags of the required
		 * slots so the next scene starts fresh; finished flags of slots that were not required
		 * stay set.
		 */
		public void markFinished(int track) {
			
        	synchronized (lock) {
        		
    			finished[track] = true;
    			
    			if (allRequiredFinished()) {
    				
    				ready = true;
    				lock.notifyAll();
    				
    				for (int index=0; index<finished.length; index++) {
    					
    					if (required[index] == true) {
    						finished[index] = false;
    						required[index] = false;
    					}
    				}
    			}
        	}
		}
		
		
		/**
		 * If nothing is required, or every required slot has already finished, ready is set at
		 * once; await checks the flag before waiting, so it then returns immediately.
		 */
		public void setRequired(boolean audio, boolean music, boolean ov) {
			
			synchronized(lock) {
				
				required[0] = audio;
				required[1] = music;
				required[2] = ov;
				
    			if (allRequiredFinished()) {
    				
    				ready = true;
    			}
			}
		}
		
		
		public boolean isAborted() {
			
			return aborted;
		}
		
		
		public void await() {
			
        	synchronized (lock) {
        		
	        	while (ready == false) {
	        		try {
	        			lock.wait();
	        		} catch (InterruptedException e) {
	        			aborted = true;
	        			break;
	        		}
	        	}
	        	ready = false;
        	}
		}
	}
	
	/**
	 * Receives the overall export percentage from drawFrame.
	 */
	public interface ProgressListener {
		public void onProgress(int progress);
	}
	

	/**
	 * The last scene's ending filter; null for other scenes, which onFrameReady checks.
	 */
	private EndingFilter overlayFilter = null;
	/**
	 * Set on the last scene and never cleared.
	 */
	private boolean lastScene = false;
	private boolean hasMusic = false;

	// computed for each stage
	private long currentTimeUs;
	private long elapsedUs;
	/**
	 * Stays -1 until a scene's first frame arrives; that frame's time becomes zero for elapsedUs.
	 */
	private long startTimeUs 	= -1;
	/**
	 * Sum of the trimmed durations of earlier scenes, added to each video timestamp so the scenes
	 * follow one another on one timeline.
	 */
	private long timeOffsetUs 	= 0;  
	/**
	 * drawFrame and computeVolumeRatio treat this value as milliseconds.
	 */
	private long sceneDurationUs;
	private long clipStartTime;
	private AudioTrackReader clipAudio;
	private AudioTrackReader musicAudio;
	private AudioTrackReader voiceOverAudio;
	private YUVConverter yuvConverter;
	private int sceneIndex;
	
	private DPProject project 			= null;
	private SurfaceRenderer gpuImage;
	private FrameSignal frameSync;
	private TrackSync trackSync;
	private AudioMixer mixer;
	private AudioOutput encoder;
	private Signal lastFrameSignal;

	private boolean stopRequested 				= false;
	private DPMovieScene[] scenes;
	private String outputPath;
	private ProgressListener progressListener;
	
	
	
	public MovieCreator(
		DPProject project,
		DPMovieScene[] scenes,
		String outputPath,
		ProgressListener progressListener) {

		this.scenes 					= scenes;
		this.outputPath 				= outputPath;
		this.progressListener 			= progressListener;
		this.project 					= project;
	}
	
	
	
	
	/**
	 * Gives the anonymous callbacks access to this instance's methods.
	 */
	private MovieCreator self = this;
	
	
	/**
	 * Returns a fade-out factor for the end of a scene. The remaining time is sceneDuration minus
	 * the position (pts/1000 - clipStartTime), converted to seconds and clamped at 0. For example,
	 * sceneDuration 10000, clipStartTime 0 and pts 9,000,000 leave 1.0 s; with transitionTime 2.0
	 * the ratio is 0.5, and with 2 s or more left it is 1.0.
	 */
	private float computeVolumeRatio(
		long pts, 
		long sceneDuration, 
		long clipStartTime, 
		float transitionTime) {
		
		double time = (double)(sceneDuration - (pts/1000 - clipStartTime)) / 1000.0;
	    if (time < 0.0) {
	    	time = 0.0;
	    }

	    if (sceneDuration < transitionTime) {
	    	transitionTime = sceneDuration;
	    }
	    
	    if (time < transitionTime) {
	        double ratio = time / transitionTime;
	        return (float)ratio;
	    }

	    return 1.0f;
	}
	
	
	
	
	/**
	 * Chooses by the longer side, so a portrait 1080x1920 video also gets 8 Mbps.
	 */
	private int chooseBitrate(int width, int height) {
		
		int size = (width > height) ? width : height;
		
		if (size >= 1920) {
			return 8000000;  // 8Mbps for 1080p
		} else if (size >= 1280) {
			return 5000000;  // 5Mbps for 720p
		} else {
			return 2500000;  // 2.5Mbps for anything smaller
		}
	}
	
	
	
	
	/**
	 * Always records the end in TrackSync. The mixer channel is closed only for clip audio on the
	 * last scene, for music when hasMusic is set, and for voice-over on the last scene; in every
	 * other case the channel stays open for the next scene's data.
	 */
	private void notifyTrackFinished(int track) {
		
		trackSync.markFinished(track);

		if (track == AudioMixer.MODE_IDLE) {
			if (!lastScene) {
				return;
			}
		} else if (track == AudioMixer.MODE_ACTIVE) {
			if (hasMusic) {
				Logger.debug(this, "Finished Music track");
			} else {
				return;
			}
		} else if (track == AudioMixer.MODE_DRAINING) {
			if (lastScene) {
				Logger.debug(this, "Finished Voice Over track");
			} else {
				return;
			}
		} else {
			return;
		}

		mixer.finishChannel(track);
	}
	
	
	
	
	private void setTrackVolume(int trackIndex, float volume) {
		
		mixer.setChannelVolume(
			trackIndex, 
			volume);
	}
	
	
	
	
	private void writeTrackData(
		int trackIndex, 
		ByteBuffer frame, 
		int sampleCount) {
		
		mixer.writeSamples(
			trackIndex, 
			frame, 
			sampleCount);
	}

	
	

	/**
	 * Converts the rendered frame to YUV in the layout the encoder chose, and retries until it is
	 * queued, sleeping sleepMs after each -1. A 0 from the encoder, or an interrupt, sets
	 * stopRequested so the next drawFrame ends decoding. The timestamp is the scene's elapsed time
	 * shifted by the offset of earlier scenes.
	 */
	private void encodeVideoFrame(ByteBuffer frame) {

		boolean planar = encoder.isPlanar();

		ByteBuffer yuv = yuvConverter.convert(frame, planar);
		long pts = (elapsedUs + timeOffsetUs);

		while (true) {
			
			int status = encoder.encodeVideo(yuv, pts);
			if (status == 0) {
				stopRequested = true;
				return;
			}

			if (status == -1) { 
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException e) {
					stopRequested = true;
					return;
				}
				
			} else {

				return;
			}
		}
	}

	
	
	

	/**
	 * Called by the video player for each decoded position. It waits for the surface frame,
	 * renders it through the filter chain, whose reader hands the result to encodeVideoFrame, and
	 * reports progress. Returning false tells the player to stop, either on interrupt or after a
	 * stop request, which is cleared here.
	 */
	private boolean drawFrame(long timeUs) {
		
		frameSync.await();
		if (frameSync.getInterrupted()) {
			return false;
		}
		
		
		if (startTimeUs == -1) {
			startTimeUs = timeUs;
		}
		
		currentTimeUs = timeUs;
		elapsedUs = (currentTimeUs - startTimeUs);
		gpuImage.render();
	
		if (stopRequested == true) {
			stopRequested = false;
			return false;			
		}

		float stagePercent 			= (1.0f/(float)scenes.length);
		float scenePercent 			= (float)((double)(elapsedUs/1000)/(double)sceneDurationUs);

		if (scenePercent > 1.0f) {
			
			scenePercent = 1.0f;
		}
			
		// Worked example: with 4 scenes, scene index 1 and half the scene elapsed,
		// 0.25*(1+0.5)*100 = 37.5, truncated to 37.
		int totalPercent 			= (int)(stagePercent*(sceneIndex+scenePercent)*100.0f);
		progressListener.onProgress(totalPercent);
		
		return true;
	}
	
	
	
	
	/**
	 * Configures 48 kHz stereo AAC at 192 kbps alongside video at a bitrate chosen by frame size,
	 * then builds a three-channel mixer sized to the encoder's audio input buffers. An IOException
	 * from configure is only logged. lastFrameSignal is created before the mixer starts, so the
	 * completion callback can reach it.
	 */
	private boolean setupEncoder() {
		
		encoder = new AudioOutput();
		
		if (encoder.selectCodecs() == false) {
			Logger.debug(this, "encoder setup failed");
			return false;
		}
		
		int width  				= project.getVideoWidth();
		int height 				= project.getVideoHeight();
		
		try {
			int bitrate = chooseBitrate(width, height);
			encoder.configure(
					outputPath,
					width,
					height,
					bitrate,
					48000,
					2,
					192000);
		} catch (IOException e) {
			Logger.errorWithThrowable(this, "encode start failed", e);
		}
		
		int samplesPerBuffer = encoder.getSamplesPerBuffer();
		mixer = new AudioMixer(
				encoder, 
				3, 
				48000,
				samplesPerBuffer,
				new AudioMixer.Callback() {

					@Override
					public void onComplete() {
						lastFrameSignal.signal();						
					}
				});
		
		lastFrameSignal = new Signal();
		mixer.start();
		
		return true;
	}
	
	
	
	
	/**
	 * Runs the whole export on the calling thread and blocks in each scene until its video and
	 * required audio are done.
	 */
	public void renderScenes() {
		

		Thread.currentThread().setName("GPUImageGLThread");
		setupEncoder();
		
		int width  				= project.getVideoWidth();
		int height 				= project.getVideoHeight(); 

		trackSync = new TrackSync();
		boolean aborted			= false;
			
		for (int sceneIndex=0; sceneIndex<scenes.length; sceneIndex++) {

			Logger.debug(this, "offline rendering: start scene[" + sceneIndex + "]");
			System.gc();
			
			DPMovieScene scene = scenes[sceneIndex];
			this.sceneIndex 	= sceneIndex;
			sceneDurationUs 	= scene.getStartTime();
			
			DPVideoClip clip 	= scene.getVideo();
			clipStartTime =  clip.mStartTime;
			// A negative clip start is clamped to 0 for the fade computation.
			if (clipStartTime < 0) {
				
				clipStartTime = 0;
			}
			
			// Trimmed duration is in milliseconds; multiplying by 1000 gives microseconds for the
			// silence lengths and the timeline offset.
			long trimmedDurationUs = clip.getTrimmedDuration() * 1000;
			String videoPath = clip.getVideoPath();
			
			if (sceneIndex == scenes.length-1) {
				lastScene = true;
			}
			
            frameSync 			= new FrameSignal();
			yuvConverter 		= new YUVConverter(width, height); 
			gpuImage 			= new SurfaceRenderer(width, height);
			
			FilterManager fm 	= FilterManager.getInstance();
			GPUImageFilter filter = fm.createFilter(scene.getFilter());
			Bitmap lut = fm.getWatermark();
						
	    	long duration 		= clip.getDuration();
	    	final SceneFilter source = 
	    		new SceneFilter(scene.getDecoration(), duration, lut, false);
	    	
	    	filter.addTarget(source, 0);
	    	
	    	
	    	
	    	

	        
	    	// on the last scene the overlay filter comes last in the chain
	        overlayFilter = null;        
	    	if (lastScene) {
	    		
			    overlayFilter = new EndingFilter(
		        	sceneDurationUs,
		        	scene.mVideo.mStartTime);
			    source.addTarget(overlayFilter, 0);
	    	}
	        	        
	        // The chain is filter -> scene filter -> ending filter (last scene only) -> target ->
	        // reader.
	        GPUImageFilter target = new GPUImageFilterTarget();
	    	if (lastScene) {
	    		overlayFilter.addTarget(target, 0);
	    		
	    	} else {
	    		source.addTarget(target, 0);
	    	}

	        GPUImageReader reader = new GPUImageReader();
	        target.addTarget(reader, 0);
			// Each frame read back first gets the latest drawFrame time set on the scene and
			// ending filters, then goes to the encoder.
			reader.setOnFrameReadyListener(new OnFrameReadyListener() {
					
				@Override
				public void onFrameReady(ByteBuffer frame, int count, int format) {
					
					source.setTime(currentTimeUs);
					if (overlayFilter != null) {
						overlayFilter.setTime(currentTimeUs);
					}
					
					self.encodeVideoFrame(frame);
				}
			});			
	    
	
	        int orientation = clip.getRotation();
	        
	
	        // This instance becomes the frame-available listener, so frames posted to the surface
	        // release drawFrame's wait.
	        Surface surface = gpuImage.createSurface(
    			filter, 
        		orientation, 
        		this);
	        
	    
	    
	        float aspectRatio = clip.getAspectRatio();
	        gpuImage.setAspectRatio(aspectRatio);
	        
			
			
			boolean requiresAudio 			= false;
			boolean requiresMusic 			= false;
			boolean requiresVoiceOver 		= false;
			
			
			
			
			 
			// CAMERA AUDIO
			
			long clipStartUs 				= (clip.mStartTime*1000);
			long clipEndUs 					= (clip.mEndTime*1000);
			
			clipAudio = new AudioTrackReader(
				videoPath,
				0,
				clipStartUs,
				clipEndUs,
				new AudioTrackReader.AudioSink() {
	
					@Override
					public void onSamples(ByteBuffer frame, int count, long pts) {

						final int CLIP = AudioMixer.MODE_IDLE;

						// Clip audio fades from its configured volume toward zero near the scene
						// end: over 2 s on the last scene and 0.1 s otherwise.
						float ratio = computeVolumeRatio(pts, sceneDurationUs, clipStartTime, lastScene ? 2.0f : 0.1f);
						if (ratio < 1.0f) {
							
							float videoVolume = scene.getVideo().mAudioVolume;
							self.setTrackVolume(CLIP, videoVolume*ratio);
						}
						
						self.writeTrackData(CLIP, frame, count);
					}
	
					
					@Override
					public void onProgress(long pts) {
					}
					
					
					@Override
					public void onEnd() {
	
						self.notifyTrackFinished(AudioMixer.MODE_IDLE);
					}
				});
			
			
			VideoPlayer videoPlayer = new VideoPlayer(videoPath, surface, new VideoPlayer.FrameTimeListener() {
				
				@Override
				public boolean onPosition(long timeUs) {
					
					return self.drawFrame(timeUs);
				}
			});
			videoPlayer.setRange(clip.getStartTimeUs(), clip.getEndTimeUs());

			// Reset so that this scene's first frame becomes elapsed zero.
			startTimeUs = -1;
			// A clip without an audio track is covered by silence of its trimmed duration, and the
			// scene then does not wait for clip audio.
			if (clipAudio.openDecoder() == false) {
				Logger.debug(this, "there was no audio track");
				clipAudio = null;				
			}
			
	        if (videoPlayer.setup() == false) {
	        	Logger.info(this, "video player setup failed");
	        	return;
	        }
			
			if (clipAudio != null) {
				
				int rate 	= clipAudio.getSampleRate();
				int count	= clipAudio.getChannelCount();
				float volume = clip.mAudioVolume;
				mixer.configureChannel(AudioMixer.MODE_IDLE, count, rate, volume);
				
				requiresAudio = true;
				
			} else {
				
				mixer.queueSilence(AudioMixer.MODE_IDLE, trimmedDurationUs, lastScene);
			}
			
			
			
			

			// BACKGROUND MUSIC
			{
				// A mute segment in the per-scene music info queues silence, while a music segment
				// starts a reader, and requiresMusic follows info.closed. Without project music,
				// silence covers the scene.
				if (project.hasMusic()) {
		
					DPProject.MusicRenderingInfo info = project.getRenderingInfo(sceneIndex);
					if (info != null) {
						
						requiresMusic 			= info.closed;
						
						if (info.isMute()) {
							mixer.queueSilence(AudioMixer.MODE_ACTIVE, info.duration, info.closedAfter);
							
						} else if (info.isMusic()) {
						
							long startTime = info.getStartMillis();
							long durationMillis = info.getEndMillis();
							hasMusic 				= info.closedAfter;
							
							musicAudio = new AudioTrackReader(
								info.filePath, 
								0, 
								startTime, 
								durationMillis,
								new AudioTrackReader.AudioSink() {
		
									@Override
									public void onSamples(ByteBuffer frame, int count, long pts) {
		
										final int MUSIC = AudioMixer.MODE_ACTIVE;
										
										// Music fades over its last 2 s, measured against
										// info.duration divided by 1000.
										float ratio = computeVolumeRatio(pts, info.duration/1000, 0, 2.0f);
										if (ratio < 1.0f) {
											
											float musicVolume = info.volume;
											musicVolume *= ratio;
											self.setTrackVolume(MUSIC, musicVolume);
										}
										
										self.writeTrackData(MUSIC, frame, count);
									}
		
									
									@Override
									public void onProgress(long pts) {
										
										Logger.debug(this, "Music track muted");
										// A progress report from the music reader queues silence
										// of the reported length on the music channel.
										mixer.queueSilence(AudioMixer.MODE_ACTIVE, pts, info.closedAfter);
										
									}
									
									
									@Override
									public void onEnd() {
		
										self.notifyTrackFinished(AudioMixer.MODE_ACTIVE);
									}
								});
							
							
							if (musicAudio.openDecoder() == false) {
								return;
							}
							
							// Tells the reader where to end; the same info.duration also drives
							// the fade.
							musicAudio.setTargetPosition(info.duration);
							
							int rate 			= musicAudio.getSampleRate();
							int count			= musicAudio.getChannelCount();
							float musicVolume = info.volume;
							mixer.configureChannel(AudioMixer.MODE_ACTIVE, count, rate, musicVolume);
							musicAudio.startThread();
						}
		
					}
				} else {		
					
					mixer.queueSilence(AudioMixer.MODE_ACTIVE, trimmedDurationUs, lastScene);
				}
				
			}
			
			
			
			
			// VOICE OVER
			boolean hasOverlap = 
				(scene.mVoiceOver != null &&
				 scene.mVoiceOver.getStartTimeUs() < clipEndUs && 
				 scene.mVoiceOver.getEndTimeUs() > clipStartUs );

			// A voice-over is used only when it overlaps the clip's range. For example, with the
			// clip at 2 s, one starting at 1.5 s gives seek -500000, so delay becomes 500000 and
			// seek 0; one starting at 3 s gives seek 1000000 and no delay.
			if (hasOverlap) {
				

				requiresVoiceOver	= true;
				
				long overlayStartTs = scene.mVoiceOver.getStartTimeUs();
				long overlayEndTs = scene.mVoiceOver.getEndTimeUs();
				long overlayDuration = scene.mVoiceOver.getDuration();
				
				long seek = (overlayStartTs-clipStartUs);
				long delay = 0;				
				if (seek < 0) {
					delay = -seek;
					seek = 0;
				}
				
				
				// A voice-over running past the clip end is shortened by the overrun.
				if (clipEndUs < overlayEndTs) {

					overlayDuration -= (overlayEndTs-clipEndUs);
				}

				voiceOverAudio = new AudioTrackReader(
					scene.mVoiceOver.getPath(),
					seek,
					delay,
					overlayDuration*1000,
					new AudioTrackReader.AudioSink() {
	
						@Override
						public void onSamples(ByteBuffer frame, int count, long pts) { 

							
							final int VOICE_OVER = AudioMixer.MODE_DRAINING;
							self.writeTrackData(VOICE_OVER, frame, count);
						}
						
						@Override
						public void onProgress(long pts) {
							
							// Voice-over progress reports become silence on the voice-over
							// channel.
							mixer.queueSilence(AudioMixer.MODE_DRAINING, pts, lastScene);						
						}

						
						@Override
						public void onEnd() {
	
							self.notifyTrackFinished(AudioMixer.MODE_DRAINING);
						}
					});
				
	
				if (voiceOverAudio.openDecoder() == false) {
					return;
				}
				
				voiceOverAudio.setTargetPosition(trimmedDurationUs);
					
				int rate 		= voiceOverAudio.getSampleRate();
				int count		= voiceOverAudio.getChannelCount();
				float volume 	= scene.mVoiceOver.getVolume();
				
				
				mixer.configureChannel(AudioMixer.MODE_DRAINING, count, rate, volume);
				voiceOverAudio.startThread();
				
			} else {
				
				mixer.queueSilence(AudioMixer.MODE_DRAINING, trimmedDurationUs, lastScene);
			}
			
			
			
			
			// START RENDERING THE SCENE
			trackSync.setRequired(requiresAudio, requiresMusic, requiresVoiceOver);
			
			// Clip audio starts only after setRequired, so its end is counted against this scene's
			// requirements; music and voice-over readers were already started above.
			if (clipAudio != null) {

				clipAudio.startThread();
			}
			
			
				
	    	// Decoding drives drawFrame until the range ends; a failure or an interrupt aborts the
	    	// export.
	    	if (Thread.currentThread().isInterrupted() ||
	    		videoPlayer.decodeVideo() == false) {
	    		
	    		surface.release();
	    		aborted = true;
	    		break;
	    	}
	
	    	
	    	
	    	
			// Then blocks until every required audio source has reported its end.
			trackSync.await();
			if (trackSync.isAborted()) {
				aborted = true;
				surface.release();
				break;
			}
			
	
			if (lastScene == false) {
				
				// Scenes other than the last shift the next scene's video timestamps by this
				// clip's trimmed duration.
				long traillingWhiteOut = clip.getTrimmedDuration() * 1000;
	        	timeOffsetUs += traillingWhiteOut;
	        	

	        	surface.release();
	        	
			} else {
				
				// The last scene waits for the mixer's completion callback before stopping the
				// encoder, so the final audio has been handed to it.
				lastFrameSignal.await();
				if (lastFrameSignal.getInterrupted()) {
					aborted = true;
					surface.release();
					break;
				}
				
				encoder.stopEncoding();
				surface.release();
			}	    	
		}

		// an interrupted export still has to stop its readers, the mixer and the encoder
		if (aborted) {

			if (clipAudio != null) {
				
				clipAudio.stopThread();
			}
				
			if (musicAudio != null) {
				
				musicAudio.stopThread();
			}
				
			if (voiceOverAudio != null) {
				
				voiceOverAudio.stopThread();
			} 
			
			
			// Calling requestStop before stopEncoding makes stopEncoding skip end-of-stream and
			// draining and only release the codecs and the muxer.
			mixer.stop();
	    	
			encoder.requestStop();
			encoder.stopEncoding();
		}
	}
	
	
	

	/**
	 * Called when the decoder posts a frame to the surface texture; wakes drawFrame.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surface) {

		frameSync.signal();
	}
}
