/*
 * Sets up the toolbar and navigation drawer for a ReceiverActivity and sends drawer taps to other
 * screens or dialogs. It also writes note counts into the menu titles. initToolbarAndDrawer must
 * run first, because every other method uses the toolbar, drawer, toggle or navigation view fields
 * it fills in. When a screen is opened from the drawer, the current activity finishes itself
 * unless it is Secnotes, which keeps list screens from piling up above it.
 */
package com.zenratro.secnotes.utils;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.PurchaseActivity;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SettingsManager;
import com.zenratro.secnotes.broadcaster.ReceiverActivity;
import com.zenratro.secnotes.lists.ArchivedNotes;
import com.zenratro.secnotes.lists.DeletedNotes;
import com.zenratro.secnotes.lists.Secnotes;

import java.util.Objects;

public class DrawerHelper {
    /**
     * Set true by initToolbarAndDrawer and false by disableDrawer; enableDrawer leaves it
     * unchanged.
     */
    public boolean hasDrawer = false;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    private ReceiverActivity activity;
    private NavigationView navigationView;

    public DrawerHelper(ReceiverActivity mActivity) {
        this.activity = mActivity;
    }

    /**
     * requireNonNull throws if no action bar exists after setSupportActionBar. Home-as-up is off
     * so the drawer toggle provides the navigation icon.
     */
    private void initToolbar() {
        toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
    }

    public void initToolbarAndDrawer() {
        initToolbar();
        navigationView = activity.findViewById(R.id.navigationview);
        // A null tint list keeps each menu icon in its own colors.
        navigationView.setItemIconTintList(null);
        drawerLayout = activity.findViewById(R.id.drawer);

        // The toggle ties the toolbar icon to the drawer. It only animates once registered as a
        // listener, and syncState makes the icon match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(
                activity,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        );
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        hasDrawer = true;
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Utils.logData("Got click on id " + menuItem.getItemId());
                switch (menuItem.getItemId()) {
                    case R.id.drawer_about:
                        LayoutInflater li = LayoutInflater.from(activity);
                        View aboutView = li.inflate(R.layout.layout_about, new LinearLayout(activity), false);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setView(aboutView);
                        try {
                            FontUtils.setCustomFont(activity, aboutView.findViewById(R.id.about_nametext), FontUtils.FONT_OSWALD);
                            String premText = "";
                            // The version line gets a PREMIUM suffix when the application reports
                            // premium, e.g. "Version x PREMIUM".
                            if (activity.mySecnotesApplication.getPremium()) {
                                premText = " PREMIUM";
                            }
                            TextView verTv = aboutView.findViewById(R.id.about_versiontext);
                            // If the package lookup throws NameNotFoundException, the rest of the
                            // try, including the link setup, is skipped, but the dialog is still
                            // shown.
                            verTv.setText("Version " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + premText);
                            // The two-argument fromHtml exists only from API 24. Older devices use
                            // the deprecated form, and the movement method set after it makes the
                            // link clickable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                ((TextView) aboutView.findViewById(R.id.about_link)).setText(
                                        Html.fromHtml("<a href=\"http://www.app-home.example\">www.app-home.example</a>", Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                //noinspection deprecation
                                ((TextView) aboutView.findViewById(R.id.about_link)).setText(
                                        Html.fromHtml("<a href=\"http://www.app-home.example\">www.app-home.example</a>"));
                            }
                            ((TextView) aboutView.findViewById(R.id.about_link)).setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        alertDialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        alertDialogBuilder.show();
                        break;

                    case R.id.drawer_allnotes:
                        // Finishing any screen other than Secnotes uncovers the activity below it;
                        // inside Secnotes itself only the drawer closes.
                        closeDrawer();
                        if (activity.getClass() == Secnotes.class) {
                            Utils.logData("Ignoring as already in secnotes");
                        } else {
                            activity.finish();
                        }
                        break;

                    case R.id.drawer_settings:
                        closeDrawer();
                        if (activity.getClass() == SettingsManager.class) {
                            Utils.logData("Ignoring as already settings manager");
                        } else {
                            // Settings opens on top. A non-Secnotes screen then finishes, so
                            // Archived to Settings replaces Archived instead of stacking.
                            Intent i = new Intent(activity, SettingsManager.class);
                            activity.startActivity(i);
                            if (activity.getClass() != Secnotes.class) {
                                activity.finish();
                            }
                        }
                        break;

                    case R.id.drawer_archive:
                        closeDrawer();
                        if (activity.getClass() == ArchivedNotes.class) {
                            Utils.logData("Ignoring as already ArchivedNotes");
                        } else {
                            Intent ia = new Intent(activity, ArchivedNotes.class);
                            activity.startActivity(ia);
                            if (activity.getClass() != Secnotes.class) {
                                activity.finish();
                            }
                        }
                        break;

                    case R.id.drawer_deleted:
                        closeDrawer();
                        if (activity.getClass() == DeletedNotes.class) {
                            Utils.logData("Ignoring as already DeletedNotes");
                        } else {
                            Intent id = new Intent(activity, DeletedNotes.class);
                            activity.startActivity(id);
                            if (activity.getClass() != Secnotes.class) {
                                activity.finish();
                            }
                        }
                        break;

                    // Unlike the list screens, this one never finishes the current activity, so
                    // the purchase screen returns to where it was opened.
                    case R.id.drawer_premium:
                        closeDrawer();
                        Intent i = new Intent(activity, PurchaseActivity.class);
                        activity.startActivity(i);
                        break;

                    case R.id.drawer_changelog:
                        // Shows the change-log dialog without closing the drawer first.
                        ChangeLog cl = new ChangeLog(activity);
                        cl.getFullLogDialog().show();
                        break;

                    case R.id.drawer_share:
                        LayoutInflater lf = LayoutInflater.from(activity);
                        View layout = lf.inflate(R.layout.layout_requestrating, new LinearLayout(activity), false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(layout);
                        // create() is used instead of show() so the button listeners below can
                        // hold the dialog and cancel it.
                        AlertDialog alertDialog = builder.create();

                        layout.findViewById(R.id.reqrating_ok).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    // The market URI asks an installed store app to open this
                                    // app's page; with no handler, the exception is logged and the
                                    // dialog still closes.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenratro.secnotes")));
                                } catch (ActivityNotFoundException e) {
                                    Utils.logData("No app to open store page");
                                }
                                alertDialog.cancel();
                            }
                        });

                        layout.findViewById(R.id.fbsharebutt).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The share buttons don't close the dialog, so the user can share
                                // more than once or still rate.
                                SharingUtils.shareToFacebook(activity);
                            }
                        });

                        layout.findViewById(R.id.twsharebutt).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharingUtils.shareToTwitter(activity);
                            }
                        });

                        layout.findViewById(R.id.reqrating_cancel).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.cancel();
                            }
                        });

                        alertDialog.show();
                        break;

                }
                // Returning false tells NavigationView not to mark the tapped item as selected.
                return false;
            }
        });

        // Counts are filled in once the drawer is ready; callers call refreshCounts again when
        // notes change.
        refreshCounts();
    }

    public void setToolbarTitle(SpannableStringBuilder mText) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(mText);
        }
    }

    /**
     * Locking the drawer closed also stops edge swipes, not just the icon; toggle must already
     * exist.
     */
    public void disableDrawer() {
        toggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        hasDrawer = false;
    }

    public void enableDrawer() {
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void disableToolbarAndDrawer() {
        // Throws if the activity has no action bar, which initToolbar would already have caught.
        Objects.requireNonNull(activity.getSupportActionBar()).hide();
        disableDrawer();
    }

    public void enableToolbarAndDrawer() {
        Objects.requireNonNull(activity.getSupportActionBar()).show();
        enableDrawer();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public boolean isOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * getNoteCounts is read as normal, archived and deleted counts in that order. A count of zero
     * or less leaves the plain title, while 5 normal notes give "All Notes - 5".
     */
    public void refreshCounts() {
        int[] cnts = NotesDbHelper.getInstance(activity).getNoteCounts();
        int normalCnt = cnts[0];
        int archCnt = cnts[1];
        int delCnt = cnts[2];

        Menu nMenu = navigationView.getMenu();
        if (normalCnt > 0) {
            nMenu.findItem(R.id.drawer_allnotes).setTitle("All Notes - " + normalCnt);
        } else {
            nMenu.findItem(R.id.drawer_allnotes).setTitle("All Notes");
        }

        if (archCnt > 0) {
            nMenu.findItem(R.id.drawer_archive).setTitle("Archived Notes - " + archCnt);
        } else {
            nMenu.findItem(R.id.drawer_archive).setTitle("Archived Notes");
        }

        if (delCnt > 0) {
            nMenu.findItem(R.id.drawer_deleted).setTitle("Deleted Notes - " + delCnt);
        } else {
            nMenu.findItem(R.id.drawer_deleted).setTitle("Deleted Notes");
        }
    }
}
