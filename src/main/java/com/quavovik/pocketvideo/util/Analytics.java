/*
 * Sends named usage events to Flurry, each with at most one caller-supplied parameter plus two
 * parameters describing the local time. A lazily created shared instance exposes one public method
 * per event. Each of those goes through logEvent or logSimpleEvent into sendEvent, which adds the
 * time fields and calls FlurryAgent.logEvent.
 */
package com.quavovik.pocketvideo.util;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Analytics {
    private static Analytics instance;
    protected Analytics(){}
    /**
     * The first call creates the instance, and later calls return the same one.
     */
    public static Analytics getInstance(){
        if(instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    // Helper methods
    private void logEvent(String evtName, String evtParam, String val) {
        // A new map is made on each call, so sendEvent can add its fields without touching shared
        // state.
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(evtParam, val);
        sendEvent(evtName, eventParams);
    }

    private static void sendEvent(String evtName, Map<String, String> evtParams) {
        Map<String, String> params = evtParams;
        // A null map becomes an empty one, so simple events still carry the time fields.
        if (params == null) {
            params = new HashMap<>();
        }
        Date now = new Date();
        // Pattern "F" gives the day-of-week-in-month, so the 9th of a month gives 2, and "k" gives
        // the hour from 1 to 24, so midnight is "24".
        SimpleDateFormat weekdayFormatter = new SimpleDateFormat("F", Locale.getDefault());
        String localWeekDay = weekdayFormatter.format(now);
        SimpleDateFormat hourFormatter = new SimpleDateFormat("k", Locale.getDefault());
        String localHour = hourFormatter.format(now);
        params.put("localWeekday", localWeekDay);
        params.put("localHour", localHour);
        FlurryAgent.logEvent(evtName, params);
    }

    private void logSimpleEvent(String evtName) {
        sendEvent(evtName, null);
    }

    // Events to log
    public void logTutorialEnd(int lastState) {
        logEvent("END_TUTORIAL", "state", String.valueOf(lastState));
    }

    public void logPublicShare(String via) {
        logEvent("SHARE_PUBLICPOST", "via", via);
    }

    public void logDownloadFailure(String id, String reason) {
        // Sent as two separate events with the same name, each carrying one of the two parameters.
        logEvent("YOUTUBE_DOWNLOAD_FAILED", "videoID", id);
        logEvent("YOUTUBE_DOWNLOAD_FAILED", "reason", reason);
    }

    public void logCreateMovie() {
        logSimpleEvent("CREATE_NEW_MOVIE");
    }

    public void logSceneAdded(String source) {
        logEvent("ADDED_SCENE", "source", source);
    }

    public void logFilterApplied(String name) {
        logEvent("APPLY_FILTER", "name", name);
    }

    public void logStickerAdded(String source) {
        logEvent("ADD_STICKER", "source", source);
    }

    public void logTextWidgetCategory(String category) {
        logEvent("ADD_TEXT_WIDGET", "category", category);
    }

    public void logTextWidgetFont(String shortName) {
        logEvent("ADD_TEXT_WIDGET", "font", shortName);
    }

    public void logGiphySearch(String keyword) {
        logEvent("SEARCH_GIPHY", "keyword", keyword);
    }

    public void logMusicAdded(String source) {
        logEvent("ADDED_MUSIC", "source", source);
    }

    public void logProjectFinished(String deleteProject) {
        logEvent("FINISH_PROJECT", "deleteProject", deleteProject);
    }
}
