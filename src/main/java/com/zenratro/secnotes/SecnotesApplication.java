/*
 * Holds the app's process-wide session and settings state in fields with getters and setters. This
 * covers the unlock flag, password and key strings, premium flags, display preferences, backup
 * bitmasks, timestamps and a string-keyed extras map. onCreate starts an inactivity timer,
 * publishes the context and the instance through static accessors, and registers activity
 * lifecycle callbacks. Those callbacks track whether any activity is in front: a pause schedules a
 * switch to background after two seconds, a resume cancels it, and a resume while marked as in
 * background can start a backup action. The inactivity timer can be created, touched, paused,
 * retuned and released through the methods below.
 */
package com.zenratro.secnotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.zenratro.secnotes.backups.SecServerBackupService;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.TimeoutWaiter;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SecnotesApplication extends Application
{
	/**
	 * Set in onCreate from getApplicationContext; getAppContext returns null if it is called
	 * before that.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context appContext;

    public static Context getAppContext()
    {
        return appContext;
    }
    private String password = "";
    private String pendingTarget = "";
    private boolean unlocked = false;
    private boolean fullPremium = false;
    private boolean secPremium = false;
    private String oldTop = "";
    private boolean backupPending = false;
    private byte securityType = 13;
    private byte allNotesSortOrder = 1;
    private boolean phoneLockDisabled = false;
    /**
     * Bit set of backup types, tested by hasBackupType and changed by addBackupType,
     * removeBackupType and setBackupTypes; it starts with only the 4 bit set.
     */
    private byte backupTypes = 4;
    /**
     * The pending and running sets use the same bit layout as backupTypes and start empty.
     */
    private byte pendingBackupTypes = 0;
    private byte runningBackupTypes = 0;
    private byte preUpgradeVersion = 0;
    private int sessionCount = 0;
    /**
     * Milliseconds, default 60000 (one minute). A new TimeoutWaiter takes this value when created,
     * and setLockTimeoutMs also passes it to the existing one.
     */
    private long lockTimeoutMs = 60000;
    private byte protectionMode = 0;
    private boolean lockScreenShown = false;
    /**
     * Untyped values shared across the process under string keys; getExtra returns null for a key
     * that is absent.
     */
    private final HashMap<String, Object> extras = new HashMap<>();
    private String secValue = "nopassword";
    private long limitedPremiumUntil = 0;
    private byte listAnimation = 1;
    private TimeoutWaiter inactivityTimer;
    private boolean stealthPattern = false;
    private byte defaultFont = 2;
    private byte defaultSize = 18;
    private String backgroundColor = "#fff6d5";
    private boolean hideBackground = false;
    private boolean backupInProgress = false;
    private String firebaseToken = "";
    private String authToken="";
    private String encryptionKey="";
    private boolean recoveryEnabled=false;
    private long lastBackupTime = 0;
    private long lastSyncTime = 0;
    private long backupReminderTime = 0;
    public boolean loaded = false;
    public MutableLiveData<Integer> statusLiveData = new MutableLiveData<Integer>();
    public boolean shuttingDown = false;
    private boolean adEligible = true;
    private Long pendingNoteId = -1L;
    private boolean analyticsInitialized = false;
    private static SecnotesApplication instance;
    /**
     * Starts true, so the first activity resume after the process starts is treated as coming back
     * from the background.
     */
    public boolean inBackground = true;
    /**
     * Hold the most recent scheduled switch to background, so the next resume can cancel it.
     */
    private Timer pauseTimer;
    private TimerTask pauseTimerTask;

    public MutableLiveData<Integer> getStatusLiveData()
    {
        return statusLiveData;
    }




    public boolean isAnalyticsInitialized()
    {
        return analyticsInitialized;
    }

    public void setAnalyticsInitialized(boolean analyticsInitialized)
    {
        this.analyticsInitialized = analyticsInitialized;
    }

    public static SecnotesApplication getInstance()
    {
        return instance;
    }

    // Running timer

    private void startInactivityTimer()
    {
        // Uses the current lockTimeoutMs. Called from onCreate, and from resumeInactivityTimer
        // when no timer exists.
        inactivityTimer= new TimeoutWaiter(this,lockTimeoutMs);
        inactivityTimer.start();
    }

    public byte getListAnimation()
    {
        return listAnimation;
    }

    public void setPreUpgradeVersion(byte preUpgradeVersion)
    {
        this.preUpgradeVersion = preUpgradeVersion;
    }

    public boolean isBackupPending()
    {
        return backupPending;
    }

    public void setEncryptionKey(String key)
    {
        encryptionKey=key;
    }

    public boolean hasPendingBackup(byte type)
    {
        // True only when every bit of type is set. For example, with pendingBackupTypes 6, type 2
        // gives 6&2=2, which is true, while type 3 gives 2, not 3, which is false.
        return (byte)(pendingBackupTypes&type)==type;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public long getBackupReminderTime()
    {
        return backupReminderTime;
    }

    public void setProtectionMode(byte protectionMode)
    {
        this.protectionMode = protectionMode;
    }

    public void setSecPremium(boolean secPremium)
    {
        AppLog.addLogMessage("Setting secPremium to "+secPremium);
        this.secPremium = secPremium;
    }

    public int getSessionCount()
    {
        return sessionCount;
    }

    public void setPendingTarget(String target)
    {
        this.pendingTarget = target;
    }

    public String getPassword()
    {
        return password;
    }

    public void setSecurityType(byte securityType)
    {
        this.securityType = securityType;
    }

    public boolean isRecoveryEnabled()
    {
        return recoveryEnabled;
    }

    public void setAdEligible(boolean adEligible)
    {
        this.adEligible = adEligible;
    }

    public boolean isFullPremium()
    {
        return fullPremium;
    }

    public void setSecValue(String secValue)
    {
        AppLog.addLogMessage("Setting global ssecval");
        this.secValue = secValue;
    }

    public byte getPreUpgradeVersion()
    {
        return preUpgradeVersion;
    }

    public void setBackupInProgress(boolean inProgress)
    {
        backupInProgress = inProgress;
    }

    public String getEncryptionKey()
    {
        return encryptionKey;
    }

    public void setStealthPattern(boolean stealthPattern)
    {
        this.stealthPattern = stealthPattern;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public byte getProtectionMode() {
        return protectionMode;
    }

    public void setLockTimeoutMs(long lockTimeoutMs) {
        this.lockTimeoutMs = lockTimeoutMs;
        // Needs a timer to exist: after releaseInactivityTimer the field is null and this throws
        // NullPointerException. The timer is touched before it gets the new timeout.
        inactivityTimer.touch();
        inactivityTimer.setTimeoutMillis(lockTimeoutMs);
    }

    public boolean isSecPremium()
    {
        return secPremium;
    }

    public void setOldTop(String oldTop)
    {
        this.oldTop = oldTop;
    }

    public String getPendingTarget()
    {
        return pendingTarget;
    }

    public void setInactivityTimer(TimeoutWaiter inactivityTimer)
    {
        this.inactivityTimer = inactivityTimer;
    }

    public byte getSecurityType()
    {
        return securityType;
    }

    public boolean isAdEligible()
    {
        return adEligible;
    }

    public String getSecValue()
    {
        return secValue;
    }

    public void cancelInactivityTimer()
    {
        // Calls the timer's resumeTimer without a null check, so a timer must exist.
        inactivityTimer.resumeTimer();
    }

    public void pauseInactivityTimer()
    {
        // Null-safe, unlike cancelInactivityTimer and setLockTimeoutMs.
        if(inactivityTimer!=null)
            inactivityTimer.pause();
    }

    public boolean isBackupInProgress()
    {
        return backupInProgress;
    }

    public boolean isStealthPattern()
    {
        return stealthPattern;
    }

    public void resumeInactivityTimer()
    {
        // An existing timer is only touched; otherwise a new one is created and started, which is
        // how the timer comes back after releaseInactivityTimer.
        if(inactivityTimer!=null)
        {
            inactivityTimer.touch();
        }
        else
        {
            startInactivityTimer();
        }

    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public long getLockTimeoutMs()
    {
        return lockTimeoutMs;
    }

    public String getOldTop()
    {
        return oldTop;
    }

    public boolean isUnlocked()
    {
        return unlocked;
    }

    public boolean hasBackupType(byte type)
    {
        // Same subset test as hasPendingBackup: all bits of type must be present in backupTypes.
        return (byte) (backupTypes & type) == type;
    }

    public boolean lacksRunningBackup(byte type)
    {
        // True when at least one bit of type is not running. For example, with runningBackupTypes
        // 1, type 3 gives 1&3=1, not 3, which is true, and type 1 gives false.
        return (byte) (runningBackupTypes & type) != type;
    }

    public boolean isPhoneLockDisabled()
    {
        return phoneLockDisabled;
    }

    public void removeBackupType(byte type)
    {
        AppLog.addLogMessage("Removing backup type - "+type);
        AppLog.addLogMessage("Before removing value - "+backupTypes);
        // Clears the bits of type and keeps the rest. For example, backupTypes 6 with type 2 gives
        // ~2&6=4.
        backupTypes=(byte) (~type&backupTypes);
        AppLog.addLogMessage("After removing value - "+backupTypes);
    }

    public void removeRunningBackup(byte type)
    {
        runningBackupTypes=(byte) (~type&runningBackupTypes);
    }

    public void removePendingBackup(byte type)
    {
        pendingBackupTypes=(byte) (~type&pendingBackupTypes);
    }

    public void setAllNotesSortOrder(byte allNotesSortOrder)
    {
        this.allNotesSortOrder = allNotesSortOrder;
    }

    public void addBackupType(byte type)
    {
        AppLog.addLogMessage("Adding backup type - "+type);
        AppLog.addLogMessage("Before adding value - "+backupTypes);
        // Sets the bits of type. For example, backupTypes 4 with type 1 gives 5.
        backupTypes=(byte) (type|backupTypes);
        AppLog.addLogMessage("After adding value - "+backupTypes);
    }

    public void setHideBackground(boolean hideBackground) {
        this.hideBackground = hideBackground;
    }

    public void addRunningBackup(byte type)
    {
        runningBackupTypes=(byte) (type|runningBackupTypes);
    }

    public void setUnlocked(boolean unlocked)
    {
        this.unlocked = unlocked;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void releaseInactivityTimer()
    {
        if(inactivityTimer!=null)
        {
            // The timer is asked to stop, and the field is then cleared, so the next
            // resumeInactivityTimer builds a fresh one.
            inactivityTimer.requestStop();
        }
        inactivityTimer=null;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public byte getAllNotesSortOrder()
    {
        return allNotesSortOrder;
    }

    public void setDefaultFont(byte defaultFont)
    {
        this.defaultFont = defaultFont;
        AppLog.addLogMessage("Setting default font "+defaultFont);
    }

    public void setDefaultSize(byte defaultSize)
    {
        this.defaultSize = defaultSize;
    }

    public boolean isHideBackground()
    {
        return hideBackground;
    }

    public void setLockScreenShown(boolean lockScreenShown)
    {
        this.lockScreenShown = lockScreenShown;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setBackupTypes(byte backupTypes)
    {
        this.backupTypes = backupTypes;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public void setRunningBackupTypes(byte runningBackupTypes)
    {
        this.runningBackupTypes = runningBackupTypes;
    }

    public byte getDefaultFont()
    {
        return defaultFont;
    }

    public void setPendingBackupTypes(byte pendingBackupTypes)
    {
        this.pendingBackupTypes = pendingBackupTypes;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppLog.addLogMessage("Starting application"+toString());

        // The timer starts before appContext and instance are set, so code the timer runs at once
        // cannot rely on those statics yet.
        startInactivityTimer();

		appContext = getApplicationContext();
        instance = this;
        AppLog.addLogMessage("External storage");

        // requireNonNull throws NullPointerException if getExternalFilesDir returns null, which
        // would abort onCreate before the lifecycle callbacks are registered.
        AppLog.addLogMessage(Objects.requireNonNull(appContext.getExternalFilesDir(null)).getAbsolutePath());

        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public byte getDefaultSize()    {        return defaultSize;    }

    public void setFullPremium(boolean fullPremium)
    {
        AppLog.addLogMessage("Setting full premium to "+fullPremium);
        this.fullPremium = fullPremium;
    }

    public boolean isLockScreenShown()
    {
        return lockScreenShown;
    }

    public void setPendingNoteId(Long pendingNoteId) {
        this.pendingNoteId = pendingNoteId;

    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void putExtra(String key,Object value)
    {
        extras.put(key,value);
    }

    public byte getBackupTypes()
    {
        return backupTypes;
    }

    public void setLimitedPremiumUntil(long limitedPremiumUntil)
    {
        this.limitedPremiumUntil = limitedPremiumUntil;
        AppLog.addLogMessage("Setting limited premium - "+(limitedPremiumUntil)+", "+System.currentTimeMillis());
    }

    public long getLimitedPremiumUntil()
    {
        return limitedPremiumUntil;
    }

    public byte getRunningBackupTypes()
    {
        return runningBackupTypes;
    }

    public void setListAnimation(byte listAnimation)
    {
        this.listAnimation = listAnimation;
    }

    public byte getPendingBackupTypes()
    {
        return pendingBackupTypes;
    }

    public void setBackupPending(boolean backupPending)
    {
        this.backupPending = backupPending;
    }

    public boolean hasFullPremium()
    {
        // Returns the same field as isFullPremium.
        return fullPremium;
    }

    public void setBackupReminderTime(long backupReminderTime) {
        this.backupReminderTime = backupReminderTime;
    }

    public Long getPendingNoteId() {
        return pendingNoteId;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public Object getExtra(String key)
    {
        // The containsKey check returns null for a missing key; a key stored with a null value
        // also returns null.
        if(!extras.containsKey(key))
        {
            return null;
        }
        return extras.get(key);
    }

    public void setPassword(String password)
    {
        AppLog.addLogMessage("Setting global psswd");
        this.password = password;
    }

    public long getLastActivityTime()
    {
        // With no timer, the current time is returned, so inactivity measured from it reads as
        // zero.
        if(inactivityTimer!=null)
            return inactivityTimer.getLastActivityTime();
        else
            return System.currentTimeMillis();
    }

    public void setRecoveryEnabled(boolean enabled)
    {
        recoveryEnabled=enabled;
    }

    public void setPhoneLockDisabled(boolean phoneLockDisabled)
    {
        this.phoneLockDisabled = phoneLockDisabled;
    }

    /**
     * Registered in onCreate. Only the resumed and paused callbacks do any work.
     */
    Application.ActivityLifecycleCallbacks
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle)
        {}
        @Override
        public void onActivityStarted(Activity activity)
        {}
        @Override
        public void onActivityResumed(Activity activity) {
            if(inBackground) {

                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();
                if (runningAppProcessInfo != null) {
                    // Only the first entry's importance is checked. If it is at foreground level
                    // or a more important (lower) value, a backup action is started with argument
                    // 2.
                    if(runningAppProcessInfo.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        AppLog.addLogMessage("App has started now..");
                        SecServerBackupService.startBackupAction(activity, SecnotesApplication.this, 2);
                    }

                }

            }
            // Cancelling the pending switch means that moving between activities, such as one
            // pausing and the next resuming 300 ms later, never marks the app as in background.
            if(pauseTimerTask != null){
                pauseTimerTask.cancel();
            }
            if(pauseTimer != null){
                pauseTimer.cancel();
            }
            inBackground = false;
        }
        @Override
        public void onActivityPaused(Activity activity) {
            // Each pause makes a new Timer. If no resume comes within 2000 ms, the task sets
            // inBackground on the timer's thread, and the next resume then runs the foreground
            // check above.
            pauseTimer=new Timer();
            pauseTimerTask = new TimerTask() {
                @Override
                public void run() {
                    inBackground = true;
                }
            };
            pauseTimer.schedule(pauseTimerTask,2000);
        }
        @Override
        public void onActivityStopped(Activity activity)
        {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
        {}
        @Override
        public void onActivityDestroyed(Activity activity)
        {}
    };
}
