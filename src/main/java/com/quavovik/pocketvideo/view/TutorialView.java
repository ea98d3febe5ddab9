/*
 * Shows a guided tutorial as an overlay, with a pointing bubble, a description line, a Continue
 * button and a quit button, driven by progress sets held in the TutorialManager singleton. The
 * type attribute picks the timeline or the scene flavour, and the two show different steps for the
 * same progress. Most click handlers and event methods add to those sets under the manager's lock,
 * save, and then call refresh. Refresh picks the first unfinished TutorialState as currentState
 * and lets that step's show method set visibility, text and bubble position. Pointing at other
 * views needs the parent captured in onAttachedToWindow, and a separate help mode walks the
 * HelpState tips on its own.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavovik.pocketvideo.R;
import com.quavovik.pocketvideo.util.Analytics;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.TutorialManager;
import com.quavovik.pocketvideo.util.TutorialManager.ActionState;
import com.quavovik.pocketvideo.util.TutorialManager.HelpState;
import com.quavovik.pocketvideo.util.TutorialManager.TutorialState;

public class TutorialView extends RelativeLayout {
    private RelativeLayout overlay;
    private LinearLayout bubble;
    private RelativeLayout.LayoutParams bubbleParams;
    private TextView bubbleText;
    private TextView quitButton;
    private TextView description;
    private TextView continueButton;

    /**
     * Only "scene" loads the scene ids; any other value loads the timeline ids, yet
     * isTimelineTutorial is true only for exactly "timeline".
     */
    private String tutorialType;
    /**
     * While set, refresh skips the main steps and shows help tips; it is cleared when the last tip
     * is passed in help mode.
     */
    private boolean helpMode = false;
    private boolean alertMode = false;
    /**
     * Every resource id here uses -1 for "not supplied", which the pointing methods treat as
     * nothing to point at.
     */
    private int sceneIndicatorId = -1;
    private int addTextId = -1;
    private int addStickersId = -1;
    private int addFiltersId = -1;
    private int importStickerId = -1;
    private int reuseCompositionsId = -1;

    /**
     * Stays null until the view is attached, so the pointing methods return early before that.
     */
    private ViewParent parentView;
    private int timelineViewId = -1;
    private int timelineButtonId = -1;
    /**
     * Set only by startReorderClip and cleared when the reorder overlay is tapped; it is kept in
     * memory and never saved.
     */
    private View reorderClipView;
    /**
     * Written only by refresh, and read by onClipAdded, onOverlayClicked and the pending checks to
     * know which step is active.
     */
    private TutorialManager.TutorialState currentState = TutorialManager.TutorialState.Start;
    private Context context;

    public TutorialView(Context context) {
        this(context, null);
    }

    public TutorialView(Context context, AttributeSet attrs) {
        this(context, attrs, 4);
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews(context, attrs, defStyle);
    }

    /**
     * startOffset is the window x the indicator should point at, and endOffset is the bubble's
     * bottom margin in pixels. The bubble is centred on startOffset and clamped at the left edge,
     * and the indicator is shifted by the same overflow so it still hits the target. Example: a
     * 200 px bubble with a 20 px indicator and startOffset 60 gives newStart -40, so the bubble
     * sits at 0 and the indicator margin drops from 90 to 50, putting its centre at 60.
     */
    private void positionBubble(float startOffset, float endOffset) {
        View indicator = bubble.findViewById(R.id.indicator);
        LinearLayout.LayoutParams indicatorParams;

        // Widths come from the last layout pass, so both are 0 before the bubble has been laid out
        // once.
        float bubbleWidth = bubble.getWidth();
        float newStart = startOffset - bubbleWidth / 2;
        float indicatorStart = (bubbleWidth - indicator.getWidth()) / 2;
        if (newStart < 0) {
            indicatorStart += newStart;
            newStart = 0;
        }
        // Adds a 2 dp gap on top of the requested bottom offset.
        int bottomMargin = (int)endOffset + DensityUtils.dpToPx(getContext(), 2);
        indicatorParams = (LinearLayout.LayoutParams)indicator.getLayoutParams();
        // Params already in place are left alone: setting them asks for another layout pass, and
        // the timeline positions the bubble on every one.
        if (bubble.getLayoutParams() == bubbleParams && bubbleParams.getRule(RelativeLayout.ALIGN_PARENT_LEFT) != 0
                && bubbleParams.leftMargin == (int)newStart && bubbleParams.bottomMargin == bottomMargin
                && indicatorParams.leftMargin == (int)indicatorStart) {
            return;
        }
        // Fresh params drop any rule set elsewhere, such as CENTER_HORIZONTAL or
        // ALIGN_PARENT_RIGHT from the help tips.
        bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bubbleParams.bottomMargin = bottomMargin;
        bubbleParams.leftMargin = (int)newStart;
        bubble.setLayoutParams(bubbleParams);

        // Resets the END gravity that the Volume help tip puts on the indicator.
        indicatorParams.gravity = Gravity.START;
        indicatorParams.leftMargin = (int)indicatorStart;
        indicator.setLayoutParams(indicatorParams);
    }

    /**
     * The target x is the view's horizontal centre in window coordinates. The bottom margin is the
     * parent height minus the view's top y plus half its height; for example a parent 1000 high
     * and a view at y 900 that is 40 high gives 120.
     */
    private void pointBubbleToView(int id) {
        if (parentView == null || id == -1) {
            return;
        }
        View clipView = ((View)parentView).findViewById(id);
        int[] position = new int[2];
        clipView.getLocationInWindow(position);
        positionBubble(position[0] + clipView.getWidth() / 2,
            ((View)parentView).getHeight() - position[1] + clipView.getHeight() / 2);
    }

    /**
     * position is a child index in the timeline list, with -1 meaning the last item. bottomOffset
     * is a bottom margin in dp, with -1 meaning 150 dp.
     */
    private void pointBubbleToTimelineItem(int position, int bottomOffset) {
        int bubbleOffset = bottomOffset;
        if (bottomOffset == -1) {
            bubbleOffset = 150;
        }
        if (parentView == null || !isTimelineTutorial() || timelineViewId == -1) {
            return;
        }
        ObservableRecyclerView clipListView = (
            (ObservableRecyclerView)((View)parentView).findViewById(timelineViewId));
        // The adapter count only bounds the index; getChildAt then looks among children currently
        // laid out, which can differ once the list scrolls.
        int clipCount = clipListView.getAdapter().getItemCount();
        if (position == -1) {
            position = clipCount - 1;
        }
        if (position >= clipCount) {
            return;
        }
        int[] viewPosition = new int[2];
        clipListView.getLocationInWindow(viewPosition);
        View clip = clipListView.getChildAt(position);
        // When no child exists at that index, the bubble keeps its previous position.
        if (clip != null) {
            // Adding translationX follows a clip that is being animated. Example: list at window x
            // 0, clip left 300, translation -20 and width 100 gives 330.
            float scrollOffset = clip.getLeft() + clip.getTranslationX();
            float startOffset = viewPosition[0] + scrollOffset + clip.getWidth() / 2;
            positionBubble(startOffset, DensityUtils.dpToPx(context, bubbleOffset));
        }
    }

    /**
     * The default style argument 4 from the two-argument constructor is passed straight into
     * obtainStyledAttributes. The type attribute must be set, because getString returns null
     * otherwise and equals would throw.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.TutorialView, defStyle, 0);
        if (typedArray != null) {
            tutorialType = typedArray.getString(R.styleable.TutorialView_type);
            if (tutorialType.equals("scene")) {
                sceneIndicatorId = typedArray.getResourceId(R.styleable.TutorialView_sceneIndicator, -1);
                addTextId = typedArray.getResourceId(R.styleable.TutorialView_addText, -1);
                addStickersId = typedArray.getResourceId(R.styleable.TutorialView_addStickers, -1);
                importStickerId = typedArray.getResourceId(R.styleable.TutorialView_importSticker, -1);
                addFiltersId = typedArray.getResourceId(R.styleable.TutorialView_addFilters, -1);
                reuseCompositionsId = typedArray.getResourceId(R.styleable.TutorialView_reuseCompositions, -1);
            } else {
                timelineViewId = typedArray.getResourceId(R.styleable.TutorialView_timelineView, -1);
                timelineButtonId = typedArray.getResourceId(R.styleable.TutorialView_timelineButton, -1);
            }
            // The TypedArray must be recycled after its values are read.
            typedArray.recycle();
        }

        // Inflates the tutorial layout as children of this view, so the findViewById calls below
        // search that layout.
        inflate(getContext(), R.layout.view_tutorial, this);

        overlay = (RelativeLayout) findViewById(R.id.overlay);
        overlay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onOverlayClicked();
            }
        });

        bubble = (LinearLayout) findViewById(R.id.bubble);
        // Starts as the inflated params; positionBubble compares by identity against this field to
        // skip redundant updates.
        bubbleParams = (RelativeLayout.LayoutParams) bubble.getLayoutParams();

        bubbleText = (TextView) findViewById(R.id.bubble_text);

        quitButton = (TextView)findViewById(R.id.quit);
        quitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showQuitDialog();
            }
        });
        description = (TextView)findViewById(R.id.description);
        continueButton = (TextView) findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onContinueClicked();
            }
        });

        // Runs before attachment, while parentView is null, so any pointing is skipped;
        // onAttachedToWindow refreshes again.
        refresh();
    }

    /**
     * A descriptionId of 0 hides the description; any other id goes through showText. Hidden parts
     * use INVISIBLE, so they keep their layout space.
     */
    private void setBubbleState(
        boolean showOverlay, boolean showContinue, int descriptionId, boolean showBubble) {
        overlay.setVisibility(showOverlay ? View.VISIBLE : View.INVISIBLE);
        continueButton.setVisibility(showContinue ? View.VISIBLE : View.INVISIBLE);
        if (descriptionId == 0) {
            description.setVisibility(View.INVISIBLE);
        } else {
            description.setVisibility(View.VISIBLE);
            showText(description, descriptionId);
        }
        bubble.setVisibility(showBubble ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A text is set only when it changes: setting one asks for a layout pass, and the timeline
     * refreshes its steps on every one.
     */
    private void showText(TextView view, int textId) {
        if (!getResources().getString(textId).contentEquals(view.getText())) {
            view.setText(textId);
        }
    }

    private boolean isTimelineTutorial() {
        return tutorialType.equals("timeline");
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of the quit_options items.
     */
    private void showQuitDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.quit_tutorial_confirmation)
            .setCancelable(false);
        alertBuilder.setItems(R.array.quit_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The cases fall through. Item 0 finishes the tutorial and then also hides the
                // view; item 1 only hides it; item 2 just dismisses. Any other index returns
                // without dismissing.
                switch (which) {
                case 0:
                    finishTutorial();
                case 1:
                    setVisibility(View.GONE);
                case 2:
                    break;
                default:
                    return;
                }
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Only the timeline flavour becomes visible here; the step is completed by the first Continue
     * tap.
     */
    private void showStartStep() {
        if (!isTimelineTutorial()) {
            return;
        }
        setVisibility(View.VISIBLE);
    }

    /**
     * The timeline flavour points at the first clip until onClipAdded records add_titleclip. The
     * scene flavour waits for select_background, then shows the input-text hint until
     * continue_addtext is recorded, then shows the end-text hint after edit_titletext until
     * continue_endtext. Any other case hides the view.
     */
    private void showAddTitleStep() {
        setVisibility(View.VISIBLE);
        TutorialManager manager = TutorialManager.getInstance();

        if (isTimelineTutorial()) {
            if (!manager.actionStates.contains(ActionState.add_titleclip)) {
                setBubbleState(false, false, R.string.create_title, true);
                pointBubbleToTimelineItem(0, -1);
                return;
            }
        } else {
            if (manager.actionStates.contains(ActionState.select_background)) {
                if (!manager.actionStates.contains(ActionState.continue_addtext)) {
                    setBubbleState(true, true, R.string.tutorial_inputtext, false);
                    return;
                }
                if (manager.actionStates.contains(ActionState.edit_titletext) &&
                        !manager.actionStates.contains(ActionState.continue_endtext)) {
                    setBubbleState(true, true, R.string.tutorial_endtext, false);
                    return;
                }
            }
        }
        setVisibility(View.INVISIBLE);
    }

    /**
     * Points at the second clip; onClipAdded completes this step when the clip count reaches 2.
     */
    private void showAddVideo1Step() {
        if (!isTimelineTutorial()) {
            setVisibility(View.INVISIBLE);
            return;
        }

        setVisibility(View.VISIBLE);
        setBubbleState(false, false, R.string.record_import, true);
        pointBubbleToTimelineItem(1, -1);
    }

    /**
     * Points at the third clip; onClipAdded completes this step when the clip count reaches 3.
     */
    private void showAddVideo2Step() {
        if (!isTimelineTutorial()) {
            setVisibility(View.INVISIBLE);
            return;
        }

        setVisibility(View.VISIBLE);
        setBubbleState(false, false, R.string.add_one_more, true);
        pointBubbleToTimelineItem(2, -1);
    }

    /**
     * The first pass points at the third clip until startReorderClip records the drag. After that,
     * a dimmed overlay explains deletion above the dragged view; tapping the overlay completes the
     * step. The view is held in memory only, so after a restart the drag is asked for again.
     */
    private void showReorderStep() {
        if (!isTimelineTutorial()) {
            setVisibility(View.INVISIBLE);
            return;
        }

        setVisibility(View.VISIBLE);
        // When isReorderPending is false, the drag has been recorded and reorderClipView is
        // non-null, which the else branch relies on.
        if (isReorderPending()) {
            setBubbleState(false, false, R.string.learn_reorder_clips, true);
            showText(bubbleText, R.string.drag_and_drop);
            pointBubbleToTimelineItem(2, -1);
        } else {
            overlay.setBackgroundColor(Color.parseColor("#40000000"));
            setBubbleState(true, false, 0, true);
            showText(bubbleText, R.string.dragging_can_delete);
            int[] position = new int[2];
            reorderClipView.getLocationInWindow(position);
            // The bubble sits at a fixed 225 dp bottom margin, centred over the dragged clip.
            positionBubble(position[0] + reorderClipView.getWidth() / 2, DensityUtils.dpToPx(context, 225));
        }
    }

    /**
     * Until onMusicAdded records add_music, the bubble points at a fixed spot 60 dp from the left.
     * After that, the finish message shows a Continue whose tap records AddMusic through the last
     * branch of onContinueClicked.
     */
    private void showAddMusicStep() {
        if (!isTimelineTutorial()) {
            setVisibility(View.INVISIBLE);
            return;
        }
        setVisibility(View.VISIBLE);
        if (!TutorialManager.getInstance().actionStates.contains(ActionState.add_music)) {
            setBubbleState(false, false, R.string.add_song, true);
            showText(bubbleText, R.string.tap_here);
            // A 60 dp start usually lies less than half a bubble width from the edge, so
            // positionBubble clamps the bubble to 0 and moves the indicator instead.
            positionBubble(DensityUtils.dpToPx(context, 60), DensityUtils.dpToPx(context, 35));
        } else {
            setBubbleState(true, true, R.string.timeline_tutorial_finished, false);
        }
    }

    /**
     * The timeline flavour points at the second clip, 80 dp up. The scene flavour first shows a
     * full-screen message with Continue; once continue_editscene is recorded, it moves into the
     * help tips.
     */
    private void showEditSceneStep() {
        setVisibility(View.VISIBLE);
        TutorialManager manager = TutorialManager.getInstance();
        if (isTimelineTutorial()) {
            setBubbleState(false, false, R.string.move_to_scene_tutorial, true);
            pointBubbleToTimelineItem(1, 80);
        } else if (!manager.actionStates.contains(ActionState.continue_editscene)) {
            setBubbleState(true, true, R.string.magic_happens, false);
            overlay.setBackgroundColor(Color.parseColor("#d9000000"));
            quitButton.setVisibility(View.INVISIBLE);
            // This field is reused to hold the Continue button's params, so positionBubble's
            // identity check then fails and it builds new bubble params on its next call.
            bubbleParams =
                (RelativeLayout.LayoutParams)continueButton.getLayoutParams();
            bubbleParams.topMargin = DensityUtils.dpToPx(context, 60);
            continueButton.setLayoutParams(bubbleParams);
        } else{
            showHelpStep();
        }
    }

    /**
     * Shows the first HelpState not yet in the manager's set, checked in the same order
     * onOverlayClicked adds them, so each overlay tap advances one tip. Example: with CuePoint and
     * Volume present, the add-text tip is shown.
     */
    private void showHelpStep() {
        setVisibility(View.VISIBLE);
        TutorialManager manager = TutorialManager.getInstance();

        setBubbleState(true, false, 0, true);
        // The overlay is fully transparent but still visible, so it still catches the taps that
        // advance the tips.
        overlay.setBackgroundColor(Color.parseColor("#00000000"));

        if (!manager.helpStates.contains(HelpState.CuePoint)) {
            // These params lack ALIGN_PARENT_LEFT, so a later positionBubble call always rebuilds
            // them.
            bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bubbleParams.bottomMargin = DensityUtils.dpToPx(getContext(), 35);
            bubbleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bubble.setLayoutParams(bubbleParams);
            bubbleText.setText(R.string.trim_and_cut);
        } else if (!manager.helpStates.contains(HelpState.Volume)) {
            bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bubbleParams.bottomMargin = DensityUtils.dpToPx(getContext(), 95);
            bubbleParams.rightMargin = DensityUtils.dpToPx(getContext(), 5);
            bubble.setLayoutParams(bubbleParams);
            // The Volume tip resizes the indicator to 18 by 16 dp and pins it to the right;
            // positionBubble later resets the gravity but keeps this size.
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                DensityUtils.dpToPx(getContext(), 18), DensityUtils.dpToPx(getContext(), 16));
            indicatorParams.gravity = Gravity.END;
            indicatorParams.rightMargin = DensityUtils.dpToPx(getContext(), 12);
            bubble.findViewById(R.id.indicator).setLayoutParams(indicatorParams);
            bubbleText.setText(R.string.adjust_volume);
        } else if (!manager.helpStates.contains(HelpState.AddText)) {
            // The add-text tip needs the scene indicator id; without it the method returns with
            // the bubble as the previous tip left it.
            if (parentView == null || sceneIndicatorId <= -1) {
                return;
            }
            ((View)parentView).findViewById(sceneIndicatorId).setVisibility(View.VISIBLE);
            bubbleText.setText(R.string.add_text);
            pointBubbleToView(addTextId);
        } else if (!manager.helpStates.contains(HelpState.AddGif)) {
            if (parentView == null) {
                return;
            }
            bubbleText.setText(R.string.add_stickers);
            pointBubbleToView(addStickersId);
        } else if (!manager.helpStates.contains(HelpState.AddFilter)) {
            if (parentView == null) {
                return;
            }
            bubbleText.setText(R.string.add_filters);
            pointBubbleToView(addFiltersId);
        } else if (!manager.helpStates.contains(HelpState.Import)) {
            if (parentView == null) {
                return;
            }
            bubbleText.setText(R.string.import_sticker);
            pointBubbleToView(importStickerId);
        } else if (!manager.helpStates.contains(HelpState.History)) {
            if (parentView == null) {
                return;
            }
            bubbleText.setText(R.string.reuse_compositions);
            pointBubbleToView(reuseCompositionsId);
        } else {
            // At the end of the normal flow, a finish message with Continue is shown. In help mode
            // the view hides and help mode ends, so refresh goes back to the main steps.
            if (!helpMode) {
                overlay.setBackgroundColor(Color.parseColor("#d9000000"));
                setBubbleState(true, true, R.string.finish_editor_tutorial, false);
            } else {
                setVisibility(View.INVISIBLE);
                helpMode = false;
            }
        }
    }

    /**
     * In alert mode, Continue only dismisses the alert, ends alert mode and leaves progress
     * unchanged.
     */
    private void onContinueClicked() {
        if (alertMode) {
            alertMode = false;
            setVisibility(View.INVISIBLE);
            return;
        }
        TutorialManager manager = TutorialManager.getInstance();
        synchronized (manager) {
            // The first tap only records Start.
            if (!manager.tutorialStates.contains(TutorialState.Start)) {
                manager.tutorialStates.add(TutorialState.Start);
                manager.save();
            } else if (!manager.tutorialStates.contains(TutorialState.AddTitle)) {
                if (manager.actionStates.contains(ActionState.continue_addtext)) {
                    if (!manager.actionStates.contains(ActionState.continue_endtext)) {
                        manager.actionStates.add(ActionState.continue_endtext);
                        manager.tutorialStates.add(TutorialState.AddTitle);
                        manager.save();
                        setVisibility(View.INVISIBLE);
                        return;
                    }
                } else {
                    manager.actionStates.add(ActionState.continue_addtext);
                    manager.save();
                }
            } else if (manager.tutorialStates.contains(TutorialState.AddMusic)) {
                if (!manager.tutorialStates.contains(TutorialState.EditScene)) {
                    if (!manager.actionStates.contains(ActionState.continue_editscene)) {
                        manager.actionStates.add(ActionState.continue_editscene);
                        manager.save();
                        setVisibility(View.INVISIBLE);
                    } else if (!manager.actionStates.contains(ActionState.continue_finisheditscene)) {
                        manager.actionStates.add(ActionState.continue_finisheditscene);
                        manager.tutorialStates.add(TutorialState.EditScene);
                        manager.save();
                        setVisibility(View.INVISIBLE);
                    }
                } else {
                    finishTutorial();
                }
            } else {
                // Reached with AddTitle done and AddMusic missing, which is the finish message
                // from showAddMusicStep.
                manager.tutorialStates.add(TutorialState.AddMusic);
                manager.save();
            }
        }
        refresh();
    }

    private void onOverlayClicked() {
        TutorialManager manager = TutorialManager.getInstance();
        synchronized (manager) {
            // In the reorder step, a tap hides the dragged view, drops the reference and completes
            // ReorderClips.
            if (currentState == TutorialManager.TutorialState.ReorderClips) {
                reorderClipView.setVisibility(View.INVISIBLE);
                reorderClipView = null;
                manager.tutorialStates.add(TutorialState.ReorderClips);
                manager.save();
            } else if ((currentState == TutorialManager.TutorialState.EditScene ||
                       helpMode) &&
                       (manager.actionStates.contains(ActionState.continue_editscene) || helpMode)) {
                // The help branch runs in help mode, or in the edit-scene step after
                // continue_editscene. Each tap adds only the first missing HelpState.
                if (!manager.helpStates.contains(HelpState.CuePoint)) {
                    manager.helpStates.add(HelpState.CuePoint);
                    manager.save();
                } else if (!manager.helpStates.contains(HelpState.Volume)) {
                    manager.helpStates.add(HelpState.Volume);
                    manager.save();
                } else if (!manager.helpStates.contains(HelpState.AddText)) {
                    manager.helpStates.add(HelpState.AddText);
                    manager.save();
                } else if (!manager.helpStates.contains(HelpState.AddGif)) {
                    manager.helpStates.add(HelpState.AddGif);
                    manager.save();
                } else if (!manager.helpStates.contains(HelpState.AddFilter)) {
                    manager.helpStates.add(HelpState.AddFilter);
                    manager.save();
                } else if (!manager.helpStates.contains(HelpState.Import)) {
                    manager.helpStates.add(HelpState.Import);
                    manager.save();
                } else if (!manager.helpStates.contains(HelpState.History)) {
                    manager.helpStates.add(HelpState.History);
                    manager.save();
                } else {
                    // With every tip seen, only saving happens; the following refresh shows the
                    // end of the help tips.
                    manager.save();
                }
            }
        }
        refresh();
    }

    /**
     * The progress mask is read and logged before markTutorialFinished, so it records how far the
     * user got.
     */
    private void finishTutorial() {
        TutorialManager manager = TutorialManager.getInstance();
        int mask = manager.getTutorialStateMask();
        Analytics.getInstance().logTutorialEnd(mask);
        setVisibility(View.INVISIBLE);
        manager.markTutorialFinished();
    }

    /**
     * Steps are checked in a fixed order, and the first TutorialState missing from the set becomes
     * currentState. Example: with Start and AddTitle done, AddVideo1 is chosen even if later
     * states exist.
     */
    public void refresh() {
        if (helpMode) {
            showHelpStep();
            return;
        }
        TutorialManager manager = TutorialManager.getInstance();
        synchronized (manager) {
            // Once the manager reports unlocked, the view is removed from layout with GONE and no
            // step is shown.
            if (manager.isUnlocked()) {
                setVisibility(View.GONE);
                return;
            }
            if (!manager.tutorialStates.contains(TutorialState.Start)) {
                currentState = TutorialState.Start;
                showStartStep();
            } else if (!manager.tutorialStates.contains(TutorialState.AddTitle)) {
                currentState = TutorialState.AddTitle;
                showAddTitleStep();
            } else if (!manager.tutorialStates.contains(TutorialState.AddVideo1)) {
                currentState = TutorialState.AddVideo1;
                showAddVideo1Step();
            } else if (!manager.tutorialStates.contains(TutorialState.AddVideo2)) {
                currentState = TutorialState.AddVideo2;
                showAddVideo2Step();
            } else if (!manager.tutorialStates.contains(TutorialState.ReorderClips)) {
                currentState = TutorialState.ReorderClips;
                showReorderStep();
            } else if (!manager.tutorialStates.contains(TutorialState.AddMusic)) {
                currentState = TutorialState.AddMusic;
                showAddMusicStep();
            } else if (!manager.tutorialStates.contains(TutorialState.EditScene)) {
                currentState = TutorialState.EditScene;
                showEditSceneStep();
            } else {
                // With every step done, only the timeline flavour shows a completion message; the
                // scene flavour hides.
                if (isTimelineTutorial()) {
                    setVisibility(View.VISIBLE);
                    setBubbleState(true, true, R.string.vlog_complete, false);
                } else {
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Stores the given context, which the dp conversions then use. Clears saved help progress so
     * the tips start again from CuePoint.
     */
    public void startHelpMode(Context context) {
        helpMode = true;
        this.context = context;
        quitButton.setVisibility(View.INVISIBLE);

        TutorialManager manager = TutorialManager.getInstance();
        manager.resetHelpState();

        showHelpStep();
    }

    /**
     * Keeps the dragged view for the reorder overlay and records reorder_clip. The refresh then
     * takes the non-pending branch of showReorderStep.
     */
    public void startReorderClip(View reorderClipView) {
        this.reorderClipView = reorderClipView;
        TutorialManager manager = TutorialManager.getInstance();
        synchronized(manager) {
            manager.actionStates.add(ActionState.reorder_clip);
            manager.save();
        }
        refresh();
    }

    /**
     * The alert stays until Continue is tapped, which only clears alertMode and hides the view.
     */
    public void showEditTextAlert() {
        alertMode = true;
        setVisibility(View.VISIBLE);
        setBubbleState(true, true, R.string.tutorial_alert_edittext, false);
    }

    public void onClipAdded() {
        TutorialManager manager = TutorialManager.getInstance();
        synchronized (manager) {
            if (manager.isUnlocked()) {
                return;
            }
            // The switch uses the count returned by incrementVideoCount: 1 is the title clip, 2
            // the first video and 3 the second. Each counts only if that step is current.
            switch (manager.incrementVideoCount()) {
            case 1:
                // The title clip only records an action; AddTitle itself is completed later
                // through Continue taps.
                if (currentState == TutorialManager.TutorialState.AddTitle
                        && !manager.actionStates.contains(ActionState.add_titleclip)) {
                    manager.actionStates.add(ActionState.add_titleclip);
                    Log.d("TutorialView", "add title clip");
                }
                break;
            case 2:
                if (currentState == TutorialManager.TutorialState.AddVideo1
                        && !manager.actionStates.contains(ActionState.add_videoclip1)) {
                    manager.actionStates.add(ActionState.add_videoclip1);
                    manager.tutorialStates.add(TutorialState.AddVideo1);
                    Log.d("TutorialView", "add video1");
                }
                break;
            case 3:
                if (currentState == TutorialManager.TutorialState.AddVideo2
                        && !manager.actionStates.contains(ActionState.add_videoclip2)) {
                    manager.actionStates.add(ActionState.add_videoclip2);
                    manager.tutorialStates.add(TutorialState.AddVideo2);
                    Log.d("TutorialView", "add video2");
                }
                break;
            // Counts above 3 return without saving or refreshing.
            default:
                return;
            }
            manager.save();
        }
        refresh();
    }

    /**
     * True only in the reorder step, while the drag is unrecorded or the dragged view is not held.
     */
    public boolean isReorderPending() {
        TutorialManager manager = TutorialManager.getInstance();
        synchronized (manager) {
            if (manager.isUnlocked()) {
                return false;
            }
            if (currentState == TutorialManager.TutorialState.ReorderClips) {
                return !manager.actionStates.contains(ActionState.reorder_clip) || reorderClipView == null;
            } else {
                return false;
            }
        }
    }

    /**
     * True only in the add-music step before add_music is recorded.
     */
    public boolean isAddMusicPending() {
        TutorialManager manager = TutorialManager.getInstance();
        synchronized (manager) {
            if (manager.isUnlocked()) {
                return false;
            }
            if (currentState == TutorialManager.TutorialState.AddMusic) {
                return !manager.actionStates.contains(ActionState.add_music);
            } else {
                return false;
            }
        }
    }

    /**
     * Records add_music whatever the current step is; in the add-music step, refresh then shows
     * the finish message.
     */
    public void onMusicAdded() {
        TutorialManager manager = TutorialManager.getInstance();
        synchronized (manager) {
            manager.actionStates.add(ActionState.add_music);
            manager.save();
        }
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent is captured here so the pointing methods can search it, and the refresh
        // repeats the constructor's one with that parent now known.
        parentView = getParent();
        refresh();
    }
}
