/*
 * Keeps an in-memory log of at most 50 text lines and, when asked, sends the whole buffer as an
 * analytics JSON post. Every add method drops the oldest line once the list holds 50, so the 51st
 * add removes the first line. The AndSend variants append first and then call sendLogs while still
 * holding the class lock. Two helpers also load a drawable resource as a Bitmap and encode a
 * Bitmap as PNG Base64.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.zenratro.secnotes.SecnotesApplication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public class AppLog
{
    private static final int MAX_LOG_LINES = 50;
    /**
     * Only touched from synchronized methods, or from sendLogs, which is called only while one of
     * them holds the lock.
     */
    private static final ArrayList<String> logLines = new ArrayList<>();

    public static Bitmap loadBitmap(Context ctx, int id){
        return BitmapFactory.decodeResource(ctx.getResources(), id);
    }
    public static synchronized void addLogLine(String msg)
    {
        // At capacity the entry at index 0 is removed before appending, so the size never exceeds
        // 50.
        if(logLines.size() >= MAX_LOG_LINES)
        {
            logLines.remove(0);
        }
        logLines.add(msg);
    }

    public static synchronized void addException(Exception ex)
    {
        if(logLines.size() >= MAX_LOG_LINES)
        {
            logLines.remove(0);
        }
        logLines.add(android.util.Log.getStackTraceString(ex));
    }

    public static synchronized void addExceptionAndSend(Exception ex, boolean sendLog)
    {
        addException(ex);
        if(sendLog)
        {
            sendLogs();
        }
    }
    public static synchronized void addLogMessage(String message)
    {
        if(logLines.size() >= MAX_LOG_LINES)
        {
            logLines.remove(0);
        }
        logLines.add(message);
    }

    public static synchronized void addMessageWithException(String message, Exception ex)
    {
        if(logLines.size() >= MAX_LOG_LINES)
        {
            logLines.remove(0);
        }
        logLines.add(message + "\n" + android.util.Log.getStackTraceString(ex) );
    }

    public static synchronized void addMessageWithExceptionAndSend(String message, Exception ex, boolean sendLog)
    {
        addMessageWithException(message, ex);
        if(sendLog)
        {
            sendLogs();
        }
    }

    public static synchronized void addLogLineAndSend(String msg, boolean sendLog)
    {

        if(logLines.size() >= MAX_LOG_LINES)
        {
            logLines.remove(0);
        }
        logLines.add(msg);
        if(sendLog)
        {
            sendLogs();
        }
    }

    public static synchronized void onCheckFailed(String lastError)
    {
        // Failed internal checks are not reported.
    }

    /**
     * Callers hold the class lock, so no other thread can add lines while this loop reads them.
     */
    private static void sendLogs(){
        StringBuilder sb = new StringBuilder();
        for(String line : logLines){
            sb.append(">> ");
            sb.append(line);
            sb.append("\n");
        }
        // Stays "none" if the package lookup throws, because that exception is ignored.
        String appver = "none";
        try
        {
            PackageInfo pinfo = SecnotesApplication.getInstance().getApplicationContext().
                    getPackageManager().getPackageInfo(SecnotesApplication.getInstance().getApplicationContext().getPackageName(), 0);
            appver = pinfo.versionName;
        } catch (Exception ex){}
        JSONObject json = new JSONObject();
        try
        {
            // The joined lines are UTF-8 encoded, Base64 encoded with line wrapping, and passed
            // through AppUtils.scramble before going into the log field.
            json.put("log", AppUtils.scramble(
                    Base64.encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)));
            json.put("osver", Build.VERSION.RELEASE);
            json.put("appver", appver);
            json.put("phone", Build.MANUFACTURER + "-" + Build.MODEL);
            // The post runs on a new thread so the caller does not wait on the network; json is
            // not changed after this point.
            new Thread(() -> AppUtils.postJson(AppUtils.apiUrl("/saveanalytics/"), "YOUR_ANALYTICS_KEY", json)).start();
        }
        catch(Exception ex)
        {
            // This failure is recorded in the buffer but not sent, so sendLogs does not call
            // itself.
            AppLog.addException(ex);
        }
    }

    /**
     * Returns one unbroken Base64 line (NO_WRAP) of the PNG bytes; PNG is lossless, so the quality
     * value 100 is ignored.
     */
    public static String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
        return Base64.encodeToString(bytearrayoutputstream.toByteArray(),
                Base64.NO_WRAP);
    }
}
