/*
 * Passes each received broadcast's context and intent unchanged to the shared upload queue's
 * onUploadEvent.
 */
package com.quavovik.pocketvideo.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadListener extends BroadcastReceiver
{
    public UploadListener()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        UploadQueue.getInstance().onUploadEvent(context, intent);
    }
}
