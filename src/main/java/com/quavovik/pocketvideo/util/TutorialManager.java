/*
 * Keeps the app's tutorial progress: which tutorial steps, help hints and actions have been
 * reached, the tutorial-finished flag and a video count, persisted in a PreferenceStore named
 * "tutorial". A single eagerly created instance is shared. init must run first to give it the
 * application context that every load and save passes to the store. The three state sets are
 * stored as int bitmasks through EnumBitmasks, so an enum constant's ordinal is its bit position.
 */
package com.quavovik.pocketvideo.util;

import android.content.Context;

import java.util.EnumSet;

public class TutorialManager {
    private final static String TAG = "TutorialManager";

    /**
     * Created at class load, so getInstance never returns null, but the store calls still need
     * init.
     */
    private static TutorialManager instance = new TutorialManager();
    private PreferenceStore preferences;
    final String tutorialStateKey = "tutorialState";
    final String helpStateKey = "helpState";
    final String actionStateKey = "actionState";

    /**
     * Each constant's ordinal is its bit in the stored mask, so reordering or inserting constants
     * changes the meaning of masks that are already saved.
     */
    public enum HelpState {
        CuePoint,
        Volume,
        AddText,
        AddGif,
        AddFilter,
        Import,
        History,
        End,
        reserve1,
        reserve2,
        reserve3,
        reserve4,
        reserve5;

        static HelpState constants[] = HelpState.class.getEnumConstants();
    }

    public enum TutorialState
    {
        Start,
        AddTitle,
        AddVideo1,
        AddVideo2,
        ReorderClips,
        AddMusic,
        EditScene,
        Preview,
        Share,
        End,
        reserve1,
        reserve2,
        reserve3,
        reserve4,
        reserve5;

        static TutorialState constants[] = TutorialState.class.getEnumConstants();
    }

    public enum ActionState
    {
        add_titleclip,
        continue_addtext,
        select_background,
        edit_titletext,
        continue_endtext,
        add_videoclip1,
        add_videoclip2,
        add_music,
        reorder_clip,
        continue_editscene,
        continue_finisheditscene,
        reserve2,
        reserve3,
        reserve4,
        reserve5;

        static ActionState constants[] = ActionState.class.getEnumConstants();
    }

    private TutorialManager() {
        tutorialFinished = false;
        preferences = new PreferenceStore("tutorial");
        initialized = false;
        videoCount = 0;
        unlocked = false;
        initialized = true;
    }

    public static TutorialManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the passed context, so holding it in the
        // singleton does not keep an activity alive.
        appContext = context.getApplicationContext();
        initialized = true;
        load();
    }

    private Context appContext;
    public EnumSet<TutorialState> tutorialStates = EnumSet.noneOf(TutorialState.class);
    public EnumSet<HelpState> helpStates = EnumSet.noneOf(HelpState.class);
    public EnumSet<ActionState> actionStates = EnumSet.noneOf(ActionState.class);
    public boolean tutorialFinished;
    public boolean initialized;
    public int videoCount;
    public boolean unlocked;

    // State sets are stored as bitmasks of the enum ordinals
    public void load() {
        tutorialFinished = preferences.getBoolean(appContext, "is_tutorial_finished", false);
        // Missing keys fall back to false and 0, giving empty state sets on first run.
        videoCount = preferences.getInt(appContext, "video_count", 0);
        int bitmask = preferences.getInt(appContext, tutorialStateKey, 0);
        tutorialStates = EnumBitmasks.fromBitmask(TutorialState.class, TutorialState.values(), bitmask);
        bitmask = preferences.getInt(appContext, helpStateKey, 0);
        helpStates = EnumBitmasks.fromBitmask(HelpState.class, HelpState.values(), bitmask);
        bitmask = preferences.getInt(appContext, actionStateKey, 0);
        actionStates = EnumBitmasks.fromBitmask(ActionState.class, ActionState.values(), bitmask);
    }

    /**
     * videoCount is not written here; incrementVideoCount saves it on each change.
     */
    public void save() {
        if (initialized == false) {
            return;
        }
        else if (preferences == null) {
            return;
        }
        // For example, tutorialStates {Start, AddVideo1} has ordinals 0 and 2 and is stored as 5.
        int bitmask = EnumBitmasks.toBitmask(tutorialStates);
        preferences.saveInt(appContext, tutorialStateKey, bitmask);
        bitmask = EnumBitmasks.toBitmask(helpStates);
        preferences.saveInt(appContext, helpStateKey, bitmask);
        bitmask = EnumBitmasks.toBitmask(actionStates);
        preferences.saveInt(appContext, actionStateKey, bitmask);
        preferences.saveBoolean(appContext, "is_tutorial_finished", tutorialFinished);
    }

    public int getTutorialStateMask() {
        return EnumBitmasks.toBitmask(tutorialStates);
    }

    public int incrementVideoCount() {
        videoCount += 1;
        preferences.saveInt(appContext, "video_count", videoCount);
        return videoCount;
    }

    public void resetHelpState() {
        helpStates = EnumBitmasks.fromBitmask(HelpState.class, HelpState.values(), 0);
        save();
    }

    public void markTutorialFinished() {
        tutorialFinished = true;
        save();
    }

    public boolean isUnlocked() {
        // True once the tutorial is finished or the unlocked field is set; unlocked is never
        // loaded or saved here, so it lasts only for this process.
        return tutorialFinished || unlocked;
    }

    /**
     * Saves the zeroed sets first and then calls clearAll on the "tutorial" store and on one made
     * with the no-argument constructor; tutorialFinished and unlocked stay as they are in memory.
     */
    public void reset() {
        videoCount = 0;
        tutorialStates = EnumBitmasks.fromBitmask(TutorialState.class, TutorialState.values(), 0);
        helpStates = EnumBitmasks.fromBitmask(HelpState.class, HelpState.values(), 0);
        actionStates = EnumBitmasks.fromBitmask(ActionState.class, ActionState.values(), 0);
        save();
        preferences.clearAll(appContext);
        (new PreferenceStore()).clearAll(appContext);
    }
}
