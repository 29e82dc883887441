/*
 * Wires an activity's toolbar, navigation drawer and drawer menu, and routes menu taps to the
 * list, settings and purchase screens or to the about and rate dialogs. initNavigation must run
 * first, once the activity's layout holds the toolbar, navigation and drawer_layout views, because
 * it fills the fields used by closeDrawer, lockDrawer, unlockDrawer, isDrawerOpen and
 * updateMenuCounts. Note counts from NoteRepository feed the menu titles, and the premium item is
 * hidden once the app reports full premium.
 */
package com.zenratro.secnotes.utils;

import app.notes.data.NoteRepository;
import app.notes.list.BaseActivity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zenratro.secnotes.PurchaseActivity;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SettingsManager;
import com.zenratro.secnotes.lists.ArchivedNotes;
import com.zenratro.secnotes.lists.DeletedNotes;
import com.zenratro.secnotes.lists.Secnotes;

import java.util.Objects;

public class NavDrawerController
{
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    /**
     * Set true by initNavigation and false by lockDrawer; unlockDrawer and showActionBar leave it
     * unchanged.
     */
    public boolean drawerOpenEnabled = false;

    private final BaseActivity activity;

    public NavDrawerController(BaseActivity activity) {
        this.activity = activity;
    }

    private void setupToolbar() {
        toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        // Up navigation is switched off; the drawer toggle built in initNavigation supplies the
        // toolbar's navigation icon instead.
        Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Closes the start-edge drawer and can only be called after initNavigation has set
     * drawerLayout.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void lockDrawer() {
        // Hides the drawer indicator and keeps the drawer shut even against swipe gestures.
        // drawerOpenEnabled is cleared so callers can tell the drawer is unavailable.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerOpenEnabled = false;
    }

    public void hideActionBar() {
        // Hiding the bar also locks the drawer, because the toggle that opens it sits in the
        // hidden toolbar.
        Objects.requireNonNull(activity.getSupportActionBar()).hide();
        lockDrawer();
    }

    public void unlockDrawer() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void showActionBar() {
        Objects.requireNonNull(activity.getSupportActionBar()).show();
        unlockDrawer();
    }

    public void initNavigation() {
        // The toolbar must be set before the toggle below is built with it.
        setupToolbar();
        navigationView = activity.findViewById(R.id.navigation);
        // A null tint list shows the menu icons in their own colours instead of the default tint.
        navigationView.setItemIconTintList(null);
        navigationView.getMenu()
                .findItem(R.id.navPremium).setVisible(!activity.app.hasFullPremium());

        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState matches the toggle's icon to the drawer's current open or closed state.
        drawerToggle.syncState();
        drawerOpenEnabled = true;

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                AppLog.addLogMessage("Got click on id " + menuItem.getItemId());


                // From any screen other than Secnotes, All Notes finishes the current screen and
                // falls back to the activity beneath it. On Secnotes itself it only closes the
                // drawer.
                if(menuItem.getItemId() == R.id.navAllNotes) {
                    closeDrawer();

                    if(activity.getClass() == Secnotes.class) {
                        AppLog.addLogMessage("Ignoring as already in secnotes");
                    }
                    else {
                        activity.finish();
                    }
                }
                else if(menuItem.getItemId() == R.id.navArchivedNotes) {
                    closeDrawer();

                    if(activity.getClass() == ArchivedNotes.class) {
                        AppLog.addLogMessage("Ignoring as already ArchivedNotes");
                    }
                    else {
                        Intent i = new Intent(activity, ArchivedNotes.class);
                        activity.startActivity(i);

                        // Secnotes stays alive when another list is opened from it, while any
                        // other screen is finished. Pressing back from the new screen therefore
                        // skips the screen just left.
                        if(activity.getClass() != Secnotes.class) {
                            activity.finish();
                        }
                    }
                }
                else if(menuItem.getItemId() == R.id.navDeletedNotes) {
                    closeDrawer();

                    if(activity.getClass() == DeletedNotes.class) {
                        AppLog.addLogMessage("Ignoring as already DeletedNotes");
                    }
                    else {
                        Intent i = new Intent(activity, DeletedNotes.class);
                        activity.startActivity(i);

                        if(activity.getClass() != Secnotes.class) {
                            activity.finish();
                        }
                    }
                }
                else if(menuItem.getItemId() == R.id.navPremium) {
                    // The purchase screen opens on top without finishing the current screen.
                    closeDrawer();
                    Intent intent = new Intent(activity, PurchaseActivity.class);
                    activity.startActivity(intent);
                }
                else if(menuItem.getItemId() == R.id.navSettings) {
                    closeDrawer();

                    if(activity.getClass() == SettingsManager.class) {
                        AppLog.addLogMessage("Ignoring as already settings manager");
                    }
                    else {
                        Intent i = new Intent(activity, SettingsManager.class);
                        activity.startActivity(i);

                        if(activity.getClass() != Secnotes.class) {
                            activity.finish();
                        }
                    }
                }
                else if(menuItem.getItemId() == R.id.navSync) {
                    (new MessageDialog(activity)).build().show();
                }
                else if(menuItem.getItemId() == R.id.navAbout) {
                    // The layout is inflated against a throwaway LinearLayout only for its layout
                    // parameters and is not attached, because the dialog hosts it.
                    @SuppressLint("InflateParams")
                    final View tView = LayoutInflater.from(activity).inflate(R.layout.about_dialog, new LinearLayout(activity), false);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(tView);

                    // If the package lookup throws, the version text keeps the layout's default
                    // and the website link is not set up, but the dialog is still shown.
                    try {
                        // Font id 11 maps to oswald_regular in FontUtils.getFontResources.
                        FontUtils.applyFont(activity,
                                tView.findViewById(R.id.appName),
                                (byte) 11);

                        // The suffix is added only when the app reports full premium, giving the
                        // version name followed by " PREMIUM".
                        String version = "";
                        if(activity.app.isFullPremium())
                            version = " PREMIUM";

                        ((TextView)tView.findViewById(R.id.versionText))
                                .setText("Version " + activity.getPackageManager()
                                        .getPackageInfo(activity.getPackageName(), 0)
                                        .versionName + version);

                        ((TextView)tView.findViewById(R.id.websiteTextBox))
                                .setText(AppUtils.toDisplayText("<a href=\"http://www.sample-site.example\">www.sample-site.example</a>"));

                        ((TextView)tView.findViewById(R.id.websiteTextBox)).setMovementMethod(LinkMovementMethod.getInstance());

                    } catch (PackageManager.NameNotFoundException ignored) {
                    }

                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();

                } else if(menuItem.getItemId() == R.id.navRateUs) {
                    @SuppressLint("InflateParams")
                    final View tView = LayoutInflater.from(activity).inflate(R.layout.rate_us_dialog, new LinearLayout(activity), false);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(tView);

                    // The dialog is created up front so the icon and button listeners below can
                    // cancel it.
                    final AlertDialog dialog = builder.create();

                    tView.findViewById(R.id.rateDialogPlayIcon).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view) {
                            // Opens the store page through the market scheme; if no app can
                            // handle that scheme, the failure is logged.
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                        + "com.zenratro.secnotes")));
                            } catch (ActivityNotFoundException e) {
                                AppLog.addLogMessage("No app to open store page");
                            }
                            // The rate dialog closes whether or not a store app was opened.
                            dialog.cancel();
                        }
                    });

                    tView.findViewById(R.id.rateDialogFacebookIcon).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view) {
                            // The share icons leave the rate dialog open; only the store icon and
                            // the later button close it.
                            ShareUtils.shareOnFacebook(activity);
                        }
                    });

                    tView.findViewById(R.id.rateDialogTwitterIcon).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view) {
                            ShareUtils.shareOnTwitter(activity);
                        }
                    });

                    tView.findViewById(R.id.rateDialogLaterBtn).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
                // Returning false means the tapped item is not shown as selected in the drawer.
                return false;
            }
        });

        // The titles are filled in once the menu and its listener are in place.
        updateMenuCounts();
    }

    /**
     * Reports only the start-edge drawer, which is the one this controller opens and closes.
     */
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Reads the active, archived and deleted counts from indexes 0, 1 and 2, in that order. A zero
     * count drops the suffix: 3 archived notes give "Archived Notes - 3", and none gives "Archived
     * Notes".
     */
    public void updateMenuCounts() {
        int[] c = NoteRepository.getInstance(activity)
                .getStatusCounts();

        int activeCount = c[0];
        int archivedCount = c[1];
        int deletedCount = c[2];

        Menu m = navigationView.getMenu();
        if(activeCount > 0) {
            m.findItem(R.id.navAllNotes).setTitle("All Notes - " + activeCount);
        }
        else {
            m.findItem(R.id.navAllNotes).setTitle("All Notes");
        }

        if(archivedCount > 0) {
            m.findItem(R.id.navArchivedNotes).setTitle("Archived Notes - " + archivedCount);
        }
        else {
            m.findItem(R.id.navArchivedNotes).setTitle("Archived Notes");
        }

        if(deletedCount > 0) {
            m.findItem(R.id.navDeletedNotes).setTitle("Deleted Notes - " + deletedCount);
        }
        else {
            m.findItem(R.id.navDeletedNotes).setTitle("Deleted Notes");
        }

        // Also refreshes the premium item's visibility, so calling this after a purchase hides
        // that item.
        m.findItem(R.id.navPremium).setVisible(!activity.app.hasFullPremium());
    }

    public void setActionBarTitle(SpannableStringBuilder sb) {
        // Does nothing when the activity has no action bar.
        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(sb);
        }
    }
}
