package com.zenratro.secnotes.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

//an auto wait timer thread
public class Waiter extends Thread
{
    /**
     * A background thread that broadcasts a "timeout" event on "secnote-event" once the idle time
     * goes past the period. The timing is only as fine as the 5-second poll, so a 60000 ms period
     * fires somewhere between 60 and 65 seconds.
     */
    private final static String TAG = "MYLOG";
    private Context context;
    private long period;
    private long lastUsed;
    private boolean stop;
    private boolean paused;
    private boolean forceTimeout = false;

    public Waiter(Context context, long period)
    {
        this.context = context;
        this.period = period;
        this.stop = false;
        this.paused = true; //initialised to pause state i.e. no time out is sent until resumed
    }

    public void run()
    {
        touch();

        while(!stop)
        {
            //check every 5 seconds
            try
            {
                // An interrupt only cuts the sleep short. Stopping still needs stopThread.
                sleep(5000);
            }
            catch (InterruptedException ignored)
            {
            }

            if(stop) //check for the stop signal after every wake up
            {
                break;
            }

            //if difference is greater than period send auto wait message
            if(paused == false)
            {
                // The flags are read without synchronization, so a change from another thread may
                // be seen one poll late. Forcing a timeout only works while the timer is not
                // paused.
                if((System.currentTimeMillis()-lastUsed) > period || forceTimeout == true)
                {
                    Utils.logData("Waiter time out .............!");
                    forceTimeout = false;

                    Intent intent = new Intent("secnote-event");
                    intent.putExtra("message", "timeout");

                    // The stop flag is checked again here, so no timeout is broadcast after
                    // stopThread has been called.
                    if(stop) //send the event only if stop is not issued
                    {
                        break;
                    }

                    //now we can notify that auto wait timer has timed out via a event
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            if(stop)
            {
                break;
            }
        }

        //set stop to false for further run
        stop = false;
    }

    //get a request to set lastused to current time
    synchronized public void touch()
    {
        lastUsed = System.currentTimeMillis();
    }

    /**
     * This read is not synchronized, so the value may lag behind a touch from another thread.
     */
    public long getLastUsed()
    {
        return lastUsed;
    }

    //get a request to stop the execution of this thread
    synchronized public void stopThread()
    {
        this.stop = true;
    }

    //while paused the timer does not send time outs
    synchronized public void pauseThread()
    {
        this.paused = true;
    }

    synchronized public void resumeThread()
    {
        touch(); //start a fresh period on every resume
        this.paused = false;
    }

    synchronized public void forceTimeout()
    {
        forceTimeout = true;
    }

    synchronized public void setPeriod(long period)
    {
        this.period = period;
    }
}
