/*
 * A one-shot gate between threads: await blocks until signal is called, then resets, so each
 * signal releases one waiting pass and a signal sent before await is kept.
 */
package com.quavovik.pocketvideo.movie;

import android.util.Log;

public class PlayWaitControl
{
    private final Object lock = new Object();
    private boolean signaled = false;
    private boolean interrupted = false;

    public void signal()
    {
        synchronized (lock)
        {
            signaled = true;
            lock.notifyAll();
        }
    }

    public void await()
    {
        synchronized (lock)
        {
            while (!signaled)
            {
                try
                {
                    lock.wait();
                } catch (InterruptedException ie)
                {
                    Log.e("PlayWaitControl", "Interrupted Exception", ie);
                    interrupted = true;
                    // An interrupt ends the wait without a signal; the flag is still reset below.
                    break;
                }
            }

            signaled = false;
        }
    }
}
