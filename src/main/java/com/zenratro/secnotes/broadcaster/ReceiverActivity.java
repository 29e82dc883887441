/*
 * Provides a base activity that ties each screen to the shared application object for an
 * inactivity lock, banner ads and a premium in-app purchase. On resume it rebuilds the inactivity
 * waiter, records itself as top class and registers a local receiver for "secnote-event"
 * broadcasts. A "timeout" message runs onTimeout, which clears authentication and either starts
 * SecurityInitiator or defers the lock to the next resume through the start-with-lock flag.
 * onPause and onResume toggle the app-in-background flag that these decisions read. Ads load once
 * per activity through loadAds unless premium, offline or disabled, and billing connects through
 * initBillingClient, which then checks existing purchases or launches the purchase flow whose
 * result onPurchasesUpdated stores.
 */
package com.zenratro.secnotes.broadcaster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenratro.secnotes.ActivityInitiator;
import com.zenratro.secnotes.BareBackground;
import com.zenratro.secnotes.EnvInitiatorHelper;
import com.zenratro.secnotes.PurchaseActivity;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.security.SecurityHelper;
import com.zenratro.secnotes.security.SecurityInitiator;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.DrawerHelper;
import com.zenratro.secnotes.utils.SimpleTextAdapter;
import com.zenratro.secnotes.utils.Utils;
import com.zenratro.secnotes.utils.Waiter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses adjust behaviour through the protected flags and the overridable hooks such as
 * timeoutOverride, onChildActivityStart, onDrawerItemClick and doPostAdLoadOperations.
 */
public class ReceiverActivity extends AppCompatActivity implements PurchasesUpdatedListener
{
	protected enum NOTEMODE {
		READMODE, EDITMODE
	}
	public SecnotesApplication mySecnotesApplication;
	public Toast toast = null;
	/**
	 * Guards loadAds so the ad request happens at most once per activity until removeAds resets
	 * it.
	 */
	public boolean adLoaded = false;
	/**
	 * Turns true only when the ad listener reports a loaded ad; showAds needs it before making the
	 * view visible.
	 */
	public boolean adVisible = false;
	/**
	 * Carried across recreation under STATE_ADENABLED, and cleared by the "Just for now" choice
	 * and when premium is found on resume.
	 */
	public boolean adEnabled = true;
	protected AdView adView = null;
	protected Menu globalMenu;
	protected DrawerHelper drawerHelper;

	/*
	 * Keys of the values saved in onSaveInstanceState.
	 */
	static final String STATE_PSSWD = "password";
	/**
	 * The value stored under this key is the application's last-used time (see
	 * onSaveInstanceState); onCreate compares it against a 60-second window.
	 */
	static final String STATE_DDAY = "deathtime"; // Activity's death
	// timestamp
	static final String STATE_ADENABLED = "adenabled";
	protected boolean showIcon = true;
	/**
	 * Gates starting, stopping and touching the waiter in this class; destroyWaiter in onResume
	 * still runs whatever its value.
	 */
	protected boolean hasWaiter = true;
	/**
	 * Set true in onRestoreInstanceState when state is restored and no shutdown is pending;
	 * subclasses can read it.
	 */
	protected boolean resumingFromKilled = false;
	/**
	 * Read in onCreate and onDestroy, so a subclass must set it before super.onCreate runs, for
	 * example in a field initializer, for the no-title full-screen window to apply.
	 */
	protected boolean isFullScreen = false;
	/**
	 * Becomes true at the end of the first onResume and stays true afterwards.
	 */
	protected boolean hasResumed = false;
	/**
	 * Selectors passed to initBillingClient to choose which step runs once the billing connection
	 * reports OK.
	 */
	public static final String BILLING_FUNCTION_CHECKPREMIUM = "checkpremium";
	public static final String BILLING_FUNCTION_STARTBILLING = "startbilling";
	private BroadcastReceiver mMessageReceiver;
	protected Handler myHandler;

	// Billing
	private BillingClient billingClient;
	/**
	 * SKU ids queried by startBilling; each new instance starts empty, so the add in onCreate
	 * leaves exactly one "premium" entry.
	 */
	private ArrayList<String> skuList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String className = getClass().getSimpleName();
		Utils.logData("From onCreate of " + className);
		myHandler = new Handler();
		drawerHelper = new DrawerHelper(this);
		skuList.add("premium");

		mySecnotesApplication = (SecnotesApplication) getApplication();
		// Environment state is loaded once per process; later activities skip it once the
		// application reports it as initiated.
		if (!mySecnotesApplication.getEnvInitiated()) {
			EnvInitiatorHelper.initEnv(this);
		}

		// A zero saved time means no timestamp was stored, so the restore branch is skipped.
		if (savedInstanceState != null && savedInstanceState.getLong(STATE_DDAY) != 0) {
			Utils.logData("Dday - " + savedInstanceState.getLong(STATE_DDAY) + ", " + System.currentTimeMillis());
			// Example: last used at T and recreated at T+30000 ms gives T > now-60000, so the
			// saved password is put back; at T+90000 ms it is not, and an already authenticated
			// session also skips this.
			if ((savedInstanceState.getLong(STATE_DDAY) > (System.currentTimeMillis() - 60000))
					&& !mySecnotesApplication.isAuthenticated()) { // note recreated within 60 secs, and
				// not authenticated
				String psswd = savedInstanceState.getString(STATE_PSSWD);
				// A missing password or one shorter than four characters is not restored.
				if (psswd != null && psswd.length() >= 4) { // password long enough
					new SecurityHelper(this).setPsswd(psswd);
				}
			}

			/*
			 * Restore ads option.
			 */
			adEnabled = savedInstanceState.getBoolean(STATE_ADENABLED);
		}

		// Both branches call super first; the full-screen one then requests no title and sets the
		// full-screen flag, which has to happen before a subclass calls setContentView.
		if (!isFullScreen) {
			super.onCreate(savedInstanceState);
		} else {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Setup the broadcast!!!
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// handle the incoming message here
				String event = intent.getStringExtra("message");
				// Messages other than "timeout" and "childstarted" are ignored.
				if (event.equals("timeout"))
					onTimeout();
				else if (event.equals("childstarted"))
					onChildActivityStart();
			}
		};

	}

	/*
	 * To be overridden by child classes
	 */
	public void onTimeout() {
		Utils.logData("Top class when timeout - " + mySecnotesApplication.getTopClass());
		if (hasWaiter)
			mySecnotesApplication.stopWaiter();

		/*
		 * No timeout lock for security type 13.
		 */
		if (new SecurityHelper(this).getSecurityType() == 13)
			return;
		// Authentication is cleared for every security type other than 13 before the top-class
		// check, so even a timeout seen by a background activity leaves the session
		// unauthenticated.
		mySecnotesApplication.setAuthenticated(false);
		/*
		 * Invoke security screen on timeout only if this activity is the top most
		 * activity.
		 */
		if (mySecnotesApplication.getTopClass().equals(this.getClass().getName())) {
			// check if app is in bg i.e. does it have even 1 visible activity
			if (mySecnotesApplication.getAppInBg()) {
				// With no visible activity the lock is deferred: the next onResume sees
				// start-with-lock, clears it and calls onTimeout again.
				Utils.logData("Setting startwithlock as app is in bg");
				mySecnotesApplication.setStartWithLock(true);
			} else {
				// At security level 0 the lock uses request code -200, which lockOverScreen turns
				// into a plain start unless the app went to background meanwhile; other levels
				// first let timeoutOverride veto the lock.
				if (mySecnotesApplication.getSecLevel() == 0) {
					Utils.logData("Starting lockover for timeout");
					lockOverScreen(-200);
				} else {
					if (!timeoutOverride())
						lockOverScreen();
				}
			}
		}
	}

	/*
	 * Lets child classes handle the timeout themselves; returning true skips the
	 * lock screen.
	 */
	public boolean timeoutOverride() {
		// The base class never vetoes, so the lock screen is shown; subclasses return true to
		// handle the timeout themselves.
		Utils.logData("Timeout override from receiver activity");
		return false;
	}

	/*
	 * Overloads of lockOverScreen.
	 */
	public void lockOverScreen() {
		// Defaults are forceGet false and request code -1, meaning no result is wanted.
		lockOverScreen(false);
	}

	public void lockOverScreen(boolean forceGet) {
		lockOverScreen(forceGet, -1);
	}

	public void lockOverScreen(int reqCode) {
		lockOverScreen(false, reqCode);
	}

	public void lockOverScreen(boolean forceGet, int reqCode) {
		Utils.logData("Starting lockover");
		if (hasWaiter)
			mySecnotesApplication.stopWaiter();
		Intent intent;
		intent = new Intent(this,
				SecurityInitiator.class);
		// SecurityInitiator always receives "lockover", and also "force" when forceGet is set.
		intent.putExtra("lockover", true);
		if (forceGet)
			intent.putExtra("force", true);
		// The top class switches before the start so that a timeout arriving while the lock screen
		// opens no longer matches this activity's class in onTimeout.
		mySecnotesApplication.setTopClass(SecurityInitiator.class.getName());
		// -1 starts without a result, -200 starts only while the app is in foreground and
		// otherwise defers to the next resume, and any other value starts for a result delivered
		// to this activity's onActivityResult.
		if (reqCode == -1)
			startActivity(intent);
		else if (reqCode == -200) {
			if (!mySecnotesApplication.getAppInBg()) // if app's in bg, we
				// schedule the
				// authentication for the next resume
				startActivity(intent);
			else
			{
				Utils.logData("App in background, not starting lock activity!");
				mySecnotesApplication.setStartWithLock(true);
			}
		} else
			// get bak result on this activity.
			startActivityForResult(intent, reqCode);
	}

	/*
	 * To be overridden by child classes
	 */
	public void onChildActivityStart() {
	}

	// Callback can be overridden by subclasses, if needed.
	public void onPostAsyncTask(String arg1) {
		return;
	}

	public void onDrawerItemClick(int item) {
	}

	public void onRestoreDone() {
	}

	/*
	 * Ads are off in the premium version, when the user disables them, or when the
	 * device is not connected to the internet.
	 */
	public boolean canLoadAd() {
		// Premium version
		if (mySecnotesApplication.getPremium())
			return false;

		if (!Common.isNetworkAvailable(this)) {
			Utils.logData("No network available");
			return false;
		}

		// Applies the same premium, network, showAds and adEnabled checks as loadAds but ignores
		// adLoaded, so it reports whether ads are allowed at all.
		return mySecnotesApplication.showAds() && adEnabled;
	}

	public void doPostAdLoadOperations() {
		// To be implemented by child activities, called after an ad is shown.
	}

	public void loadAds(final boolean inAnimatedLayout) {
		// Premium version
		if (mySecnotesApplication.getPremium())
			return;

		if (!Common.isNetworkAvailable(this)) {
			Utils.logData("No network available");
			return;
		}

		Utils.logData("Starting loadads " + mySecnotesApplication.showAds() + ", " + adLoaded);
		// Returns early when ads are off or a load already happened here, so repeated calls from
		// subclasses issue one request.
		if (!mySecnotesApplication.showAds() || adLoaded || !adEnabled) {
			return;
		}

		try {
			// The layout must contain R.id.adView; screens without it return here with adLoaded
			// still false.
			adView = findViewById(R.id.adView);
			if (adView == null) {
				Utils.logData("Could not get adview.");
				return;
			}
			// In an animated layout the ad is shown at once and moves with its container;
			// otherwise it keeps its layout visibility until onAdLoaded slides it in.
			if (inAnimatedLayout)
				/*
				 * We will make the ad slide with the text field, so no need of separate
				 * animation. So set visible initially.
				 */
				adView.setVisibility(View.VISIBLE);

			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")

					.build();
			adView.loadAd(adRequest);
			// onAdLoaded marks the ad visible even when adEnabled was turned off meanwhile, but
			// only shows, animates and runs doPostAdLoadOperations while ads are still enabled.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Slide the ad in unless it is part of an animated layout.
					Utils.logData("Ad is now loaded " + adEnabled);
					adVisible = true;
					if (adEnabled) {
						adView.setVisibility(View.VISIBLE);
						if (!inAnimatedLayout) {
							Animation slidetopAnimation = AnimationUtils.loadAnimation(ReceiverActivity.this,
									R.anim.move_top);
							adView.startAnimation(slidetopAnimation);
						}
						doPostAdLoadOperations();
					}
				}
			});
		} catch (Exception e) {
			Utils.logData("Got exception from ads", e);
		}
		// Also reached after a caught exception, so a failed attempt is not retried until
		// removeAds resets the flag.
		adLoaded = true;
	}

	public void showAds() {
		// Needs a view, enabled ads and a completed load; hideAds keeps the view and flags so this
		// can bring it back.
		if (adView != null && adEnabled && adVisible) {
			adView.setVisibility(View.VISIBLE);
		}
	}

	public void hideAds() {
		if (adView != null && adView.getVisibility() != View.GONE)
			adView.setVisibility(View.GONE);
	}

	/**
	 * Destroys the view and resets both flags, which lets a later loadAds request a new ad.
	 */
	public void removeAds() {
		if (adView != null) {
			adView.setVisibility(View.GONE);
			adView.destroy();
			adView = null;
			adLoaded = false;
			adVisible = false;
		}
	}

	/**
	 * Entries are maps with text, icon and an optional coloricon flag for SimpleTextAdapter; the
	 * clicked position selects the action.
	 */
	public void showAdRemoveOpts() {
		final ArrayList<Object> listItems = new ArrayList<>();
		HashMap<String, Object> item = new HashMap<>();
		item.put("text", "Premium Upgrade - Life time");
		item.put("icon", R.drawable.ic_premium_color_24dp);
		item.put("coloricon", "true");
		listItems.add(item);
		item = new HashMap<>();
		item.put("text", "Just for now.");
		item.put("icon", R.drawable.ic_umbrella_black_48dp);
		listItems.add(item);
		final ListAdapter adapter = new SimpleTextAdapter(this, listItems);
		final AlertDialog.Builder adBox = new AlertDialog.Builder(this);
		adBox.setTitle("Remove ads");
		adBox.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					// Position 0 opens PurchaseActivity; position 1 removes ads from this activity
					// only and clears adEnabled, which is kept through saved instance state.
					case 0:
						Intent intent = new Intent(ReceiverActivity.this, PurchaseActivity.class);
						startActivity(intent);
						break;
					case 1:
						removeAds();
						adEnabled = false;
						// invalidateOptionsMenu exists from API level 11, so older devices skip
						// the menu rebuild.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							invalidateOptionsMenu();
						break;
				}
			}
		});
		adBox.create().show();
	}

	public void makePremium() {
		// Only this activity drops its ad here; other activities remove theirs on their next
		// onResume through the premium check there.
		mySecnotesApplication.setFullPremium(true);
		removeAds();
	}

	public void showToast(int messageid, int toastLen) {
		showToast(getResources().getString(messageid), toastLen);
	}

	/**
	 * Cancelling the previous toast first makes a new message replace it instead of queueing
	 * behind it.
	 */
	public void showToast(String message, int toastLen) {
		if (toast != null) {
			try {
				toast.cancel();
			} catch (Exception e) {
				Utils.logData(e);
			}
		}
		toast = Toast.makeText(this, message, toastLen);
		toast.show();
	}

	public void showMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true).setTitle(title).setMessage(message).setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/*
	 * Marks the app as being in background and cancels any shown toast.
	 */
	@Override
	public void onPause() {
		Utils.logData("From onPause of " + this.getClass().getSimpleName());
		super.onPause();
		// Set on every pause and cleared on every resume; onTimeout and lockOverScreen read it to
		// choose between locking now and deferring the lock.
		mySecnotesApplication.setAppInBg(true);
		if (toast != null)
			try {
				toast.cancel();
			} catch (Exception e) {
				Utils.logData(e);
			}
	}

	/*
	 * The screen has become visible. Need to start the waiter.
	 */
	@Override
	public void onResume() {
		Utils.logData("From onResume of " + this.getClass().getSimpleName());
		super.onResume();
		mySecnotesApplication.setAppInBg(false);

		// Premium gained while this activity was away removes its ad and disables ads for this
		// instance on return.
		if (mySecnotesApplication.getPremium() && adView != null) {
			// if user has switched to premium, delete the ads.
			removeAds();
			adEnabled = false;
			invalidateOptionsMenu();
		}
		/* Restart the inactivity waiter. */
		mySecnotesApplication.destroyWaiter();
		if (hasWaiter) {
			Waiter mWaiter = new Waiter(ReceiverActivity.this, mySecnotesApplication.getTimeoutPeriod());
			mWaiter.start();
			mySecnotesApplication.setWaiter(mWaiter);
			mySecnotesApplication.startWaiter();
		}

		// Recording the class name makes this activity the one onTimeout acts for.
		mySecnotesApplication.setTopClass(this.getClass().getName());
		Utils.logData("Setting top class to " + this.getClass().getName());
		// Unregistering first keeps the receiver from being registered twice across repeated
		// resumes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver((mMessageReceiver));
		LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver), new IntentFilter("secnote-event"));

		if (mySecnotesApplication.isPhoneLockDisabled())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A lock deferred while the app was in background is applied now, after the top class and
		// receiver are in place.
		if (mySecnotesApplication.getStartWithLock()) {
			mySecnotesApplication.setStartWithLock(false);
			onTimeout();
		}
		hasResumed = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.logData("From onDestroy of " + this.getClass().getSimpleName());
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		mMessageReceiver = null;
		if (adView != null)
			adView.destroy();

		// Cleanup to avoid memory leak
		if (isFullScreen) {
			// Full-screen layouts carry a background image in R.id.layout_bg; its drawable is
			// released here.
			ImageView imgContent = findViewById(R.id.layout_bg);
			// Cleaning resources
			if (imgContent != null)
				imgContent.setImageDrawable(null);
		}
	}

	/*
	 * Installs or removes a launcher shortcut to a note.
	 */
	public void shortcutNote(boolean installVsUninstall, long folderid, String name, int type) {
		// The shortcut target reopens the item through ActivityInitiator with its id in the "_id"
		// extra.
		Intent shortcutNoteIntent = new Intent(getApplicationContext(), ActivityInitiator.class);
		shortcutNoteIntent.putExtra("_id", folderid);
		shortcutNoteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutNoteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutNoteIntent.setAction(Intent.ACTION_MAIN);

		int shortcutResource = 0;
		// Types 1, 2, 3 and 4 map to notepad, spreadsheet, checklist and folder icons; any other
		// type keeps resource 0.
		if (type == 1)
			shortcutResource = R.drawable.ic_notepad_color_48dp;
		else if (type == 3)
			shortcutResource = R.drawable.ic_checklist_color_48dp;
		else if (type == 2)
			shortcutResource = R.drawable.ic_spreadsheet_color_48dp;
		else if (type == 4)
			shortcutResource = R.drawable.ic_folder_color_48dp;

		Intent addShortcutIntent = new Intent();
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutNoteIntent);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, shortcutResource));

		// Only the broadcast action differs between install and uninstall; name, target and icon
		// extras are the same.
		if (installVsUninstall)
			addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		else
			addShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		sendBroadcast(addShortcutIntent);
	}

	public void openApplication(Class c) {
		startActivity(new Intent(this, c));
	}

	public void setAdEnabledForTester(boolean adEnabled) {
		this.adEnabled = adEnabled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so subclasses can reach the menu after creation.
		globalMenu = menu;
		return true;
	}

	/*
	 * Records user interaction for the inactivity timeout.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch, and through dispatchKeyEvent every key event, is reported to the
		// application through touch while hasWaiter is set.
		recordInteraction();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		recordInteraction();
		return super.dispatchKeyEvent(event);
	}

	/*
	 * Is a wrapper function.
	 */
	public void recordInteraction() {
		if (hasWaiter)
			mySecnotesApplication.touch();
	}

	public void startWaiter() {
		if (hasWaiter)
			mySecnotesApplication.startWaiter();
	}

	public void stopWaiter() {
		if (hasWaiter)
			mySecnotesApplication.stopWaiter();
	}

	public void showKeyboard(View view) {
		Utils.logData("Showing keyboard");
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
				InputMethodManager.SHOW_FORCED);
	}

	public void hideKeyboard(View view) {
		Utils.logData("Hiding keyboard");
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/*
	 * Kill the application.
	 */
	public void initShutdown() {
		Utils.logData("Initiating shutdown");
		if (hasWaiter)
			mySecnotesApplication.stopWaiter();
		// The shutdown flag makes an activity restored afterwards finish at once in
		// onRestoreInstanceState.
		mySecnotesApplication.shutdown = true;
		mySecnotesApplication.setAuthenticated(false);
		Intent intent = new Intent(getApplicationContext(), BareBackground.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing BareBackground forward, clears activities
		// above it and delivers the "exit" extra to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("exit", true);
		startActivity(intent);
		finish();
	}

	public void restartMyself() {
		// Reusing the original intent starts the new instance with the same extras.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	public boolean checkPasswordValid() {
		String password = mySecnotesApplication.getPassword();
		// A null or empty password counts as invalid.
		return password != null && !password.equals("");
	}

	public void setActionTitle(String title) {
		SpannableStringBuilder titleText = makeTitle(title, false);
		drawerHelper.setToolbarTitle(titleText);
	}

	public void setActionTitle(String title, boolean strikeThrough) {
		// Empty titles leave the toolbar unchanged, while the one-argument overload sets whatever
		// makeTitle returns, an empty title for null.
		if (title.isEmpty())
			return;
		SpannableStringBuilder titleText = makeTitle(title, strikeThrough);
		drawerHelper.setToolbarTitle(titleText);
	}

	private SpannableStringBuilder makeTitle(String title, boolean strikeThrough) {
		if (title == null)
			return new SpannableStringBuilder("");
		SpannableStringBuilder titleText = new SpannableStringBuilder(title);
		// The span covers the whole text, from 0 to its length.
		if (strikeThrough)
			titleText.setSpan(new StrikethroughSpan(), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return titleText;
	}

	public void markForBackup(boolean needBackup) {
		// A zero backup flag records nothing; otherwise the flag value is copied into the
		// need-backup flag, or 0 when no backup is needed, and saved.
		if (mySecnotesApplication.getFullBackupFlag() != 0) {
			Utils.logData("Marking for cloud backup - " + needBackup);
			if (needBackup)
				mySecnotesApplication.setFullNeedBackupFlag(mySecnotesApplication.getFullBackupFlag());
			else
				mySecnotesApplication.setFullNeedBackupFlag((byte) 0);
			EnvInitiatorHelper.saveEnv(this, EnvInitiatorHelper.ENV_NEEDBACKUP);
		} else
			Utils.logData("Not marking for cloud backup - " + (int) mySecnotesApplication.getFullBackupFlag());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Utils.logData("From onSaveInstanceState of " + this.getClass().getSimpleName());

		super.onSaveInstanceState(savedInstanceState);
		// The password and last-used time saved here feed the 60-second restore check in onCreate.
		savedInstanceState.putString(STATE_PSSWD, mySecnotesApplication.getPassword()); // Save
		// password
		savedInstanceState.putLong(STATE_DDAY, mySecnotesApplication.getLastUsed()); // Save last usage
		// time
		savedInstanceState.putBoolean(STATE_ADENABLED, adEnabled);
	}

	/*
	 * In case android has destroyed the application, it will restore the running
	 * activity. App should react to this.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Utils.logData("From onRestoreInstanceState of " + this.getClass().getSimpleName());
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		// After initShutdown a restored activity finishes before marking itself as resumed from a
		// kill.
		if (mySecnotesApplication.shutdown) {
			finish();
			return;
		}
		resumingFromKilled = true;

		/*
		 * adEnabled is already restored in onCreate.
		 */
	}

	protected void initBillingClient(final String funct) {
		// A new client is built on each call with this activity as purchase listener, so
		// onPurchasesUpdated receives results of flows it launches.
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// Only an OK setup runs the requested step; other results and disconnections
					// do nothing.
					if (funct.equals(BILLING_FUNCTION_CHECKPREMIUM))
						checkPremiumPurchased();
					else if (funct.equals(BILLING_FUNCTION_STARTBILLING))
						startBilling();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	protected void startBilling() {
		// Nothing happens when the client is not connected; the SKU query is asynchronous and the
		// flow starts from its callback for the "premium" entry.
		if (billingClient.isReady()) {
			SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList)
					.setType(BillingClient.SkuType.INAPP).build();
			billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						for (SkuDetails skuDetails : skuDetailsList) {
							if (skuDetails.getSku().equals("premium")) {
								Utils.logData("Starting billing for premium");
								BillingFlowParams flowParams = BillingFlowParams.newBuilder()
										.setSkuDetails(skuDetails).build();
								billingClient.launchBillingFlow(ReceiverActivity.this, flowParams);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		// Each purchased premium item sets and saves premium, shows a dialog whose OK finishes the
		// activity and is acknowledged if needed; any other purchase in the list shows the failure
		// dialog.
		if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getSku().equals("premium")
						&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					Utils.logData("Purchase successful");
					mySecnotesApplication.setFullPremium(true);
					EnvInitiatorHelper.saveEnv(this, EnvInitiatorHelper.ENV_ISPREMIUM);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Congrats!!")
							.setMessage("You are now upgraded to premium version. Enjoy the ad-free experience!!")
							.setCancelable(true).setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									finish();
								}
							});
					builder.create().show();
					Utils.logData("Purchase successful");
					// Unacknowledged purchases are acknowledged once; the response is only logged.
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken()).build();
						billingClient.acknowledgePurchase(acknowledgeParams,
								new AcknowledgePurchaseResponseListener() {
									@Override
									public void onAcknowledgePurchaseResponse(BillingResult result) {
										Utils.logData("Acknowledged purchase");
									}
								});
					}
					continue;
				}
				Utils.logData("Purchase failed");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Failed!!").setMessage("The purchase failed, please retry!!").setCancelable(true)
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								finish();
							}
						});
				builder.create().show();
			}
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			Utils.logData("User already purchased");
			mySecnotesApplication.setFullPremium(true);
			EnvInitiatorHelper.saveEnv(this, EnvInitiatorHelper.ENV_ISPREMIUM);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Congrats!!")
					.setMessage("Your premium purchase is activated. Enjoy the ad-free experience!!")
					.setCancelable(true).setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
			builder.create().show();
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			Utils.logData("Purchase cancelled");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Cancelled!!").setMessage("Your premium purchase cancelled!!").setCancelable(true)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
			builder.create().show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("ERROR!!").setMessage("There was an error while purchasing, please retry!!")
					.setCancelable(true).setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					});
			builder.create().show();
		}
	}

	protected void checkPremiumPurchased() {
		Utils.logData("Checking if premium purchased");
		if (billingClient.isReady()) {
			Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			if (purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
				Utils.logData("Got purchases");
				for (Purchase purchase : purchasesResult.getPurchasesList()) {
					Utils.logData(purchase.getSku() + ", " + purchase.getPurchaseState());
					if (purchase.getSku().equals("premium")
							&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// Finding a purchased premium while already premium ends the whole check
						// at once.
						if (mySecnotesApplication.getPremium()) {
							Utils.logData("Already premium, skipping");
							return;
						}
						Utils.logData("User already purchased");
						mySecnotesApplication.setFullPremium(true);
						EnvInitiatorHelper.saveEnv(this, EnvInitiatorHelper.ENV_ISPREMIUM);
						continue;
					}
					// A purchase that is not a purchased premium clears a set premium flag and
					// saves it.
					if (mySecnotesApplication.getPremium()) {
						Utils.logData("Not purchased, setting premium to false");
						mySecnotesApplication.setFullPremium(false);
						EnvInitiatorHelper.saveEnv(this, EnvInitiatorHelper.ENV_ISPREMIUM);
					}
				}
			} else if (mySecnotesApplication.getPremium()) {
				// No purchases at all revokes a stored premium.
				Utils.logData("Not purchased, setting premium to false");
				mySecnotesApplication.setFullPremium(false);
				EnvInitiatorHelper.saveEnv(this, EnvInitiatorHelper.ENV_ISPREMIUM);
			}
		} else
			Utils.logData("Billing client not ready, deferring premium check");
	}

}
