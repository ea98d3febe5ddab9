package com.quavovik.pocketvideo.share;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quavovik.pocketvideo.PocketVideoApplication;
import com.quavovik.pocketvideo.model.DPVideoFile;
import com.quavovik.pocketvideo.util.DensityUtils;

import java.util.LinkedList;

/**
 * Uploads the queued video files to C Channel one at a time through UploadService, holding each
 * file until its upload has ended.
 */
public class UploadQueue {
    public static final String UPLOAD_STATE_CHANGED_ACTION = "com.quavovik.pocketvideo.UPLOAD_STATE_CHANGED_ACTION";

    private static UploadQueue instance;

    private final Context context;
    private final LinkedList<DPVideoFile> queue = new LinkedList<>();
    private DPVideoFile current;

    private UploadQueue(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(UPLOAD_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(new UploadListener(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new UploadListener(), filter);
        }
    }

    public static synchronized UploadQueue getInstance() {
        if (instance == null) {
            instance = new UploadQueue(PocketVideoApplication.getContext());
        }
        return instance;
    }

    /** False when the file is uploading already or has no C Channel file. */
    public synchronized boolean enqueue(DPVideoFile videoFile) {
        if (videoFile.mUploadingCChannel || videoFile.getCChannelFile() == null) {
            return false;
        }
        videoFile.mUploadingCChannel = true;
        videoFile.retain();
        queue.add(videoFile);
        if (current == null) {
            startNext();
        }
        return true;
    }

    private void startNext() {
        current = queue.poll();
        if (current == null) {
            return;
        }
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("command", 0);
        intent.putExtra("videoFile", current);
        intent.putExtra("uploadType", DPVideoFile.TYPE_CCHANNEL);
        intent.putExtra("cchantoken", DensityUtils.getAuthToken());
        context.startService(intent);
    }

    /** An upload state broadcast of UploadService: state 0 is done, 1 failed. */
    public synchronized void onUploadEvent(Context context, Intent intent) {
        if (current == null || !UPLOAD_STATE_CHANGED_ACTION.equals(intent.getAction())
                || !current.mID.equals(intent.getStringExtra("videoFileId"))) {
            return;
        }
        current.finishCChannelUpload(intent.getIntExtra("state", 1) == 0);
        current.release();
        startNext();
    }
}
