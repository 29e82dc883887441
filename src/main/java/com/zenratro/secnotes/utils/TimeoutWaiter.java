/*
 * Runs a background thread that wakes every 5 seconds and, while not paused, sends a local
 * "secnote-event" broadcast with message "timeout" once the time since the last touch exceeds
 * timeoutMillis. It starts paused, and resumeTimer touches before unpausing so that time spent
 * paused is not counted.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TimeoutWaiter extends Thread
{
    private final Context context;
    private long timeoutMillis;
    private boolean stopRequested;
    private boolean paused;
    private long lastActivityTime;
    private boolean timeoutPending = false;

    public long getLastActivityTime()
    {
        return lastActivityTime;
    }
    public TimeoutWaiter(Context context, long timeoutMillis)
    {
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        stopRequested = false;
        paused = true;
    }

    public synchronized void pause(){
        paused = true;
    }

    public synchronized void resumeTimer(){
        touch();
        paused = false;
    }

    public synchronized void setTimeoutMillis(long timeoutMillis){
        this.timeoutMillis = timeoutMillis;
    }

    public synchronized void requestStop(){
        stopRequested = true;
    }

    public synchronized void touch(){
        lastActivityTime = System.currentTimeMillis();
    }

    @Override
    public void run()
    {
        touch();
        while(!stopRequested){
            try
            {
                sleep(5000);
            }
            catch (InterruptedException e) { }
            // Checking right after the sleep lets a stop request take effect within one interval
            // without broadcasting.
            if(stopRequested)
            {
                break;
            }
            if(!paused)
            {
                // With timeoutMillis 60000 and a touch at time t, the broadcast goes out on the
                // first wake after t+60s, so up to about 5 s late; lastActivityTime is not reset,
                // so it repeats every wake until touch or pause.
                if(((System.currentTimeMillis() - lastActivityTime > timeoutMillis) || timeoutPending))
                {
                    // notify here of timeout
                    AppLog.addLogMessage("Waiter time out .............!");
                    timeoutPending = false;

                    Intent intent = new Intent("secnote-event");
                    intent.putExtra("message", "timeout");
                    if(stopRequested)
                        break;

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
            if(stopRequested)
                break;
        }
        // Cleared on exit so a later requestStop starts from a known state.
        stopRequested = false;
    }
}
