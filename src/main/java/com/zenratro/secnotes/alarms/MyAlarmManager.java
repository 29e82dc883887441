/*
 * Activity that shows, sets or clears the reminder of the note passed in as "_id" and "title".
 * onCreate resolves the note from the saved state or the intent. onResume checks the exact-alarm
 * permission, then refreshDisplay loads any stored alarm into alarmTime, interval and the buttons,
 * and setupListeners wires up the pickers, the repeat spinner and the Apply and Cancel buttons.
 * Applying zeroes the seconds, drops the old row and alarm, stores the new row and schedules it.
 * The static scheduleAlarm, cancelAlarm and intervalMillis are shared with BootReceiver so that
 * stored rows can be rescheduled.
 */
package com.zenratro.secnotes.alarms;

import androidx.core.content.ContextCompat;

import app.notes.data.NoteRepository;
import app.notes.list.BaseActivity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.AppLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen for setting, changing or clearing the reminder of one note, identified by noteId.
 */
public class MyAlarmManager extends BaseActivity {

    NoteRepository database;
    Long noteId;
    String noteTitle;
    /**
     * Working copy of the reminder time. The pickers edit it, and applyReminder saves and
     * schedules it.
     */
    Calendar alarmTime;
    /**
     * Repeat code and spinner position in one: 0 means one-time, and 1–6 are mapped to ms by
     * intervalMillis.
     */
    int interval=0;
    /**
     * True only when refreshDisplay found a stored row for this note.
     */
    private boolean reminderActive=false;

    /**
     * Picks one of three states. "Overdue" applies only to a one-time reminder whose time has
     * passed, so a repeating reminder in the past still shows as active. It relies on
     * refreshDisplay having just set alarmTime and reminderActive.
     */
    private void updateStatusView(){

        if(reminderActive && alarmTime.getTimeInMillis()<Calendar.getInstance().getTimeInMillis() &&
                interval==0){
            ((TextView)findViewById(R.id.alarm_notice_view)).setText("Overdue");
            ((TextView)findViewById(R.id.alarm_notice_view)).setTextColor(ContextCompat.getColor(this, R.color.notice_color_red));
            ((ImageView)findViewById(R.id.alarm_status_icon)).setImageResource(R.drawable.baseline_circle_red_a700_18);
        }
        else if(reminderActive){
            ((TextView)findViewById(R.id.alarm_notice_view)).setText("Reminder Active");
            ((TextView)findViewById(R.id.alarm_notice_view)).setTextColor(ContextCompat.getColor(this, R.color.notice_color_green));
            ((ImageView)findViewById(R.id.alarm_status_icon)).setImageResource(R.drawable.baseline_circle_green_a700_18);
        }else{
            ((TextView)findViewById(R.id.alarm_notice_view)).setText("No reminder set!");
            ((TextView)findViewById(R.id.alarm_notice_view)).setTextColor(ContextCompat.getColor(this, R.color.text_notice));
            ((ImageView)findViewById(R.id.alarm_status_icon)).setImageResource(R.drawable.baseline_circle_red_a700_18);
        }

    }


    /**
     * Removes both the stored row and the pending AlarmManager alarm. applyReminder passes true to
     * clear the old reminder before saving a new one, which skips the reset, refresh and toast.
     * The Cancel button passes false.
     */
    private void cancelReminder(boolean removeAlarm){
        database.deleteAlarms(noteId);

        cancelAlarm(this, noteId, noteTitle);

        if(!removeAlarm) {
            // Resetting interval makes refreshDisplay put the spinner back on position 0.
            interval=0;
            refreshDisplay();
            showToast("Reminder cleared", Toast.LENGTH_SHORT);
        }
    }

    /**
     * The intent must match the one in scheduleAlarm (same receiver and request code) for cancel
     * to find it. Intent matching ignores extras, so the note id is the request code: each note
     * keeps its own pending alarm.
     */
    public static void cancelAlarm(Context context, long noteId, String noteTitle){
        String msg= "Note \""+noteTitle+
                "\" needs your attention!! Tap to open it.";

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("_id", noteId);
        intent.putExtra("title", msg);

        // The request code is the low 32 bits of noteId, so note 5 uses request code 5, the same
        // as in scheduleAlarm.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, (int) noteId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Removes any alarm registered with a matching PendingIntent. It does nothing if none
        // exists.
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Saves and schedules the reminder currently shown in the pickers.
     */
    private void applyReminder(){
        Button calendarButton = findViewById(R.id.calendar_button);
        String date = calendarButton.getText().toString();

        // The date button still reads "Date" only when no stored row exists and neither picker has
        // been used. Picking just a time also fills in the date label, so that case passes this
        // check.
        if(date.equals("Date")){
            showToast("Please select a time for the reminder", Toast.LENGTH_SHORT);
            return;
        }

        //Seconds are zeroed when saving.
        alarmTime.set(Calendar.SECOND, 0);

        // The old row and alarm are cleared first, so the note ends up with only the new one.
        // interval keeps the spinner's value.
        cancelReminder(true);

        // The row is stored before refreshDisplay runs, because refreshDisplay reads the row back
        // to fill the buttons.
        database.addAlarm(alarmTime.getTimeInMillis(), interval, noteId, noteTitle);

        scheduleAlarm(this, noteId, noteTitle, alarmTime, interval);

        refreshDisplay();

        showToast("Reminder set", Toast.LENGTH_SHORT);
    }



    /**
     * Registers the alarm that delivers the note's message to AlarmReceiver. It is used both when
     * applying a reminder here and when BootReceiver rebuilds alarms.
     */
    public static void scheduleAlarm(Context context, long noteId,
                                     String noteName, Calendar timeCal, int interval){

        String msg= "Note \""+noteName+
                "\" needs your attention!! Tap to open it.";

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("_id", noteId);
        // The "title" extra carries the whole message, and AlarmReceiver shows it as the
        // notification text.
        intent.putExtra("title", msg);

        // FLAG_UPDATE_CURRENT replaces the extras of this note's existing alarm, so the newest
        // title is delivered.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, (int) noteId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        // A positive code sets a repeating alarm. For example, code 4 repeats every 86,400,000 ms,
        // starting at timeCal.
        if(interval>0) {
            long intervalInMs = intervalMillis(interval);

            AppLog.addLogMessage("Setting repeating alarm "+intervalInMs);

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    timeCal.getTimeInMillis(),intervalInMs, pendingIntent);
        }
        else{
            // A one-time alarm fires at the exact time, even while the device is idle. onResume
            // asks for the exact-alarm permission that this needs on newer releases.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    timeCal.getTimeInMillis(), pendingIntent);
        }

    }

    /**
     * Converts an interval code into milliseconds. Code 0, and any code outside 1–6, gives 0.
     */
    public static long intervalMillis(int interval){
        long repeatInterval=0;

        switch(interval){
            case 1:
                // The 1000L factor keeps these products in long arithmetic. Case 6 is 30 ×
                // 86,400,000 = 2,592,000,000 ms, which is beyond the int range.
                repeatInterval = 1000L*60*15; //15 minutes
                break;
            case 2 :
                repeatInterval=1000L*60*30; //30 mins
                break;
            case 3:
                repeatInterval=1000L*3600; //1 hour
                break;
            case 4:
                repeatInterval=1000L*3600*24; //1 day
                break;
            case 5:
                repeatInterval = 1000L*3600*24*7; //1 week
                break;
            case 6:
                repeatInterval = AlarmManager.INTERVAL_DAY*30; //30 days
                break;
        }

        return repeatInterval;
    }

    /**
     * Reloads the stored alarm row, where an empty list means no reminder. It updates the status,
     * the button texts, the Cancel button and the spinner to match.
     */
    @SuppressLint("NewApi")
    private void refreshDisplay(){
        ArrayList<Object> alarms = database.getAlarm(noteId);

        // With no stored row, alarmTime stays at the current time, so the pickers and the status
        // check start from now.
        alarmTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());

        String date;
        String time;

        Button dateButton = findViewById(R.id.calendar_button);
        Button timeButton = findViewById(R.id.time_button);
        Button cancelButton = findViewById(R.id.cancel_button);

        if(alarms.size()>0){
            //Setting my alarmtime so the pickers start from it
            alarmTime.setTimeInMillis( (Long) alarms.get(1));
            // Index 1 of the row is the trigger time and index 2 the interval code, the same
            // layout BootReceiver reads.
            interval = (int) alarms.get(2);

            reminderActive=true;

            cancelButton.setEnabled(true);
            cancelButton.setClickable(true);

            SimpleDateFormat sdfDate;
            SimpleDateFormat sdfTime;

            sdfDate = new SimpleDateFormat("EEE dd-MMM-yyyy", Locale.getDefault());
            // "h" gives hours 1–12, so noon shows as "12:00 PM".
            sdfTime = new SimpleDateFormat("h:mm a", Locale.getDefault());

            date = sdfDate.format(alarmTime.getTime());
            time = sdfTime.format(alarmTime.getTime());
        }
        else{
            cancelButton.setEnabled(false);
            cancelButton.setClickable(false);
            reminderActive=false;

            // These placeholder labels are the texts that applyReminder and both pickers check
            // for.
            date="Date";
            time="Time";

        }

        // Must run after reminderActive and alarmTime are updated above, since it reads both.
        updateStatusView();

        dateButton.setText(date);
        timeButton.setText(time);

        Spinner repeatSpinner = findViewById(R.id.repeat_alarm_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.repetition_intervals, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        repeatSpinner.setAdapter(adapter);

        // The spinner position is the interval code, so a one-time reminder selects position 0.
        repeatSpinner.setSelection(interval);
    }


    /**
     * Runs on every resume. Each setter replaces any listener set earlier, so a view never holds
     * two.
     */
    private void setupListeners(){
        Button dateButton = findViewById(R.id.calendar_button);
        Button timeButton = findViewById(R.id.time_button);

        Button applyButton = findViewById(R.id.apply_button);
        Button cancelButton = findViewById(R.id.cancel_button);

        Spinner repeatSpinner = findViewById(R.id.repeat_alarm_spinner);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();

                // The picker opens on the stored time only if it lies in the future, otherwise on
                // the current moment.
                if(alarmTime.getTimeInMillis()>calendar.getTimeInMillis()) {
                    calendar.setTimeInMillis(alarmTime.getTimeInMillis());
                }

                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog;
                datePickerDialog = new DatePickerDialog(MyAlarmManager.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        AppLog.addLogMessage("Got date "+year+", "+month+", "+dayOfMonth);
                        // Only the date changes here; the hour and minute already in alarmTime are
                        // kept.
                        alarmTime.set(year, month, dayOfMonth);
                        SimpleDateFormat dfDate = new SimpleDateFormat("EEE dd-MMM-yyyy", Locale.getDefault());

                        dateButton.setText(dfDate.format(alarmTime.getTime()));
                        // If no time has been chosen, the time label is filled from the picker's
                        // starting moment so it no longer reads "Time".
                        if(timeButton.getText().equals("Time")) {
                            dfDate.applyPattern("h:mm a");
                            timeButton.setText(dfDate.format(calendar.getTime()));
                        }
                    }
                }, currentYear, currentMonth, currentDay);

                datePickerDialog.show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if(alarmTime.getTimeInMillis()>calendar.getTimeInMillis()) {
                    calendar.setTimeInMillis(alarmTime.getTimeInMillis());
                }

                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currentMinute = calendar.get(Calendar.MINUTE);
                TimePickerDialog timePickerDialog;

                timePickerDialog = new TimePickerDialog(MyAlarmManager.this, new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                        // Only the hour and minute change, on alarmTime's current date. Any
                        // seconds are zeroed later in applyReminder.
                        alarmTime.set(alarmTime.get(Calendar.YEAR), alarmTime.get(Calendar.MONTH),
                                alarmTime.get(Calendar.DAY_OF_MONTH),hourOfDay, minute);

                        SimpleDateFormat dfTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
                        timeButton.setText(dfTime.format(alarmTime.getTime()));

                        // Filling the date label lets applyReminder's "Date" check pass. alarmTime
                        // keeps its own date, which is today unless one was stored or picked.
                        if(dateButton.getText().equals("Date")){
                            SimpleDateFormat dfDate = new SimpleDateFormat("EEE dd-MMM-yyyy", Locale.getDefault());
                            dateButton.setText(dfDate.format(calendar.getTime()));
                        }
                    }
                }, currentHour, currentMinute, false);

                timePickerDialog.show();
            }
        });

        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This changes only the in-memory code. Nothing is stored until Apply is pressed.
                interval = position;
                AppLog.addLogMessage("Setting interval "+interval);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no stored reminder there is nothing to clear. refreshDisplay also disables
                // the button in that case.
                if(reminderActive){
                    cancelReminder(false);
                }

            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyReminder();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // adsAllowed is set before super.onCreate runs.
        adsAllowed = false;
        super.onCreate(savedInstanceState);


        // The typed getSerializable(key, Class) exists from API 33, and older releases use the
        // one-argument form with a cast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            noteId = savedInstanceState == null ? null :
                    savedInstanceState.getSerializable("_id", Long.class);
        }else{
            noteId = savedInstanceState == null ? null :
                    (Long) savedInstanceState.getSerializable("_id");
        }

        // Saved state takes priority, and the launching intent is used only when it holds no id.
        if(noteId==null) {
            Bundle extras = getIntent().getExtras();
            // getLong gives 0 when the extra "_id" is missing, and noteId is null only when there
            // are no extras at all.
            noteId = extras != null ? extras.getLong("_id") : null;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            noteTitle = savedInstanceState == null ? null :
                    savedInstanceState.getSerializable("title", String.class);
        }else{
            noteTitle = savedInstanceState == null ? null :
                    (String) savedInstanceState.getSerializable("title");
        }

        if(noteTitle==null) {
            Bundle extras = getIntent().getExtras();
            noteTitle = extras != null ? extras.getString("title") : null;
        }

        // A missing or empty title becomes "Note Reminder", and that text is then used in the
        // alarm message.
        if(noteTitle==null || noteTitle.equals("")){
            noteTitle="Note Reminder";
        }

        showPlainMessage(noteTitle);

        database = NoteRepository.getInstance(this);
        setContentView(R.layout.layout_alarmmanager);

        // This Calendar is created once and then reset to the stored or current time by each
        // refreshDisplay.
        alarmTime = Calendar.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();

        // canScheduleExactAlarms exists from API 31. When it is false, the dialog sends the user
        // to this package's exact-alarm settings screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

            AppLog.addLogMessage("Can schedule exact alarms - "+ alarmManager.canScheduleExactAlarms());

            if(!alarmManager.canScheduleExactAlarms()){
                AppUtils.showConfirmDialog("Permission required", "Setting alarms requires permission. Please grant it to proceed",this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        startActivity(intent);
                    }
                });
            }
        }

        // The display is filled before the listeners are attached, and both steps repeat on every
        // resume.
        refreshDisplay();

        setupListeners();
    }



}
