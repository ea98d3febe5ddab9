/*
 * Starts the Giphy, YouTube and CChan test servers with port 0, only once per JVM. It then points
 * the app at them by setting a pocketvideo.server.<host> system property for each host to the
 * matching server's base URL.
 */
package com.quavovik.pocketvideo;

import java.io.IOException;

import standins.CChanServer;
import standins.GiphyServer;
import standins.YoutubeServer;

/** The stand-in servers, started once for the tests and set as the app's servers. */
public final class StandIns {
    public static GiphyServer giphy;
    public static YoutubeServer youtube;
    public static CChanServer cchan;

    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        // giphy doubles as the started flag, and synchronized keeps concurrent callers from
        // starting the servers twice.
        if (giphy != null) {
            return;
        }
        giphy = (GiphyServer) new GiphyServer(0).start();
        youtube = (YoutubeServer) new YoutubeServer(0).start();
        cchan = (CChanServer) new CChanServer(0).start();
        System.setProperty("pocketvideo.server.api.giphy.com", giphy.baseUrl());
        System.setProperty("pocketvideo.server.www.googleapis.com", youtube.baseUrl());
        // The API host and the web host both map to the one YouTube server.
        System.setProperty("pocketvideo.server.www.youtube.com", youtube.baseUrl());
        for (String host : new String[] {"api.cchan.tv", "userupload.cchan.tv", "www.cchan.tv"}) {
            System.setProperty("pocketvideo.server." + host, cchan.baseUrl());
        }
    }
}
