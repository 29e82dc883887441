/*
 * Keeps a static in-memory list of the most recent messages and stack traces, holding at most 50
 * by dropping the oldest before each add, and offers two bitmap helpers. The overloads taking
 * sendReport also call sendAnalytics when it is true, which only adds one more note to the same
 * list.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Utils
{
    //keeps the most recent log lines from execution
    private static final byte MAX_LOGS_IN_ARR = 50;
    private static ArrayList<String> logsArr = new ArrayList<String>();

    public static void logData(String msg)
    {
        // Checking before adding keeps the size at 50: with 50 entries, index 0 is removed and the
        // new one appended, so the count stays 50.
        if(logsArr.size() >= MAX_LOGS_IN_ARR)
        {
            logsArr.remove(0);
        }

        logsArr.add(msg);
    }

    public static void logData(String msg, Exception e)
    {
        if(logsArr.size() >= MAX_LOGS_IN_ARR)
        {
            logsArr.remove(0);
        }

        logsArr.add(msg+"\n"+ Log.getStackTraceString(e));
    }

    public static void logData(String msg, Exception e, boolean sendReport)
    {
        if(logsArr.size() >= MAX_LOGS_IN_ARR)
        {
            logsArr.remove(0);
        }

        logsArr.add(msg+"\n"+ Log.getStackTraceString(e));

        if(sendReport == true)
        {
            sendAnalytics();
        }
    }

    public static void logData(Exception e)
    {
        if(logsArr.size() >= MAX_LOGS_IN_ARR)
        {
            logsArr.remove(0);
        }

        logsArr.add(Log.getStackTraceString(e));
    }

    public static void logData(Exception e, boolean sendReport)
    {
        // Reuses the exception-only overload, so the stack trace is stored before any report note.
        logData(e);

        if(sendReport == true)
        {
            sendAnalytics();
        }
    }

    public static void logData(String msg, boolean sendReport)
    {
        if(logsArr.size() >= MAX_LOGS_IN_ARR)
        {
            logsArr.remove(0);
        }

        logsArr.add(msg);

        if(sendReport == true)
        {
            sendAnalytics();
        }
    }

    public static void logError(String msg)
    {
    }

    public static void logTest(String msg)
    {
    }

    private static void sendAnalytics()
    {
        try
        {
            // Goes through logData, so this note can itself push out the oldest entry.
            logData("Not collecting analytics");
        }
        catch (Exception e)
        {
            logData(e);
        }
    }

    public static String toBase64(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the bytes are then Base64
        // encoded with NO_WRAP, giving one line with no newline characters.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
    }

    public static Bitmap decodeResource(Context context, int resourceId)
    {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }
}
