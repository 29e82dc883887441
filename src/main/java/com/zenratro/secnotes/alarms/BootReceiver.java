/*
 * Rebuilds the AlarmManager alarms from the reminder rows stored in NoteRepository. Each row that
 * is still due, or that repeats, is scheduled again through MyAlarmManager.scheduleAlarm. A
 * one-time row whose time has already passed is deleted from the repository instead.
 */
package com.zenratro.secnotes.alarms;

import app.notes.data.NoteRepository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenratro.secnotes.utils.AppLog;

import java.util.ArrayList;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.addLogMessage("Got a bootreceiver");

        NoteRepository database = NoteRepository.getInstance(context);

        AppLog.addLogMessage("Setting alarms in bootservice");

        // Each row is a list: index 1 holds the trigger time in ms, 2 the interval code, 3 the
        // note id and 4 the note title. The casts below throw if a row holds other types.
        ArrayList<ArrayList<Object>> results = database.getAllAlarms();

        if(results.size()>0){
            // The current time is read once, so every row is compared against the same instant.
            Calendar nowTime = Calendar.getInstance();
            long nowTimeMillis = nowTime.getTimeInMillis();

            // One Calendar is reused for all rows. This works because scheduleAlarm only reads its
            // millis during the call.
            Calendar alarmTime = Calendar.getInstance();


            for(ArrayList<Object> result:results){
                long timeInMillis = (Long) result.get(1);
                alarmTime.setTimeInMillis(timeInMillis);

                long intervalCode = (Long) result.get(2);

                // Code 0 means a one-time alarm, and codes 1–6 select a repeat length in
                // MyAlarmManager.intervalMillis.
                int repeatInterval = (int) intervalCode;

                Long id = (Long) result.get(3);
                String noteTitle = (String) result.get(4);

                AppLog.addLogMessage("Setting alarms for "+id
                        +", "+noteTitle+" : "+repeatInterval);

                // Past one-time alarms are removed, the rest are scheduled again
                if(alarmTime.getTimeInMillis()>nowTimeMillis || repeatInterval>0){
                    MyAlarmManager.scheduleAlarm(context, id, noteTitle, alarmTime, repeatInterval);

                    AppLog.addLogMessage("Done Setting alarms for "+id
                            +", "+noteTitle+" : "+repeatInterval);
                }else{
                    // For example, a one-time alarm whose time was an hour ago is removed here and
                    // never fires.
                    database.deleteAlarms(id);
                }

            }
        }

    }
}
