package com.zenratro.secnotes.tryout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.zenratro.secnotes.utils.BackgroundTask;
import com.zenratro.secnotes.utils.TimeoutWaiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the system's part around the app under Robolectric, for the start command and the tests: starts
 * ActivityInitiator as the launcher does, then starts each activity the current one asks for (also from
 * background threads), hands results back to the activity that asked, resumes the one below when an activity
 * finishes, runs started services and answers binds to the app's services. Intents that no activity of the app
 * takes (file pickers, the browser, share sheets) are kept as requests for {@link #answer} to answer.
 */
public class AppDriver {
    /** One activity of the stack and, where it was started for a result, the request code it answers. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public final List<Entry> stack = new ArrayList<>();
    /** Intents for the system (pickers, browser, share): activity that asked, intent, request code. */
    public final List<Object[]> requests = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int toastsShown;

    public AppDriver() {
        // the app's own process in the running-process list, as the system shows a foreground app
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        // the user has allowed these before (storage for backups and imports, notifications for reminders)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        bindAppServices();
        // a new process: the inactivity waiters of the last one end with it, and time out into no later start
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof TimeoutWaiter) {
                ((TimeoutWaiter) t).requestStop();
            }
        }
    }

    /** Starts the app from the launcher, as the system does for ACTION_MAIN / CATEGORY_LAUNCHER. */
    public Activity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (i == null) {
            i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        return start(i);
    }

    /** Delivers an intent as the system would (a notification tap, a shortcut, a SEND from another app). */
    public Activity start(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper and waits for background work (the app's BackgroundTasks to end) until no activity
     *  starts or finishes any more; prints each toast shown. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 4000 && quiet < 6; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
            for (; toastsShown < toasts.size(); toastsShown++) {
                System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
            }
            // what was asked for is started before the asker's finish is seen, as the system orders them
            boolean changed = false;
            while (startNext()) {
                changed = true;
            }
            changed |= finishDone() | runServices();
            if (changed) {
                quiet = 0;
            } else {
                quiet = taskRunning() ? 0 : quiet + 1;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Whether a thread runs one of the app's BackgroundTasks. */
    private static boolean taskRunning() {
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            for (StackTraceElement f : frames) {
                if (f.getClassName().equals(BackgroundTask.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts what the app asked for since the last round, in the order asked (Robolectric keeps the newest last). */
    private boolean startNext() {
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        for (ShadowActivity.IntentForResult n; (n = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            asked.add(0, n);
        }
        for (ShadowActivity.IntentForResult next : asked) {
            start(next);
        }
        return !asked.isEmpty();
    }

    private void start(ShadowActivity.IntentForResult next) {
        Intent intent = next.intent;
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri == null && intent.getComponent() != null) {
            ri = app.getPackageManager().resolveActivity(new Intent().setComponent(intent.getComponent()), 0);
        }
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                : ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
        if (cls == null) {
            requests.add(new Object[] {top(), intent, next.requestCode});
            System.out.println("[system] request " + intent + (next.requestCode >= 0 ? " for result " + next.requestCode : ""));
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            // clear-top and single-top as the system does them: the activity found gets the intent in onNewIntent
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || ri != null && ri.activityInfo != null && ri.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
            // clear-task as the system does it: the task's activities end before the new one starts
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    Entry e = stack.remove(stack.size() - 1);
                    System.out.println("[system] finished " + e.controller.get().getClass().getSimpleName());
                    e.controller.get().finish();
                    if (!e.stopped) {
                        e.controller.pause().stop();
                    }
                    e.controller.destroy();
                }
            }
            int found = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass() == c && !stack.get(i).controller.get().isFinishing()) {
                    found = i;
                }
            }
            if (found >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int j = stack.size() - 1; j > found; j--) {
                    stack.get(j).controller.get().finish();
                }
                finishDone();
                if (!singleTop) {
                    stack.get(found).controller.get().finish();
                    finishDone();
                }
            }
            if (singleTop && top() != null && top().getClass() == c && !top().isFinishing()) {
                System.out.println("[system] new intent to " + c.getSimpleName());
                stack.get(stack.size() - 1).controller.pause().newIntent(intent).resume();
                return;
            }
            Activity below = top();
            if (below != null && !stack.get(stack.size() - 1).stopped) {
                stack.get(stack.size() - 1).controller.pause();
            }
            System.out.println("[system] start " + c.getSimpleName() + (next.requestCode >= 0 ? " for result " + next.requestCode : ""));
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent);
            stack.add(new Entry(ctl, next.requestCode));
            // an activity that finishes in onCreate is not started or resumed
            if (!ctl.create().get().isFinishing()) {
                ctl.start().postCreate(null).resume().visible();
            }
            if (below != null && !below.isFinishing()) {
                for (Entry e : stack) {
                    if (e.controller.get() == below && !e.stopped) {
                        e.controller.stop();
                        e.stopped = true;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean finishDone() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i >= stack.size()) {
                continue; // finished meanwhile by a clear-top start
            }
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            System.out.println("[system] finished " + a.getClass().getSimpleName());
            stack.remove(i);
            changed = true;
            if (wasTop) {
                e.controller.pause();
            }
            Activity below = i > 0 ? stack.get(i - 1).controller.get() : null;
            if (below != null && e.requestCode >= 0) {
                shadowOf(below).callOnActivityResult(e.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                // what the result handler starts goes on top before the handler's own finish is seen
                while (startNext()) {
                }
            }
            if (wasTop && below != null && !below.isFinishing() && below == top()) {
                Entry b = stack.get(stack.size() - 1);
                (b.stopped ? b.controller.restart() : b.controller).resume();
                b.stopped = false;
            }
            if (!e.stopped) {
                e.controller.stop();
            }
            e.controller.destroy();
        }
        return changed;
    }

    /** Runs each service the app starts (onCreate once, then onStartCommand per start). */
    private boolean runServices() {
        Intent i = shadowOf(app).getNextStartedService();
        if (i == null) {
            return false;
        }
        Service s = service(i.getComponent());
        if (s != null) {
            s.onStartCommand(i, 0, 1);
        }
        return true;
    }

    private Service service(ComponentName name) {
        if (name == null) {
            return null;
        }
        for (Service s : services) {
            if (s.getClass().getName().equals(name.getClassName())) {
                return s;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(name.getClassName());
            Service s = Robolectric.buildService(c).create().get();
            services.add(s);
            return s;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Binds answer with the app's own services, created as the system would create them. */
    private void bindAppServices() {
        try {
            android.content.pm.PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_SERVICES);
            if (pi.services == null) {
                return;
            }
            for (android.content.pm.ServiceInfo si : pi.services) {
                ComponentName cn = new ComponentName(app.getPackageName(), si.name);
                Service s = service(cn);
                if (s != null) {
                    android.os.IBinder b = s.onBind(new Intent().setComponent(cn));
                    if (b != null) {
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, b);
                    }
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the latest system request (a picked file, a page's link back); null data = cancelled. */
    public void answer(Uri data) {
        if (requests.isEmpty()) {
            throw new IllegalStateException("no request is waiting");
        }
        if (data != null && PickedFiles.AUTHORITY.equals(data.getAuthority())) {
            // the file's content as the provider streams it (Robolectric reads content URIs through the resolver)
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(data, () -> {
                try {
                    return new java.io.FileInputStream(PickedFiles.file(data));
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        Object[] r = requests.remove(requests.size() - 1);
        Activity asker = (Activity) r[0];
        int code = (Integer) r[2];
        if (code >= 0 && asker != null) {
            shadowOf(asker).callOnActivityResult(code, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    data == null ? null : new Intent().setData(data).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        settle();
    }

    /** The user leaves the app (home key): the top screen is paused and stopped, as it saves its work then. */
    public void leave() {
        if (!stack.isEmpty() && !stack.get(stack.size() - 1).stopped) {
            stack.get(stack.size() - 1).controller.pause().stop();
            stack.get(stack.size() - 1).stopped = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system ends the process of the app in the background (its screens' state saved, the app's memory gone);
     *  the user comes back: the top screen is made anew from its saved state. */
    public void die() {
        Entry e = stack.get(stack.size() - 1);
        leave();
        android.os.Bundle state = new android.os.Bundle();
        e.controller.saveInstanceState(state);
        com.zenratro.secnotes.SecnotesApplication secnotes = (com.zenratro.secnotes.SecnotesApplication) app;
        secnotes.releaseInactivityTimer();
        secnotes.setUnlocked(false);
        secnotes.setPassword(null);
        secnotes.setBackupInProgress(false);
        for (Entry d : stack) {
            d.controller.destroy();
        }
        stack.clear();
        System.out.println("[system] process ended; restore " + e.controller.get().getClass().getSimpleName());
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(e.controller.get().getClass(), e.controller.get().getIntent());
        stack.add(new Entry(ctl, -1));
        ctl.setup(state);
        settle();
    }

    /** Back, as the system's back key. */
    public void back() {
        top().onBackPressed();
        settle();
    }
}
