/*
 * Edits one movie scene. A GL preview driven by a MovieManager shows the scene, and over it the
 * user adds, drags, pinch-resizes, restyles and deletes image and text stickers, applies filters,
 * sets video and voice-over volume, and records a voice-over. Touches on the preview are converted
 * between view pixels and the scene's normalized coordinates with a view matrix rebuilt from the
 * preview size and the project aspect ratio. Each change to the scene's decoration rewinds and
 * pauses playback, then calls rebuildCueLines and refreshScene so the cue bar and player pick it
 * up. An editState taken from the "command" argument drives a guided flow on resume: open the
 * sticker picker, place the result, then insert a default text sticker. Saving captures a preview
 * frame whose callback stores the thumbnail, saves the project and closes the editor.
 */
package com.quavovik.pocketvideo.movie_editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavovik.pocketvideo.EditorActivity;
import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.download.ImageDownloadTask;
import com.quavovik.pocketvideo.events.DeleteVoiceOverEvent;
import com.quavovik.pocketvideo.events.FinishRecordingEvent;
import com.quavovik.pocketvideo.events.MoviePlayPositionChangedEvent;
import com.quavovik.pocketvideo.events.StartRecordingEvent;
import com.quavovik.pocketvideo.filter.FilterAdapter;
import com.quavovik.pocketvideo.filter.FilterManager;
import com.quavovik.pocketvideo.model.BlendMode;
import com.quavovik.pocketvideo.model.DPMovieScene;
import com.quavovik.pocketvideo.model.DPProject;
import com.quavovik.pocketvideo.model.DPTextInfo;
import com.quavovik.pocketvideo.model.DPVoiceOver;
import com.quavovik.pocketvideo.model.GifSettings;
import com.quavovik.pocketvideo.model.ProjectManager;
import com.quavovik.pocketvideo.movie.EglContextManager;
import com.quavovik.pocketvideo.movie.MovieManager;
import com.quavovik.pocketvideo.sticker.CategoryAdapter;
import com.quavovik.pocketvideo.sticker.DPCompoundPostedSticker;
import com.quavovik.pocketvideo.sticker.DPDecoration;
import com.quavovik.pocketvideo.sticker.DPPostedSticker;
import com.quavovik.pocketvideo.sticker.DPSticker;
import com.quavovik.pocketvideo.sticker.StickerCategory;
import com.quavovik.pocketvideo.sticker.StickerInfo;
import com.quavovik.pocketvideo.sticker.StickerPagerAdapter;
import com.quavovik.pocketvideo.sticker.GifPickListener;
import com.quavovik.pocketvideo.sticker.GiphyFragment;
import com.quavovik.pocketvideo.sticker.StickerSelectListener;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.FileNameUtils;
import com.quavovik.pocketvideo.util.LoadingDialogs;
import com.quavovik.pocketvideo.util.Logger;
import com.quavovik.pocketvideo.util.TutorialManager;
import com.quavovik.pocketvideo.view.CueAdjustmentView;
import com.quavovik.pocketvideo.view.EditTextEx;
import com.quavovik.pocketvideo.view.FixedAspectGLSurfaceView;
import com.quavovik.pocketvideo.view.PushableImageView;
import com.quavovik.pocketvideo.view.TutorialView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneFragment extends Fragment implements SurfaceHolder.Callback, CueAdjustmentView.CueChangeListener
    , StickerSelectListener, CategoryAdapter.CategoryListener, GifPickListener
    , ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Chooses which edit toolbar setEditorView shows. The filter and music kinds reach its default
	 * branch, so they look the same as DPEditorViewNone.
	 */
	private enum DPEditorViewKind {
		DPEditorViewNone,
		DPEditorViewKindSticker,
        DPEditorViewKindTextSticker,
		DPEditorViewKindFilter,
		DPEditorViewKindMusic
	}

	/**
	 * View ids of the text colour swatches. Index i pairs with fontColorValues[i], loaded from
	 * R.array.widget_colors_text, so this order must match that array.
	 */
	private final static int[] fontColorIds = { 
			R.id.font_color_white, R.id.font_color_orange, R.id.font_color_red, R.id.font_color_pink,
			R.id.font_color_green, R.id.font_color_black, R.id.font_color_yellow, R.id.font_color_purple,
			R.id.font_color_blue, R.id.font_color_gray,
	};

	/**
	 * View ids of the background colour swatches. They pair by index with backColorValues from
	 * R.array.widget_colors_background, so the orders must stay in step.
	 */
	private final static int[] backColorIds = { 
		R.id.back_color_white, R.id.back_color_orange, R.id.back_color_red, R.id.back_color_pink,
		R.id.back_color_green, R.id.back_color_black, R.id.back_color_yellow, R.id.back_color_purple,
		R.id.back_color_blue, R.id.back_color_transparent,
	};
	/**
	 * Animation choices. The index of the tapped id, 0 to 3, is passed as the motion type to
	 * setMotionType.
	 */
	private final static int[] animationIds = { 
		R.id.animation00, R.id.animation01, R.id.animation02, R.id.animation03,
	};

	private View helpButton;
	private LinearLayout editImageView;
	private LinearLayout editTextView;
	private FrameLayout colorButtonFrame;
	private FrameLayout backgroundButtonFrame;
	private FrameLayout animationButtonFrame;

	private DPProject project;
	private DPMovieScene movieScene;
	/**
	 * Sticker that has the bounding box and the edit toolbar. Null when nothing is selected.
	 */
	private DPPostedSticker selectedSticker;
	/**
	 * Sticker found under the finger at ACTION_DOWN. It becomes the selection on release, or when
	 * a drag starts, and is then cleared.
	 */
	private DPPostedSticker touchedSticker;
	/**
	 * Text sticker whose text is loaded in inputText. commitTextEdit writes to it and returns at
	 * once while it is null.
	 */
	private DPPostedSticker editingTextSticker;
	private ImageView boundingBox;
	/**
	 * Maps normalized scene coordinates to pixels in the preview's parent. updateViewMatrix
	 * rebuilds it before each use, so it follows size and aspect changes.
	 */
	private Matrix viewMatrix;
	private ScaleGestureDetector scaleDetector;
	private Dialog progressDialog;
	private int[] fontColorValues;
	private int[] backColorValues;
	private TutorialView tutorialView;
	private RelativeLayout overlayLayout;
	private TextView countDownText;
	private View volumeButton;
	private CueAdjustmentView cueAdjustmentView;
	private LinearLayout volumeBar;
	private RelativeLayout bubbleLayout;
	private EditTextEx inputText;
	private View textToolbar;
	private String originalText; // version of text before editing.
	private TextView titleText;
	private RecyclerView fontsList;
	private FontAdapter fontAdapter;
	private RecyclerView categoriesList;
	private CategoryAdapter categoryAdapter;
	private ViewPager widgetsPagerView;
	private StickerPagerAdapter stickerPagerAdapter;
	private RecyclerView filtersList;
    private FilterAdapter filterAdapter;
	private SlidingUpPanelLayout slidingPanel;
	private GiphyFragment stickerFragment;
	private View trashButton;
	private ImageView speedButton;

	private PushableImageView backgroundButton;
	private FixedAspectGLSurfaceView previewView;
	private View addWidgetButton;
	/**
	 * Guided-flow state read from the "command" argument. Values 1 and 2 open the picker, 3 and 4
	 * are handled by placeSticker, 5 inserts a default text sticker, and 0 means no pending step.
	 */
	private int editState = 0;
	/**
	 * Last editState that applyEditState acted on. It stops the same step from running twice
	 * across resumes.
	 */
	private int lastEditState = 0;
	private MovieManager movieController = new MovieManager();
	/**
	 * Height given to inputText while the keyboard is up. It is measured once from inputText and
	 * then reused.
	 */
	private int keyboardHeight = 0;
	private Toast toast;
	/**
	 * 0 when no gesture is active, otherwise TOUCHBOX_MOVE or TOUCHBOX_PINCH. onTouchRelease
	 * resets it to 0.
	 */
	private int touchMode = 0;
	private final static int TOUCHBOX_MOVE = 1;
	private final static int TOUCHBOX_PINCH = 2;
	/**
	 * Scale factor of the most recent scale event only, relative to the previous event.
	 * onScaleBegin and onScaleEnd reset it to 1.
	 */
	private float pinchScale = 1;
	private PointF lastTouchPoint = new PointF();
	/**
	 * Becomes true once a single-finger move passes 30 px from the down point, and stays true
	 * until release.
	 */
	private boolean dragging = false;
	/**
	 * True from ACTION_DOWN until a drag or pinch starts. A release while it is still true and no
	 * sticker was touched clears the selection.
	 */
	private boolean pendingTap = false;
	private Handler handler = new Handler();
	private File recordingFile;
	private MediaRecorder recorder;
	private boolean trashHovered = false;
	/**
	 * Time of the back press that showed the exit notice. -1 means no such press yet.
	 */
	private long lastBackPressTime = -1;
	/**
	 * Set by startRecording once MediaRecorder.prepare succeeds. startRecorderWhenReady polls it.
	 */
	private Boolean recordingPrepared = false;
	private Boolean recordingFailed = false;
	/**
	 * Reference to the fragment for anonymous listeners, where `this` is the listener.
	 */
	private SceneFragment selfFragment;

	/**
	 * Puts the scene id under "scene", which onCreateView reads back. Returns null only if
	 * building the fragment throws NullPointerException.
	 */
	public static SceneFragment newInstance( int sceneId ) {
		try {
			Bundle args = new Bundle();
			args.putInt("scene", sceneId);
			SceneFragment fragment = new SceneFragment();
			fragment.setArguments(args);
			return fragment;
		} catch( NullPointerException e ) {
			Logger.errorWithThrowable("SceneFragment", "Null pointer exception", e);
		}
		return null;
	}

    /**
     * Takes an adapter position. The player gets the position itself, analytics gets the filter
     * name, and the scene stores the id FilterManager maps the position to, so the position and
     * the saved id can differ.
     */
    private void applyFilter( int filterId ) {
        movieController.setFilter( filterId );
        Analytics.getInstance().logFilterApplied( FilterManager.getInstance().getFilterName( filterId ) );
        int id = FilterManager.getInstance().getFilterId( filterId );
        movieScene.setFilter( id );
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selfFragment = this;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(R.layout.fragment_scene, container, false);

		// A missing "command" argument leaves editState at 0, meaning no guided step.
		if( getArguments() != null )
			editState = getArguments().getInt("command", 0);
		// Reset so that onResume's applyEditState treats the command as new after the view is
		// rebuilt.
		lastEditState = 0;

		fontColorValues = getResources().getIntArray( R.array.widget_colors_text );
		backColorValues = getResources().getIntArray( R.array.widget_colors_background );

		selectedSticker = null;
		editingTextSticker = null;

		previewView = (FixedAspectGLSurfaceView) view.findViewById(R.id.preview);
		// GLES 2 context from the shared EglContextManager factory. Its prepare() is called in
		// surfaceCreated.
		previewView.setEGLContextClientVersion(2);
		previewView.setEGLContextFactory( EglContextManager.getInstance() );
		previewView.getHolder().addCallback(this);
		GLSurfaceView.Renderer renderer = movieController.getRenderer();
		previewView.setRenderer( renderer );
		previewView.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
		// Fires after captureFrame in saveAndRender. applyBitmapBackground then stores the frame
		// and closes the editor.
		previewView.setOnCaptureListener( new jp.narr.gpuimage.GPUImageRenderer.OnCaptureListener() {
			@Override
			public void onCaptured( Bitmap bmp ) {
				applyBitmapBackground(bmp);
			}
		} );

        // Scene id set by newInstance. The scene comes from the current project's list.
        int sceneId = getArguments().getInt( "scene" );
		project = ProjectManager.getInstance().getCurrentProject();
        movieScene = project.getScene( sceneId );

        // Runs before cueAdjustmentView is assigned. refreshScene checks for null, so only the
        // player is updated here.
        refreshScene();

		bubbleLayout = (RelativeLayout) view.findViewById(R.id.bubble);
		volumeBar = (LinearLayout) view.findViewById(R.id.volume_bar);
		// Volume is stored as 0 to 1 and shown as 0 to 100. For example 0.75 shows as 75, and
		// dragging to 40 writes 0.40 to both the player and the scene video.
		SeekBar volumeSeekBar = (SeekBar) view.findViewById(R.id.volume);
		float vol = movieScene.getVideo().mAudioVolume;
		volumeSeekBar.setMax(100);
		volumeSeekBar.setProgress( (int)(vol * 100) );
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float v = (float)progress / 100.0f;
				movieController.setVideoVolume( v );
                movieScene.getVideo().mAudioVolume = v;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});

        LinearLayout voiceOverLayout = (LinearLayout) view.findViewById(R.id.voice_over_container);
        // Voice-over controls are wired only when the scene already has a voice-over.
        // onFinishRecordingEvent rebuilds the view after a recording so this check runs again.
        if (movieScene.mVoiceOver != null) {
            voiceOverLayout.setVisibility(View.VISIBLE);

            SeekBar voiceOverVolumeSeekBar = (SeekBar) view.findViewById(R.id.voice_over_volume);
            float voiceOverAudioVolume = movieScene.mVoiceOver.getVolume();
            voiceOverVolumeSeekBar.setMax(100);
            voiceOverVolumeSeekBar.setProgress((int) (voiceOverAudioVolume * 100));
            voiceOverVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float v = (float) progress / 100.0f;
                    movieController.setVoiceOverVolume(v);
                    movieScene.mVoiceOver.setVolume(v);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

            });
        }

		slidingPanel = (SlidingUpPanelLayout) view.findViewById( R.id.sliding_panel );
		slidingPanel.setDragView( R.id.done );

		fontsList = (RecyclerView)view.findViewById( R.id.textfonts );
		fontsList.setLayoutManager( new LinearLayoutManager( getActivity(), LinearLayoutManager.HORIZONTAL, false) );
        // Font list shown from the text toolbar. It passes forEditing=true, so a pick changes the
        // selected text sticker's font instead of adding a sticker.
        fontAdapter = new FontAdapter( new FontAdapter.OnFontSelectedListener() {
            @Override
            public void onFontSelected( int position ) {
                addTextWithFont( position, true );
            }
        } );
		// Every list starts hidden. Adapters are attached lazily by the matching show methods.
		hideFontsList();

		filtersList = (RecyclerView)view.findViewById( R.id.filters );
		filtersList.setHasFixedSize(true);
		filtersList.setLayoutManager( new LinearLayoutManager( getActivity(), LinearLayoutManager.HORIZONTAL, false ) );
        Bitmap thumb = movieScene.getThumbnail();
        filterAdapter = new FilterAdapter( thumb, new FilterAdapter.OnFilterSelectedListener() {
            @Override
            public void onFilterSelected( int position ) {
                selfFragment.applyFilter( position );
            }
        } );
		hideFiltersList();

		categoriesList = (RecyclerView)view.findViewById( R.id.textCategoriesList );
		categoriesList.setHasFixedSize(true);
		categoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

		// A font picked inside the widget pager adds a new text sticker (forEditing=false) and
		// hides the panel first.
		stickerPagerAdapter = new StickerPagerAdapter( getChildFragmentManager(), this, new FontAdapter.OnFontSelectedListener() {
            @Override
            public void onFontSelected( int position ) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                addTextWithFont(position, false);
            }
        } );
        categoryAdapter = new CategoryAdapter( getActivity(), this );
		hideCategoriesList();

		widgetsPagerView = (ViewPager)view.findViewById( R.id.textWidgetsPager );
		hideWidgets();

		inputText = (EditTextEx)view.findViewById( R.id.input_text );
		inputText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView textView, int actionId, KeyEvent keyEvent ) {
				if( actionId == EditorInfo.IME_ACTION_DONE ) {
					commitTextEdit(textView);
					return true;
				}
				return false;
			}
		} );
		// Back from the keyboard restores the text from before editing and then commits. For a new
		// sticker originalText is "", so the commit skips the update and the placeholder stays.
		inputText.setOnKeyBackListener( new EditTextEx.OnKeyBackListener() {
			@Override
			public void onKeyBack() {
				inputText.setText( originalText );
				commitTextEdit( inputText );
			}
		} );

		textToolbar = view.findViewById( R.id.text_toolbar );
		// Cancel works like the keyboard back key: it restores the old text and commits it.
		Button button = (Button)view.findViewById( R.id.cancel_edit );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				inputText.setText( originalText );
				commitTextEdit( inputText );
			}
		} );
		button = (Button)view.findViewById( R.id.ok_edit );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				commitTextEdit( inputText );
			}
		} );

		cueAdjustmentView = (CueAdjustmentView)view.findViewById( R.id.bar );
		cueAdjustmentView.setCueChangeListener( this );
        cueAdjustmentView.loadProject(project, movieScene);
		cueAdjustmentView.setMovieManager(movieController);

		View addText = view.findViewById( R.id.add_text );
		View addSticker = view.findViewById( R.id.add_sticker );
        View addStickerCR = view.findViewById( R.id.import_sticker );
		View addFilter = view.findViewById( R.id.add_filter );
		addWidgetButton = view.findViewById( R.id.add_widget );
		helpButton = view.findViewById( R.id.help_btn );
		volumeButton = view.findViewById( R.id.volume_btn );
		View ok = view.findViewById( R.id.ok_btn );
        titleText = (TextView)view.findViewById( R.id.title );

		helpButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				onHelpClicked();
			}
		} );
		ok.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
                saveAndRender();
			}
		} );

		// Toggles the add-widget bubble that holds the text, sticker, import, filter and
		// voice-over buttons.
		addWidgetButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if( bubbleLayout.getVisibility() == View.INVISIBLE )
                    showBubble();
                else
                    hideBubble();
			}
		} );

		// Only one of the bubble and the volume bar is open at a time. The bubble closes first,
		// and showVolumeBar hides the add-widget button.
		volumeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
                hideBubble();
                if( volumeBar.getVisibility() == View.INVISIBLE )
                    showVolumeBar();
                else
                    hideVolumeBar();
			}
		} );
		// Opens the text categories and widget pager in the collapsed panel. onCategoryClick later
		// expands it.
		addText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                hideBubble();
                titleText.setText( R.string.text );
                showCategoriesList();
                showWidgets();
				slidingPanel.setPanelState( SlidingUpPanelLayout.PanelState.COLLAPSED );
			}
		} );

		// Puts the GIF picker over R.id.scene_edit on the back stack. While stickerFragment is
		// non-null, handleBackPress pops it and onGifPicked receives the result.
		addSticker.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                hideBubble();
                hidePanelAndLists();

                stickerFragment = new GiphyFragment();
                stickerFragment.setGifPickListener( selfFragment );

                FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                t.add(R.id.scene_edit, stickerFragment );
                t.addToBackStack("SceneFragment");
                t.commit();
			}
		} );

        // Opens the system content picker. Request code 100 is matched in onActivityResult.
        addStickerCR.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                hideBubble();

                slidingPanel.setPanelState( SlidingUpPanelLayout.PanelState.HIDDEN);

                Intent intent = new Intent();
                intent.setType( "image/*" );
                intent.setAction( Intent.ACTION_GET_CONTENT );
                startActivityForResult(intent, 100 );
			}
		} );

		// Mutes voice-over playback and shows the cue area. Recording itself starts on
		// StartRecordingEvent.
		View recordButton = view.findViewById( R.id.voice_over );
		recordButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideBubble();

				movieController.setVoiceOverEnabled(false);
				cueAdjustmentView.showCueArea();
			}
		} );

		addFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
                hideBubble();

                titleText.setText( R.string.filters );
                showFiltersList();
				slidingPanel.setPanelState( SlidingUpPanelLayout.PanelState.COLLAPSED );
			}
		} );

		View done = view.findViewById( R.id.done );
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				closePanel();
			}
		} );

        // The scale detector sees every event before the switch, so pinchScale is current when
        // ACTION_MOVE reaches handleTouchMove.
        scaleDetector = new ScaleGestureDetector( getActivity(), this );
		previewView.setOnTouchListener( new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch( View view, MotionEvent motionEvent ) {
				float x = motionEvent.getX();
				float y = motionEvent.getY();
                // Exactly two pointers count as multi-touch. With three or more, moves go down the
                // single-finger path.
                boolean isMulti = motionEvent.getPointerCount() == 2;

                scaleDetector.onTouchEvent( motionEvent );
				// getAction() is not masked, so second-pointer down and up events match no case
				// and return false. A pinch is detected instead when a move arrives with two
				// pointers.
				switch( motionEvent.getAction() ) {
					case MotionEvent.ACTION_DOWN:
                        // Only a fresh gesture records the touched sticker and the start point.
                        // Later down events in the same gesture keep them.
                        if( touchMode == 0 ) {
                            PointF pt = new PointF( x, y );
                            PointF posn = new PointF();
                            // Finds the sticker by normalized scene position, not by pixel.
                            screenToNormalized( x, y, posn );
                            touchedSticker = findStickerAt( posn );
                            pendingTap = true;
                            dragging = false;
                            lastTouchPoint = pt;
                        }

                        if( isMulti ) {
                            touchMode = TOUCHBOX_PINCH;
                        } else {
                            touchMode = TOUCHBOX_MOVE;
                        }
						return true;
					case MotionEvent.ACTION_MOVE:
                        handleTouchMove( motionEvent, isMulti );
						return true;
					case MotionEvent.ACTION_UP:
						onTouchRelease();
						return true;
				}
				return false;
			}
		} );

		// Bounding box placed by hand with layout() from the selected sticker's on-screen
		// rectangle.
		boundingBox = (ImageView)view.findViewById( R.id.bounding_box );
		trashButton = view.findViewById( R.id.trash_button );
		trashButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				deleteSelectedSticker();
			}
		} );

		editImageView = (LinearLayout) view.findViewById( R.id.edit_image_view );
		speedButton = (ImageView)view.findViewById( R.id.speed_button );
		speedButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				cycleSpeed();
			}
		} );
		View fontBtn = view.findViewById( R.id.font_button_text );
		fontBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
                showFontPanel();
			}
		} );

		editTextView = (LinearLayout) view.findViewById( R.id.edit_text_view );

		colorButtonFrame = (FrameLayout) view.findViewById(R.id.color_btn_frame);
		PushableImageView colorButton = (PushableImageView) view.findViewById(R.id.font_color_btn);
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( colorButtonFrame.getVisibility() == View.VISIBLE )
					colorButtonFrame.setVisibility( View.INVISIBLE );
                else {
                    colorButtonFrame.setVisibility( View.VISIBLE );
                    backgroundButtonFrame.setVisibility( View.INVISIBLE );
                    animationButtonFrame.setVisibility(View.INVISIBLE);
                }
			}
		});
		backgroundButtonFrame = (FrameLayout) view.findViewById(R.id.background_btn_frame);
		backgroundButton = (PushableImageView) view.findViewById(R.id.background_btn);
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( backgroundButtonFrame.getVisibility() == View.VISIBLE )
					backgroundButtonFrame.setVisibility( View.INVISIBLE );
                else {
                    backgroundButtonFrame.setVisibility( View.VISIBLE );
                    colorButtonFrame.setVisibility( View.INVISIBLE );
                    animationButtonFrame.setVisibility(View.INVISIBLE);
                }
			}
		});
		animationButtonFrame = (FrameLayout)view.findViewById(R.id.animation_button_frame);
		View animationButton = view.findViewById(R.id.animation_btn);
		animationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if( animationButtonFrame.getVisibility() == View.VISIBLE )
                    animationButtonFrame.setVisibility( View.INVISIBLE );
                else {
                    animationButtonFrame.setVisibility( View.VISIBLE );
                    backgroundButtonFrame.setVisibility( View.INVISIBLE );
                    colorButtonFrame.setVisibility( View.INVISIBLE );
                }
			}
		});
		// Both face-track buttons (image toolbar and text toolbar) hand the selection to
		// commitSticker on the scene decoration.
		PushableImageView facetrackButton = (PushableImageView) view.findViewById(R.id.facetrack_button_image);
		facetrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                movieScene.mDecoration.commitSticker( selectedSticker );
			}
		});

		facetrackButton = (PushableImageView) view.findViewById(R.id.facetrack_button_text);
		facetrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                movieScene.mDecoration.commitSticker( selectedSticker );
			}
		});
		final View rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

		// Keep the text toolbar and the input field above the soft keyboard
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if( getActivity() != null ) {
							Rect r = new Rect();
							getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame( r );

							// When the visible window frame is shorter than the content root, the
							// soft keyboard is taken to be open.
							int screenHeight = r.height();
							int rootViewHeight = rootView.getHeight();
							if (inputText.getVisibility() == View.VISIBLE && screenHeight < rootViewHeight) {
								if( keyboardHeight == 0 )
									keyboardHeight = inputText.getHeight();
								
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textToolbar.getLayoutParams();
								// Example: toolbar 100 px and keyboardHeight 400. With 600 px
								// visible the toolbar gets a top margin of 100 and the input is
								// 400 high. With 450 px visible it no longer fits, so the toolbar
								// goes to the top and the input gets the remaining 350.
								if (screenHeight < textToolbar.getHeight() + keyboardHeight) {
									layoutParams.setMargins(0, 0,  0, 0);
									textToolbar.setLayoutParams(layoutParams);
									
									layoutParams = (RelativeLayout.LayoutParams)inputText.getLayoutParams();
									layoutParams.height = screenHeight - textToolbar.getHeight();
									inputText.setLayoutParams(layoutParams);
								} else {
									layoutParams.setMargins(0, (int) (screenHeight - (textToolbar.getHeight() + keyboardHeight)), 0, 0);
									textToolbar.setLayoutParams(layoutParams);
									
									layoutParams = (RelativeLayout.LayoutParams)inputText.getLayoutParams();
									layoutParams.height = keyboardHeight;
									inputText.setLayoutParams(layoutParams);
								}
							}
						}
					}
				});

		// One-shot listener. After the first layout it sets the preview aspect ratio and removes
		// itself.
		previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				previewView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
				updateAspectRatio();
			}
		});

		tutorialView = (TutorialView) view.findViewById(R.id.tutorial);

		overlayLayout = (RelativeLayout) view.findViewById(R.id.overlay);
		countDownText = (TextView) view.findViewById(R.id.countDown);
		return view;
	}

	/**
	 * Converts a point in preview-local pixels to scene units: origin at the preview centre, y
	 * pointing up, and one unit equal to half the content width. Aspect is height over width. A
	 * larger aspect than the view's means side borders, so the content width is height / aspect.
	 * For example a 1000x1000 view with aspect 2 has content 500 wide, and x=750 gives 1.0.
	 */
	private void screenToNormalized( float x, float y, PointF posn ) {
		float width = previewView.getWidth();
		float height = previewView.getHeight();
        float aspect = ProjectManager.getInstance().getCurrentProject().getAspectRatio();

        if( aspect > height / width ) {
            float px = height / aspect;

            posn.x = ( x - width / 2.0f ) / px * 2.f;
            posn.y = -( y - height / 2.0f ) / px * 2.0f;
        } else {
            // The content fills the width here, so both axes divide by the view width and y
            // reaches ±aspect. For example a 1000x1000 view with aspect 0.5 and touch (1000, 250)
            // gives (1, 0.5).
            posn.x = ( x - width / 2.0f ) / width * 2.0f;
            posn.y = -( y - height / 2.0f ) / width * 2.0f;
        }
	}

	/**
	 * forEditing picks between restyling the selected text sticker and posting a new one in that
	 * font.
	 */
	private void addTextWithFont( int index, boolean forEditing ) {
		String fontFamily = DPTextInfo.getFontName(index);
        Analytics.getInstance().logTextWidgetFont( fontFamily );

        if( forEditing )
            changeFont( fontFamily );
        else
            addTextSticker( fontFamily, BlendMode.BLEND_NORMAL );
	}

	/**
	 * Capture callback from saveAndRender. It stores the frame as the scene thumbnail, saves in
	 * the background with no listener, and asks the hosting EditorActivity to close this fragment.
	 */
	private void applyBitmapBackground( Bitmap bitmap ) {
		hideProgressDialog();

		movieScene.setThumbImage( bitmap );	// Save thumbnail

		ProjectManager.getInstance().getCurrentProject().saveInBackground(null);
		notifyEditorDone();
	}

	public void handleBackPress() {
		// If the sticker picker is open, it is popped instead. It is reported as a null pick with
		// id 500, so onGifPicked resets the edit state as if the picker had been dismissed.
		if( stickerFragment != null ) {
			getActivity().getSupportFragmentManager().popBackStack();

			onGifPicked( (GifSettings)null, 500 );
			return;
		}

		// An open sliding panel is closed before back is treated as leaving the editor.
		if( slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN ) {
			hidePanelAndLists();
			return;
		}

		// Exit needs two presses within 6 s. For example a press at t=0 shows the notice, a press
		// at t=4000 saves and renders, and a press at t=7000 would show the notice again.
		long t = System.currentTimeMillis();
		if( lastBackPressTime == -1 || System.currentTimeMillis() - lastBackPressTime > 6000 ) {
			String msg = getActivity().getString(R.string.back_notice);

			toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT );
			toast.show();

			lastBackPressTime = t;
			return;
		}

        if( toast != null)
		toast.cancel();

        saveAndRender();
	}

	/**
	 * Pinch-resizes or drags the selected sticker. A two-pointer move scales it; a single-finger
	 * move only acts in TOUCHBOX_MOVE mode.
	 */
	private void handleTouchMove( MotionEvent event, boolean isMulti ) {
        if( isMulti ) {
            // A pinch is ignored during a drag or with nothing selected. It also cancels any
            // pending tap or tap selection.
            if (dragging || selectedSticker == null)
                return;

            touchMode = TOUCHBOX_PINCH;
            touchedSticker = null;
            pendingTap = false;

            // Scales the on-screen rectangle about its centre by the latest incremental factor.
            // The result is stored as the new bounds, so successive moves compound.
            RectF bounds = getStickerRect(selectedSticker);
            float dx = bounds.centerX();
            float dy = bounds.centerY();

            Matrix matrix = new Matrix();
            matrix.postScale(pinchScale, pinchScale, dx, dy);

            RectF scaledBounds = new RectF();
            matrix.mapRect(scaledBounds, bounds);
            Log.d("SceneFragment", "PINCH:width=" + scaledBounds.width() + " height=" + scaledBounds.height());

            // Smaller results are dropped, so a sticker cannot shrink below 100 px on either side.
            // For example a 120x120 box with factor 0.8 would be 96x96, and the bounds stay
            // unchanged.
            if (scaledBounds.width() > 100 && scaledBounds.height() > 100) {
                scaledBounds = mapRectToScene(scaledBounds);
                selectedSticker.setBounds( scaledBounds );
            }
            // While the sticker is manipulated it is drawn with render_normal and centered.
            // onTouchRelease switches it back to render_current.
            selectedSticker.renderType = DPPostedSticker.RenderType.render_normal;
            selectedSticker.centered = true;
            updateBoundingBox(true);
            return;
        }

        if( touchMode != TOUCHBOX_MOVE )
            return;

		float x = event.getX();
		float y = event.getY();
		float dx = x - lastTouchPoint.x;
		float dy = y - lastTouchPoint.y;

		// The drag threshold is measured from the down point, 30 px on either axis. Crossing it
		// selects the touched sticker (null deselects) and ends tap handling.
		if( ( Math.abs( dx ) > 30 || Math.abs( dy ) > 30)  && !dragging ) {
			dragging = true;
			selectSticker( touchedSticker );
			touchedSticker = null;
			pendingTap = false;
		}

		if( dragging && selectedSticker != null ) {
			// Only supports moving for now
			RectF bounds = getStickerRect( selectedSticker );

			// Moves the on-screen rectangle by the delta since the previous move and converts it
			// back to scene space. Updating lastTouchPoint makes each delta incremental.
			float x0 = bounds.left + dx;
			float y0 = bounds.top + dy;

			RectF newBounds = new RectF(x0, y0, x0 + bounds.width(), y0 + bounds.height());
			newBounds = mapRectToScene( newBounds );
            selectedSticker.moveTo(newBounds.left, newBounds.top);
			lastTouchPoint = new PointF( x, y );

			bounds = getStickerRect( selectedSticker );
            selectedSticker.renderType = DPPostedSticker.RenderType.render_normal;
            selectedSticker.centered = true;
			updateBoundingBox(true);
			// Trash hover is tested against the finger position, so releasing over the trash
			// deletes the sticker.
			updateTrashHover( x, y );
		}
	}

	/**
	 * Inverts viewMatrix to turn a pixel rectangle into scene units. Matrix.mapRect returns a
	 * sorted rectangle, so with the flipped y axis "top" is the smaller scene y, matching what
	 * getStickerRect maps forward.
	 */
	private RectF mapRectToScene( RectF rect ) {
		updateViewMatrix();

		Matrix invert = new Matrix();
		viewMatrix.invert(invert);
		RectF ret = new RectF();
		invert.mapRect(ret, rect);
		return ret;
	}

	/**
	 * Finds the content area inside the preview in parent coordinates, removing side or top/bottom
	 * borders, then scales by half the content width with y negated and centres it. For example a
	 * preview at (0,100), 1000x1000, aspect 0.5, gives px = 500·nx + 500 and py = −500·ny + 600,
	 * so (1, 0.5) maps to (1000, 350).
	 */
	private void updateViewMatrix() {
		float width = previewView.getWidth();
		float height = previewView.getHeight();

		float x = previewView.getX();
		float y = previewView.getY();
        float aspect = ProjectManager.getInstance().getCurrentProject().getAspectRatio();

        if( aspect > height / width ) {
            float px = height / aspect;
            float borderWidth = width - px;
            x += borderWidth / 2.0f;
            width = px;
        } else {
            float py = width * aspect;
            float borderHeight = height - py;
            y += borderHeight / 2.0f;
            height = py;
        }

        viewMatrix = new Matrix();
		viewMatrix.setScale( width / 2.0f, -width / 2.0f );
		viewMatrix.postTranslate( x + width / 2, y + height / 2 );
	}

	/**
	 * show=false only repositions the box. Visibility changes only on show=true, or to GONE when
	 * there is no selection.
	 */
	private void updateBoundingBox( boolean show ) {
		if( selectedSticker == null ) {
			if( boundingBox != null )
				boundingBox.setVisibility( View.GONE );
			return;
		}

		RectF rect = getStickerRect( selectedSticker );
		boundingBox.layout( (int)rect.left, (int)rect.top, (int)( rect.left + rect.width() ), (int)( rect.top + rect.height() ) );
		if( show )
			boundingBox.setVisibility( View.VISIBLE );
	}

	private RectF getStickerRect( DPPostedSticker sticker ) {
		updateViewMatrix();

		RectF rect = sticker.getBounds();
		RectF ret = new RectF();
		viewMatrix.mapRect( ret, rect );
		return ret;
	}

	/**
	 * sk holds the selection from before this gesture, so a tap on an already selected text
	 * sticker can be told apart from the tap that first selects it.
	 */
	private void onTouchRelease() {
		DPPostedSticker sk = selectedSticker;
		// A touched sticker that never became a drag is selected on release. A tap on empty space,
		// with no drag or pinch, clears the selection.
		if( touchedSticker != null ) {
			selectSticker( touchedSticker );
			touchedSticker = null;
		} else if( pendingTap ) {
			selectSticker( null );
		}

		// After every gesture the selection goes back to render_current with recomputed bounds,
		// and the bounding box is hidden.
		if( selectedSticker != null ) {
            selectedSticker.renderType = DPPostedSticker.RenderType.render_current;
            selectedSticker.centered = false;
            if( boundingBox != null )
                boundingBox.setVisibility( View.GONE );	// Hide the bounding box

            selectedSticker.computeBounds();

            boolean shouldDelete = consumeTrashHover();
            if( shouldDelete )
				deleteSelectedSticker();

            // Text editing opens only on a plain tap (move mode, no drag, no pinch) on a text
            // sticker that was already selected. The first tap selects it and the second opens the
            // keyboard.
            if( !shouldDelete && touchMode == TOUCHBOX_MOVE && !dragging && sk == selectedSticker && selectedSticker.isText() ) {
                editingTextSticker = selectedSticker;
                beginTextEdit();
            }
		}
		touchMode = 0;
		dragging = false;
		pendingTap = false;
	}

	/**
	 * Rewinds to 0 and pauses before changing the decoration, the same order the other edit paths
	 * use. It then rebuilds the cue lines, reloads the player and resets the toolbars.
	 */
	private void deleteSelectedSticker() {
        movieController.seekTo( 0.f, true );
        movieController.pause();

        movieScene.mDecoration.removeSticker( selectedSticker );
        selectedSticker = null;

        cueAdjustmentView.rebuildCueLines();
		refreshScene();
        setEditorView( DPEditorViewKind.DPEditorViewNone );
        trashButton.setVisibility(View.GONE);
	}

	/**
	 * The icon shows whatever the decoration's getAnimSpeed returns for the selection. With no
	 * selection nothing happens.
	 */
	private void cycleSpeed() {
		if( selectedSticker != null ){
            updateSpeedIcon(movieScene.mDecoration.getAnimSpeed(selectedSticker));
		}
	}

	/**
	 * speed_fast shows icon 2 and speed_normal icon 1. Any other value, including null, shows icon
	 * 0.
	 */
	private void updateSpeedIcon(DPPostedSticker.AnimSpeed speed) {
		if( speed == DPPostedSticker.AnimSpeed.speed_fast )
			speedButton.setImageResource( R.drawable.btn_gif_speed_2 );
        else if( speed == DPPostedSticker.AnimSpeed.speed_normal )
			speedButton.setImageResource( R.drawable.btn_gif_speed_1 );
		else
			speedButton.setImageResource( R.drawable.btn_gif_speed_0 );
	}

	/**
	 * Either edit toolbar hides the volume and help buttons, and the default branch brings them
	 * back. Every kind also closes the bubble and the volume bar.
	 */
	private void setEditorView( DPEditorViewKind kind ) {
		switch (kind) {
		case DPEditorViewKindSticker:
			editTextView.setVisibility(View.GONE);
			editImageView.setVisibility(View.VISIBLE);
			volumeButton.setVisibility(View.GONE);
			helpButton.setVisibility(View.INVISIBLE);
			break;
        case DPEditorViewKindTextSticker:
            editTextView.setVisibility(View.VISIBLE);
            editImageView.setVisibility(View.GONE);
            volumeButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.INVISIBLE);
            break;
		default:
			editTextView.setVisibility(View.GONE);
			editImageView.setVisibility(View.GONE);
			volumeButton.setVisibility(View.VISIBLE);
			helpButton.setVisibility(View.VISIBLE);
		}

		hideBubble();
		hideVolumeBar();
	}

    /**
     * Non-empty text replaces the sticker's text info with a copy holding the new text, then
     * rebuilds cues, the player and the bounds. Empty text leaves the sticker as it was. The
     * keyboard, input and toolbar are hidden in both cases.
     */
    private void commitTextEdit( TextView textView ) {
        if( editingTextSticker == null )
            return;

        String text = inputText.getText().toString();
		if( !text.isEmpty() ) {
			DPTextInfo textInfo = editingTextSticker.getTextInfo();
            if( textInfo != null ) {
				movieController.seekTo(0.f, true);
                movieController.pause();

                textInfo = new DPTextInfo(textInfo, text);
                movieScene.mDecoration.updateStickerInfo(editingTextSticker, textInfo);
				cueAdjustmentView.rebuildCueLines();
				refreshScene();
				editingTextSticker.computeBounds();
			}
		}

		hideKeyboard( textView );

		inputText.setVisibility( View.GONE );
		textToolbar.setVisibility( View.GONE );

        TutorialManager tutorialManager = TutorialManager.getInstance();
        // While the tutorial is locked, committing non-empty text records the edit_titletext step.
        // saveAndRender checks that step before it will save.
        if( !tutorialManager.isUnlocked() && !text.isEmpty() ) {
            tutorialManager.actionStates.add(TutorialManager.ActionState.edit_titletext);
            tutorialManager.save();
            if (tutorialView != null)
                tutorialView.refresh();
        }
	}

	/**
	 * A new text sticker starts with placeholder text, the font index for fontFamily, motion type
	 * 0 and no face tracking. It is selected at once so the text toolbar appears.
	 */
	private void addTextSticker( String fontFamily, BlendMode blendMode  ) {
		DPTextInfo info = new DPTextInfo( getActivity().getString( R.string.text_sticker_placeholder ), blendMode );
		info.fontType = DPTextInfo.indexOfFontName( fontFamily );
		info.motionType = 0;
		info.faceTracking = false;

        movieController.seekTo( 0.f, true );
        movieController.pause();

        DPPostedSticker sticker = movieScene.mDecoration.addTextSticker( info );
        selectSticker( sticker );

		cueAdjustmentView.rebuildCueLines();
		refreshScene();
	}

	/**
	 * Only text stickers. The font index is written into the sticker's existing text info, which
	 * is then passed to updateStickerInfo.
	 */
	private void changeFont( String fontFamily ) {
		if( selectedSticker != null && selectedSticker.isText() ) {
			DPTextInfo textInfo = selectedSticker.getTextInfo();
			textInfo.fontType = DPTextInfo.indexOfFontName( fontFamily );

			movieController.seekTo( 0.f, true );
			movieController.pause();

			movieScene.mDecoration.updateStickerInfo( selectedSticker, textInfo );
			cueAdjustmentView.rebuildCueLines();
			refreshScene();
		}
	}

    /**
     * The placeholder text opens as an empty field. originalText keeps the starting value for
     * cancel and back, which restore it.
     */
    private void beginTextEdit() {
        if( !selectedSticker.isText() )
            return;

        hidePanelAndLists();

        String text = selectedSticker.getTextInfo().text;
        if( text.equals( getActivity().getString( R.string.text_sticker_placeholder ) ) )
            text = "";

        originalText = text;

		inputText.setText( text );
		inputText.setVisibility( View.VISIBLE );
		textToolbar.setVisibility( View.VISIBLE );
		inputText.requestFocus();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputText, InputMethodManager.SHOW_FORCED);
	}

	private void hideKeyboard(TextView textView) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow( textView.getWindowToken(), 0 );
	}

	/**
	 * Closing works only when the host activity is an EditorActivity. Otherwise nothing happens.
	 */
	private void notifyEditorDone() {
		if( getActivity() instanceof EditorActivity ) {
			((EditorActivity)getActivity()).closeSceneFragment();
		}
	}
    
    /**
     * Reloads the scene into the player. cueAdjustmentView is null during the first call from
     * onCreateView.
     */
    private void refreshScene() {
        movieController.setScene( movieScene );
        if( cueAdjustmentView != null )
            cueAdjustmentView.showPauseButton();
    }

	/**
	 * Searches while holding the decoration's monitor. Returns null if the scene or its decoration
	 * is missing.
	 */
	public DPPostedSticker findStickerAt( PointF posn ) {
		try {
			DPDecoration decoration = movieScene.mDecoration;
			synchronized( decoration ) {
				return decoration.findStickerAt( posn );
			}
		} catch( NullPointerException e ) {
			Logger.errorWithThrowable(this, "Null Pointer Exception", e);
			return null;
		}
	}

	@Override
	public void onActivityResult( int from, int result, Intent data ) {
		// Request code 100 comes from the import button. A URI that cannot be turned into a file
		// path shows a toast; otherwise the file is loaded as a sticker. The scene is refreshed
		// for any result under this code.
		if( from == 100 ) {
			if( result == Activity.RESULT_OK ) {
				Uri uri = data.getData();
				String filepath = FileNameUtils.getPath( getActivity(), uri );
				if( filepath == null )
					Toast.makeText( getActivity(), R.string.cannot_import_file, Toast.LENGTH_LONG ).show();
				else {
					Analytics.getInstance().logStickerAdded( "CameraRoll" );
					loadStickerAsync( new GifSettings(filepath) );
				}
			}

			refreshScene();
		}
	}

	/**
	 * Builds the DPSticker off the UI thread. onPostExecute places it and dismisses the loading
	 * dialog on the UI thread.
	 */
	private class StickerLoadTask extends AsyncTask<GifSettings,Integer,DPSticker> {

		@Override
		protected DPSticker doInBackground( GifSettings... params ) {
			GifSettings setting = params[0];

			return new DPSticker(setting, null, null);
		}

		@Override
		protected void onPostExecute( DPSticker sticker ) {
			super.onPostExecute( sticker );

            placeSticker( sticker );

            hideProgressDialog();
		}
	}

	private void loadStickerAsync(GifSettings gifSettings) {
		// Null settings only clear the dialog and refresh the player.
		if( gifSettings == null ) {
            hideProgressDialog();
            refreshScene();
			return;
		}

		// An existing dialog, such as the cancelable download dialog from onGifPicked, is kept but
		// made non-cancelable while loading runs. Otherwise a new one is shown.
		if( progressDialog != null ) {
			progressDialog.setCancelable( false );
		} else {
			progressDialog = LoadingDialogs.createLoadingDialog( getActivity() );
			progressDialog.show();
		}

		StickerLoadTask task = new StickerLoadTask();
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, gifSettings );
	}

    /**
     * Puts a loaded sticker into the scene according to editState. For example with editState 1
     * the picker opened on resume; after the pick this marks the sticker mFullScreenOrg, hands it
     * to findPostedSticker, sets state 5, and applyEditState then inserts a default text sticker.
     */
    private void placeSticker( DPSticker sticker ) {
        TutorialManager tutorialManager = TutorialManager.getInstance();

        switch (editState) {
            case 1:
            case 3:
                sticker.mFullScreenOrg = true;
                editState = 5;
                movieScene.findPostedSticker(sticker);
                applyEditState();

                // The select_background tutorial step is added only once, and only while the
                // tutorial is locked.
                if (!tutorialManager.isUnlocked() && !tutorialManager.actionStates.contains(TutorialManager.ActionState.select_background)) {
                    tutorialManager.actionStates.add(TutorialManager.ActionState.select_background);
                    tutorialManager.save();
                    if (tutorialView != null)
                        tutorialView.refresh();
                }
                break;
            case 2:
            case 4:
                sticker.mFullScreenOrg = true;
                editState = 0;
                movieScene.findPostedSticker(sticker);
                applyEditState();
                break;

            // Outside the guided flow the sticker is posted as a normal overlay.
            default:
                movieScene.postSticker(sticker);
                cueAdjustmentView.rebuildCueLines();
                refreshScene();
                break;
        }
    }

	/**
	 * Builds an image-plus-text compound sticker on the calling thread and inserts it. The loading
	 * dialog opens and closes within this one call.
	 */
	private void addStickerFromTemplate(GifSettings settings, StickerInfo info, DPTextInfo textInfo) {
		if( settings == null ) {
            hideProgressDialog();
            refreshScene();
			return;
		}

		if( progressDialog != null ) {
			progressDialog.setCancelable( false );
		} else {
			progressDialog = LoadingDialogs.createLoadingDialog( getActivity() );
			progressDialog.show();
		}

        DPSticker sticker = new DPSticker(settings, null, null);
        // enabled=true turns looping off, and version becomes the frame at which the text starts.
        // Null fields keep the sticker's defaults.
        if (info.enabled != null)
            sticker.mLooping = !info.enabled;

        DPCompoundPostedSticker csticker = new DPCompoundPostedSticker(sticker, textInfo);
        if (info.version != null)
            csticker.mTextStartFrame = info.version;

        movieScene.mDecoration.insertSticker(csticker);
        cueAdjustmentView.rebuildCueLines();
        refreshScene();

        hideProgressDialog();
	}

	/**
	 * Fills text info from StickerInfo fields as the code reads them: previewUrl as text, imageUrl
	 * as font name, settings as insets, name as text colour, type as image URL, extras as layout,
	 * category as background colour.
	 */
	private void addStickerFromItem( StickerInfo info ) {
		String text = getActivity().getString(R.string.text_sticker_placeholder);
		if (info.previewUrl != null)
			text = info.previewUrl;
		DPTextInfo textInfo = new DPTextInfo( text, BlendMode.BLEND_NORMAL );
		textInfo.fontType = DPTextInfo.indexOfFontName(info.imageUrl);
		textInfo.motionType = 0;

		if (info.settings != null) {
			JSONObject setting = info.settings;
			// Insets arrive as JSON strings. A missing key is logged, and insets set before it are
			// kept.
			try {
				textInfo.insets.top = Float.parseFloat(setting.getString("top"));
				textInfo.insets.bottom = Float.parseFloat(setting.getString("bottom"));
				textInfo.insets.left = Float.parseFloat(setting.getString("left"));
				textInfo.insets.right = Float.parseFloat(setting.getString("right"));
			} catch (JSONException e) {
				Logger.errorWithThrowable(this, "JSON Exception", e);
			}
		}

		if (info.name != null) {
			textInfo.setTextColor(Color.parseColor( info.name) );
		}

        movieController.seekTo( 0.f, true );
        movieController.pause();

        // A type value switches to the compound template path, which skips the text-only layout
        // below.
        if( info.type != null ) {
			HashMap<String, Object> photos = new HashMap<>();
			photos.put("url", info.type);

			GifSettings settings = new GifSettings(photos);
			settings.blendMode = BlendMode.BLEND_NORMAL;
			settings.tracking = false;

			addStickerFromTemplate(settings, info, textInfo);
			return;
		}

		textInfo.motionType = 0;
		textInfo.faceTracking = false;

        if (info.extras != null) {
			// text Box presets
            float w = ProjectManager.getInstance().getCurrentProject().getVideoWidth();
            float h = ProjectManager.getInstance().getCurrentProject().getVideoHeight();
			// Example for a 1080x1920 video: escale = (1920/1080)/1.5 ≈ 1.185, so an extras y of
			// 0.5 becomes about −0.59.
			float escale = (h / w) / 1.5f;
            JSONObject extras = info.extras;
            try {
                textInfo.x = Float.parseFloat(extras.getString("x"));
                textInfo.y = -Float.parseFloat(extras.getString("y")) * escale;

                float ww = Float.parseFloat(extras.getString("width"));
                textInfo.scale = ww > 0 ? ww : 1.0f;

				// The box aspect is width over height in video pixels. For example ww=0.5, wh=0.25
				// on 1080x1920 gives 540/480 = 1.125. A width of 0 or less gives scale 1.
				float wh = Float.parseFloat(extras.getString("height"));
				if (wh > 0)
					textInfo.boxAspect = (ww * w) / (wh * h);
            } catch (JSONException e) {
                Logger.errorWithThrowable(this, "JSON Exception", e);
            }

			if (info.category != null)
				textInfo.setBgColor(Color.parseColor(info.category));
        }

        movieScene.mDecoration.addTextSticker( textInfo );
        cueAdjustmentView.rebuildCueLines();
        refreshScene();
	}

	/**
	 * Resets the old selection's rendering and bounds, and commits any open text edit before
	 * switching. Then the matching toolbar is set up, or for null everything is closed. The
	 * bounding box is positioned but stays hidden until a gesture shows it.
	 */
	public void selectSticker( DPPostedSticker sticker ) {
		if( selectedSticker != null && selectedSticker != sticker ) {
			selectedSticker.renderType = DPPostedSticker.RenderType.render_normal;
            selectedSticker.centered = false;
            if( boundingBox != null )
                boundingBox.setVisibility( View.GONE );	// Hide the bounding box
			selectedSticker.computeBounds();
		}

        if( inputText.getVisibility() == View.VISIBLE )
            commitTextEdit( inputText );

		selectedSticker = sticker;
		if( selectedSticker != null  ) {
            if( selectedSticker.isText() ) {
                setEditorView(DPEditorViewKind.DPEditorViewKindTextSticker);
                // Compound stickers hide the background colour button. Plain text stickers show
                // it.
                if( selectedSticker.getClass() == DPCompoundPostedSticker.class )
                    backgroundButton.setVisibility(View.INVISIBLE);
                else
                    backgroundButton.setVisibility(View.VISIBLE);
            } else {
                updateSpeedIcon( selectedSticker.getSpeed() );
                setEditorView(DPEditorViewKind.DPEditorViewKindSticker);
            }

            trashButton.setVisibility( View.VISIBLE );

            updateBoundingBox(false);
		} else {
			editingTextSticker = null;
            closePanel();
            setEditorView(DPEditorViewKind.DPEditorViewNone);
            trashButton.setVisibility( View.GONE );
        }
	}

	private void updateAspectRatio() {
		float aspect = ProjectManager.getInstance().getCurrentProject().getAspectRatio();
		previewView.setAspectRatio( aspect );
	}

	/**
	 * Distance from the finger to the trash centre, converted from pixels to dp. Under 50 dp
	 * counts as hovering. For example 120 px at density 3 is 40 dp, which hovers. Only a change of
	 * state starts a scale animation.
	 */
	private void updateTrashHover( float x, float y ) {
		float otherX = trashButton.getX() + trashButton.getWidth() / 2;
		float otherY = trashButton.getY() + trashButton.getHeight() / 2;

		//Find the square of the distance from the center of the view to
		//the given point.
		float distCenterSq = (x - otherX) * (x - otherX)
				+ (y - otherY) * (y - otherY);

		distCenterSq = (int)Math.sqrt(distCenterSq);
		boolean hovered = DensityUtils.pxToDp( getContext(), (int)distCenterSq) < 50;
		if( !trashHovered && hovered ) {
			showTrashHighlight();
			trashHovered = true;
		} else if( trashHovered && !hovered ) {
			hideTrashHighlight();
			trashHovered = false;
		}
	}

	private void showTrashHighlight() {
		Animation scale = AnimationUtils.loadAnimation(getContext(), R.anim.scale_trash_in);
		trashButton.startAnimation( scale );
	}

	private void hideTrashHighlight() {
		Animation scale = AnimationUtils.loadAnimation(getContext(), R.anim.scale_trash_out);
		trashButton.startAnimation( scale );
	}

	/**
	 * Returns the hover state and clears it. The trash animation is cleared only when hovering was
	 * true.
	 */
	private boolean consumeTrashHover() {
		boolean ret = trashHovered;
		trashHovered = false;
		if( ret == true )
			trashButton.clearAnimation();
		return ret;
	}

	/**
	 * Finds the tapped swatch's index and passes that colour to setStickerStart for the selection.
	 * Any tap closes the colour frame.
	 */
	public void onClickFontColor( View view ) {
		int vid = view.getId();
		for( int i = 0; i < fontColorIds.length; i++ ) {
			if( vid == fontColorIds[i] ) {
				movieScene.mDecoration.setStickerStart( fontColorValues[i], selectedSticker );
			}
		}

		colorButtonFrame.setVisibility( View.INVISIBLE );
	}

	/**
	 * Same matching as the font colours, using the background colour table and setStickerEnd.
	 */
	public void onClickBackColor( View view ) {
		int vid = view.getId();
		for( int i = 0; i < backColorIds.length; i++ ) {
			if( vid == backColorIds[i] ) {
				movieScene.mDecoration.setStickerEnd( backColorValues[i], selectedSticker );
			}
		}

		backgroundButtonFrame.setVisibility(View.INVISIBLE);
	}

	public void onClickAnimation( View view ) {
		int vid = view.getId();
		for( int i = 0; i < animationIds.length; i++ ) {
			if( vid == animationIds[i] ) {
                movieScene.mDecoration.setMotionType( i, selectedSticker );
			}
		}
        animationButtonFrame.setVisibility(View.INVISIBLE);
	}

    /**
     * Help mode starts only while neither edit toolbar is visible.
     */
    private void onHelpClicked() {
        if( editTextView.getVisibility() != View.VISIBLE && editImageView.getVisibility() != View.VISIBLE )
            tutorialView.startHelpMode( getActivity() );
    }

    /**
     * showFontsList hides the panel first, so setting COLLAPSED must come after it or the panel
     * would stay hidden.
     */
    private void showFontPanel() {
        hideBubble();
        titleText.setText( R.string.font );
        showFontsList();
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Fades in only from INVISIBLE, so repeated calls do not restart the animation.
     */
    private void showBubble() {
        if( bubbleLayout.getVisibility() == View.INVISIBLE ) {
            Animation fadeIn = AnimationUtils.loadAnimation( getActivity(), android.R.anim.fade_in );
            bubbleLayout.startAnimation( fadeIn );
            bubbleLayout.setVisibility( View.VISIBLE );
        }
    }

    private void hideBubble() {
        if( bubbleLayout.getVisibility() == View.VISIBLE ) {
            Animation fadeOut = AnimationUtils.loadAnimation( getActivity(), android.R.anim.fade_out );
            bubbleLayout.startAnimation( fadeOut );
            bubbleLayout.setVisibility( View.INVISIBLE );
        }
    }

    private void showVolumeBar() {
        volumeBar.setVisibility( View.VISIBLE );
        addWidgetButton.setVisibility(View.GONE );
    }

    private void hideVolumeBar(){
        volumeBar.setVisibility( View.INVISIBLE );
        addWidgetButton.setVisibility( View.VISIBLE );
    }

    private void showFiltersList() {
        if( filtersList.getAdapter() == null )
            filtersList.setAdapter( filterAdapter );
        filtersList.setVisibility( View.VISIBLE );
    }

    private void hideFiltersList() {
        filtersList.setVisibility(View.INVISIBLE);
    }

    private void showCategoriesList() {
        if( categoriesList.getAdapter() == null )
            categoriesList.setAdapter( categoryAdapter );
        categoriesList.setVisibility(View.VISIBLE);
    }

    private void hideCategoriesList() {
        categoriesList.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the panel and every other list so the font list is the only one shown.
     */
    private void showFontsList() {
        hidePanelAndLists();

        if( fontsList.getAdapter() == null )
            fontsList.setAdapter( fontAdapter );
        fontsList.setVisibility(View.VISIBLE);
    }

    private void hideFontsList() {
        fontsList.setVisibility(View.INVISIBLE);
    }

    private void showWidgets() {
        if( widgetsPagerView.getAdapter() == null )
            widgetsPagerView.setAdapter( stickerPagerAdapter );
        widgetsPagerView.setVisibility(View.VISIBLE);
    }

    private void hideWidgets() {
        widgetsPagerView.setVisibility(View.INVISIBLE);
    }

    private void closePanel() {
        trashButton.setVisibility( View.GONE );
        hidePanelAndLists();
    }

    /**
     * Hides the panel and all four lists together. Their adapters stay attached.
     */
    private void hidePanelAndLists() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        hideFiltersList();
        hideFontsList();
        hideCategoriesList();
        hideWidgets();
    }

    /**
     * While the tutorial is locked and no title text has been committed, an alert is shown instead
     * of saving. Otherwise the selection is set to render_normal before the frame capture, and the
     * loading dialog stays up until applyBitmapBackground hides it.
     */
    private void saveAndRender() {
        TutorialManager tutorialManager = TutorialManager.getInstance();
        if( !tutorialManager.isUnlocked() && !tutorialManager.actionStates.contains(TutorialManager.ActionState.edit_titletext) ) {
            if (tutorialView != null)
                tutorialView.showEditTextAlert();
        } else {
            if( selectedSticker != null )
                selectedSticker.renderType = DPPostedSticker.RenderType.render_normal;

            ProjectManager.getInstance().getCurrentProject().updateMusicLinks();

            progressDialog = LoadingDialogs.createLoadingDialog( getActivity() );
            progressDialog.show();

            // The capture listener saves the thumbnail and closes the editor
            previewView.captureFrame();
        }
    }

	/**
	 * Acts only when editState differs from the last handled value. An unchanged 0 just refreshes
	 * the tutorial. State 5 resets editState to 0 while lastEditState stays 5, so the next call
	 * records 0 and does nothing else.
	 */
	private void applyEditState() {
		if( lastEditState == editState ) {
            if( lastEditState == 0 && tutorialView != null )
                tutorialView.refresh();
            return;
        }

		lastEditState = editState;

		switch (editState) {
			case 1:
			case 2: {
				// Add sticker
				hidePanelAndLists();

                // Same picker as the sticker button, but opened with mode 1 and the search text
                // "abstract".
                stickerFragment = new GiphyFragment();
                stickerFragment.setGifPickListener( selfFragment );

                Bundle args = new Bundle();
				args.putInt("mode", 1);
				args.putString("text", "abstract");

                stickerFragment.setArguments(args);

				FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
				t.add(R.id.scene_edit, stickerFragment );
				t.addToBackStack("SceneFragment");
				t.commit();
			}
			break;
			case 5:
				//	show font panel
				showFontPanel();
				//	insert default text
				addTextSticker( DPTextInfo.getFontName(0), BlendMode.BLEND_NORMAL );
				editState = 0;
				break;
			default:
                break;
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Subscribes to the recording and playback events while visible. onPause unsubscribes in
		// reverse order.
		EventBus.getDefault().register( this );
		movieController.setActive( true );

		if( movieController.needsRefresh() )
			refreshScene();

		applyEditState();
	}

	@Override
	public void onPause() {
		super.onPause();

		movieController.setActive( false );
		EventBus.getDefault().unregister( this );
		// Commits any text still being edited so leaving the screen does not lose it.
		commitTextEdit( inputText );

        movieController.pause();
	}

	private void clearProjectListener() {
		ProjectManager.getInstance().getCurrentProject().saveInBackground( null );
	}

	/**
	 * Creates a new file from the project and sets up an AAC, MPEG-4 recorder from the microphone
	 * at 48 kHz and 128 kbps, then prepares it. Only the flags report the result; start comes
	 * later from startRecorderWhenReady.
	 */
	private void startRecording() {

		recordingPrepared = false;
		recordingFailed = false;

		recordingFile = project.createVideoFile();
		recorder = new MediaRecorder();
		recorder.setAudioSamplingRate(48000);
		recorder.setAudioEncodingBitRate(128000);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(recordingFile.getPath());

		synchronized( recordingPrepared  ) {

			try {
				recorder.prepare();
				recordingPrepared = true;
				recordingFailed = false;
			}catch (IllegalStateException e) {
				e.printStackTrace();
				recordingFailed = true;
			}catch(IOException e){
				e.printStackTrace();
				Logger.error(this, "MediaRecorder prepare() failed");
				recordingFailed = true;
			}
		}
	}

	/**
	 * Polls every 10 ms until prepare has finished. If prepare failed it returns without starting.
	 * A failed start is only printed.
	 */
	private void startRecorderWhenReady() {
		synchronized(recordingPrepared) {
			while( !recordingPrepared ) {
				if( recordingFailed )
					return;

				try {
					Thread.sleep( 10 );
				} catch( InterruptedException e ) {

				}
			}
		}

		try {
			recorder.start();
			Log.d("SceneFragment", "Record Start!");
		}catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPlaybackPosition( float time ) {
		// CueChangeListener callback. The position is handed to the handler, and negative values
		// are ignored there.
		postProgress(time);
	}

	@Override
	public void onRangeChanged( float time0, float time1 ) {

	}

	@Override
	public void onCueSeek( float relativeTime ) {

	}

	private void postProgress( final float positionValue ) {
		handler.post(new Runnable() {
			public void run() {
				if(positionValue >= 0.f) {
					cueAdjustmentView.setPlayingPosition(positionValue);
				}
			}
		});
	}

	/**
	 * Categories loaded by CategoryAdapter are forwarded to the widget pager.
	 */
	@Override
    public void onCategoriesLoaded( List<StickerCategory> categories ) {
        stickerPagerAdapter.addCategories( categories );
	}

	/**
	 * Called through the holder callback registered in onCreateView. The player is notified first,
	 * then the shared EGL context is prepared.
	 */
	@Override
	public void surfaceCreated( SurfaceHolder surfaceHolder ) {
		movieController.onSurfaceCreated();

        EglContextManager.getInstance().prepare();
	}

	@Override
	public void surfaceChanged( SurfaceHolder surfaceHolder, int i, int i2, int i3 ) {

	}

	@Override
	public void surfaceDestroyed( SurfaceHolder surfaceHolder ) {
		movieController.onSurfaceDestroyed();
	}

	/**
	 * Expands the panel and pages to the tapped category's position.
	 */
	@Override
	public void onCategoryClick( int position, String slug ) {
		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		widgetsPagerView.setCurrentItem( position );
	}

	/**
	 * fromId 500 is the GIF picker; handleBackPress also sends it with null settings. Null from
	 * the picker under editState 1 removes the scene and saves; under 2 it only resets the state.
	 * Non-null settings are downloaded into the project's sticker folder behind a cancelable
	 * dialog, then loaded.
	 */
	@Override
	public void onGifPicked( GifSettings settings, int fromId ) {
		hidePanelAndLists();

		if( fromId == 500 ) {
			stickerFragment = null;
			if( settings == null ) {
				if( editState == 1 ) {
					editState = 0;
					updateMusicLinksAndCommit();
				} else if( editState == 2 ) {
					editState = 0;
				}
				lastEditState = 0;
			}

			Analytics.getInstance().logStickerAdded( "Giphy" );
		} else
			Analytics.getInstance().logStickerAdded( "PocketVideo" );

		if( settings == null )
			return;

		File dir = ProjectManager.getInstance().getCurrentProject().getStickerDir();
		final ImageDownloadTask task = new ImageDownloadTask( dir );
		task.setListener(new ImageDownloadTask.DownloadListener() {
			@Override
			public void onDownloadComplete(GifSettings settings) {
				loadStickerAsync( settings );
			}
		});

		// Cancelling stops the download and drops the dialog, so loadStickerAsync will create a
		// fresh one if the download still completes.
		progressDialog = LoadingDialogs.createCancelableLoadingDialog( getActivity(), new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				task.cancel( true );
				onDialogCancelled();
				progressDialog = null;
			}
		} );
		progressDialog.show();

		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, settings );
	}

	private void updateMusicLinksAndCommit() {
        DPProject project = ProjectManager.getInstance().getCurrentProject();
        // Removes the current scene from the project at its index, then runs the normal save and
        // render path.
        project.removeScene( project.indexOf( movieScene ) );
        saveAndRender();
	}

	/**
	 * Uses hide(), not dismiss(), and drops the reference so the next load creates a new dialog.
	 */
	private void hideProgressDialog() {
		if( progressDialog != null ) {
			progressDialog.hide();
			progressDialog = null;
		}
	}

	private void onDialogCancelled() {
	}

	/**
	 * Hides the panel, then builds a text or template sticker from the tapped item.
	 */
	@Override
	public void onStickerClick( StickerInfo info ) {
		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		addStickerFromItem( info );
	}

	@Override
	public void onStickerMoved( DPPostedSticker sticker, float x, float y ) {
	}

    @Override
    public boolean onScaleBegin( ScaleGestureDetector detector ) {
        pinchScale = 1.f;
        return true;
    }

    @Override
    public void onScaleEnd( ScaleGestureDetector detector ) {
        pinchScale = 1.f;
    }

    @Override
    public boolean onScale( ScaleGestureDetector detector ) {
        // getScaleFactor is relative to the previous scale event, which is why handleTouchMove
        // applies it to the current bounds each time.
        pinchScale = detector.getScaleFactor();
        return true;
    }

    @Subscribe
    public void onDeleteVoiceOverEvent(DeleteVoiceOverEvent e) {
        Log.d("SceneFragment", "DeleteVoiceOverEvent");

        File sourceFile = new File( movieScene.mVoiceOver.getPath() );
        if(sourceFile.delete()) {
            movieScene.mVoiceOver = null;
            clearProjectListener();
            movieController.removeVoiceOver();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishRecordingEvent(FinishRecordingEvent e) {
        Log.d("SceneFragment", "FinishRecordingEvent");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        handler.post(new Runnable() {
            public void run() {
                progressDialog.setTitle("Updating view");
                progressDialog.setCancelable( false );
                progressDialog.setIndeterminate( true );
                progressDialog.show();
            }
        });

        if( recorder != null ) {
            try {
                recorder.stop();
                recorder.reset();
                recorder.release();
                Log.d("SceneFragment", "Stop Record!");
            } catch( IllegalStateException ex ) {
                ex.printStackTrace();
            }

            recorder = null;
        }

        try {
            DPVoiceOver voiceOver = new DPVoiceOver(recordingFile.getPath());
            movieScene.setVoiceOver(voiceOver);
            clearProjectListener();
        }catch(FileNotFoundException ex) {
            Logger.errorWithThrowable(this, "File not found", ex);
        }
        movieController.reloadVoiceOver();
        cueAdjustmentView.setScene(movieScene);

        // After 4 s the dialog closes and the fragment is detached and reattached. This rebuilds
        // its view so onCreateView shows the voice-over controls for the new recording.
        new CountDownTimer(4000,1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                progressDialog.dismiss();
                getActivity().getSupportFragmentManager().beginTransaction().detach(SceneFragment.this).attach(SceneFragment.this).commit();
            }
        }.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        cueAdjustmentView.clearCueSelection();
    }

    @Subscribe
    public void onStartRecordingEvent(StartRecordingEvent e) {
        Log.d("SceneFragment", "StartRecordingEvent");
        if(movieController != null)
            movieController.stop();
        countDownText.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
        System.gc();
        new CountDownTimer(4000,1000) {
            // Countdown value shown on each tick, starting at 3 and decreasing by one per tick.
            int i = 3;
            public void onTick(long millisUntilFinished) {
                countDownText.setText( String.format("%s", i) );
                i--;
            }
            public void onFinish() {
                countDownText.setVisibility(View.GONE);
                overlayLayout.setVisibility(View.GONE);
                cueAdjustmentView.resetPlayback();
                movieController.setRecording( true );
                movieController.play();
                startRecorderWhenReady();
            }
        }.start();
        startRecording();
    }

    @Subscribe
    public void onMoviePlayPositionChangedEvent(final MoviePlayPositionChangedEvent e) {
        // Converts the event value to a fraction of the scene duration. For example 2.5 with a
        // duration of 10 gives 0.25. The handler applies it to the cue view, ignoring negative
        // values.
        final float pos = (float)( (double) e.value / movieScene.getDuration() );
        handler.post(new Runnable() {
            public void run() {
                if(pos >= 0.f) {
                    cueAdjustmentView.setPlayingPosition(pos);
                }
            }
        });
    }
}
