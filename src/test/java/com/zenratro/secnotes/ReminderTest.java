/*
 * Checks reminders end to end under Robolectric, driving the app's screens through AppDriver.
 * setReminder opens a note's editor, follows its reminder menu to the MyAlarmManager screen,
 * answers the date and time dialogs, picks a repeat entry and applies. The tests then list the
 * scheduled alarms through the shadow AlarmManager, fire one by sending its PendingIntent, and
 * check the notification, the screen its tap opens and the repository's alarm flags. The reboot
 * test instead stores alarms straight in the repository and sends BOOT_COMPLETED to BootReceiver,
 * which must schedule them again.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.alarms.BootReceiver;
import com.zenratro.secnotes.alarms.MyAlarmManager;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.TextCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** Reminders are set from a note's editor, fire, open their note and survive a reboot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private NoteRepository repo;
    /**
     * Only ever read through shadowOf, which lists what the app has scheduled.
     */
    private AlarmManager alarms;

    @Before
    public void start() {
        driver = new AppDriver();
        // Launch runs before the repository is fetched, so each test works on the app as it stands
        // after its own start.
        driver.launch();
        repo = NoteRepository.getInstance(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** A text note as the app stores one (as a shared text becomes a note). */
    static long note(SecnotesApplication app, String title, String text) {
        // Encrypts with the app's current password, so the stored title and body stay readable to
        // the app's own screens.
        TextCodec codec = new CodecFactory().createCodec((byte) 2, app.getPassword());
        // The plain title goes into its own column beside the encrypted one; the final 0 is passed
        // through unchanged.
        return NoteRepository.getInstance(app).createNote("note", codec.encrypt(AppUtils.textToHtml(title)), title,
                codec.encrypt(NoteEdit.textToNoteJson(text)), 0);
    }

    /** Opens the note's editor, its Reminder menu, picks tomorrow at the given time and repeat, and applies. */
    private Activity setReminder(long noteId, int hour, int minute, int repeat) {
        driver.start(new Intent(app, NoteEdit.class).putExtra("_id", noteId));
        shadowOf(driver.top()).clickMenuItem(R.id.editor_reminder);
        driver.settle();
        Activity screen = driver.top();
        // The reminder menu item must lead to MyAlarmManager, or the buttons looked up below would
        // not exist.
        assertTrue(screen instanceof MyAlarmManager);
        Calendar day = Calendar.getInstance();
        // Tomorrow keeps the chosen time in the future whatever the clock reads when the test
        // runs.
        day.add(Calendar.DAY_OF_MONTH, 1);
        screen.findViewById(R.id.calendar_button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button this way is what makes the dialog hand the picked date to
        // its listener.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.time_button).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        ((android.widget.Spinner) screen.findViewById(R.id.repeat_alarm_spinner)).setSelection(repeat);
        // Settling here lets the spinner's selection be handled before Apply reads it.
        driver.settle();
        screen.findViewById(R.id.apply_button).performClick();
        driver.settle();
        return screen;
    }

    @Test
    public void twoNotesKeepTheirOwnRemindersAndOneOpensItsNote() throws Exception {
        long milk = note(app, "Milk", "buy milk");
        long bread = note(app, "Bread", "buy bread");
        Activity screen = setReminder(milk, 12, 30, 0);
        // 12:30 shows as the clock does, not as 0:30
        assertEquals("12:30 PM", ((TextView) screen.findViewById(R.id.time_button)).getText().toString());
        assertEquals("Reminder Active", ((TextView) screen.findViewById(R.id.alarm_notice_view)).getText().toString());
        setReminder(bread, 9, 0, 4);
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        // Two alarms prove the second note's reminder was added beside the first, not in its
        // place.
        assertEquals(2, set.size());
        assertTrue(repo.hasAlarm(milk) && repo.hasAlarm(bread));

        // the milk reminder fires: the system delivers its PendingIntent to AlarmReceiver
        ShadowAlarmManager.ScheduledAlarm due = null;
        for (ShadowAlarmManager.ScheduledAlarm a : set) {
            // An alarm's note is known only from the "_id" extra saved in its PendingIntent.
            if (shadowOf(a.operation).getSavedIntent().getLongExtra("_id", -1) == milk) {
                due = a;
            }
        }
        due.operation.send();
        // Sending only queues the broadcast; idling the main looper delivers it and lets the
        // notification be posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("secnotes_notification", shown.get(0).getChannelId());
        assertTrue(shown.get(0).extras.getString(Notification.EXTRA_TEXT).contains("Milk"));

        // tapping it opens the app at that note and takes the notification away
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Activity top = driver.start(tap);
        assertTrue(top instanceof NoteEdit);
        assertEquals(milk, top.getIntent().getLongExtra("_id", -1));
        // No notification may remain once the note has been opened from it.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // clearing one note's reminder leaves the other's
        driver.start(new Intent(app, MyAlarmManager.class).putExtra("_id", bread).putExtra("title", "Bread"));
        driver.top().findViewById(R.id.cancel_button).performClick();
        driver.settle();
        // One alarm left: cancelling on Bread's screen removed Bread's alarm alone.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(repo.hasAlarm(milk) && !repo.hasAlarm(bread));
    }

    @Test
    public void rebootSchedulesStoredRemindersAgainAndDropsPastOnes() {
        long future = note(app, "Future", "a");
        long past = note(app, "Past", "b");
        long repeating = note(app, "Daily", "c");
        long now = System.currentTimeMillis();
        // 3600_000 ms is one hour, so this alarm is due an hour from now and the next two were due
        // an hour ago.
        repo.addAlarm(now + 3600_000L, 0, future, "Future");
        repo.addAlarm(now - 3600_000L, 0, past, "Past");
        // Repeat 4 is the same entry picked for Bread above; after reboot it must come back with a
        // daily interval.
        repo.addAlarm(now - 3600_000L, 4, repeating, "Daily");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        // Two of the three: the past one-off reminder is not scheduled again.
        assertEquals(2, set.size());
        for (ShadowAlarmManager.ScheduledAlarm a : set) {
            long id = shadowOf(a.operation).getSavedIntent().getLongExtra("_id", -1);
            // && binds tighter than ||, so this reads: the future note, or the repeating note with
            // INTERVAL_DAY.
            assertTrue(id == future || id == repeating && a.interval == AlarmManager.INTERVAL_DAY);
        }
        assertTrue(repo.hasAlarm(future) && !repo.hasAlarm(past) && repo.hasAlarm(repeating));
    }
}
