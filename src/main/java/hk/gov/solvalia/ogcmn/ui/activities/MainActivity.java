/*
 * Hosts the app's main screen: a navigation drawer and a content frame that shows one of nine
 * screens, picked by an integer offset from 0 to 8. fragmentOffset is the shared state.
 * switchFragment sets it through showFragment, updateToolbarTitle uses it to index the nav_titles
 * array, refreshCurrentFragment and onBackPressed branch on it, and it is written to bundles for
 * recreation and for self-restarts. onCreate must set the content view, toolbar and drawer before
 * any screen switch, because those views are looked up during the switch. While the activity is
 * resumed, a broadcast receiver can refresh the current screen, and an update check is started on
 * every resume.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import hk.gov.solvalia.ogcmn.ui.application.OgcmnApplication;

import hk.gov.solvalia.ogcmn.R;

import messages.MessageCache;
import core.AppContext;
import app.versioncheck.VersionCheckDatabase;
import app.messagecategory.CategoryFragment;
import app.messagecategory.AssociationFragment;
import app.messagecategory.InfoListFragment;
import app.messagecategory.LanguageFragment;
import fragments.MessageListFragment;
import app.messagecategory.MuteDailyFragment;
import app.messagecategory.NavFragment;
import app.messagecategory.RingtoneSettingsFragment;
import app.messagecategory.SurveyFragment;
import app.messagecategory.TextSizeFragment;
import app.imageloader.ImageLoader;
import logging.AppLog;
import app.prefs.AppPrefs;
import app.update.UpdateChecker;
import app.rennetia.AppUtils;
import app.rennetia.NotificationHelper;
import app.rennetia.SurveyManager;

import java.util.Objects;

public class MainActivity extends OgcmnActivity
        implements UpdateChecker.UpdateHost {
    
    /**
     * Offset of the screen now shown. -1 means none has been chosen yet, which onCreate treats as
     * a first launch and answers by showing screen 0. Values 0 to 8 index the nav_titles array, so
     * each shown screen needs a matching title entry.
     */
    private int fragmentOffset = -1;
    /**
     * Request code for the notification permission prompt; onRequestPermissionsResult only records
     * a result that carries this code.
     */
    private final int permissionRequestCode = 200;
    
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private UpdateChecker updateChecker = null;

    /**
     * Dialog listeners are created lazily and kept, so every leave dialog reuses the same
     * instances.
     */
    private SwitchClickListener switchListener = null;
    private DialogInterface.OnClickListener cancelClickListener = null;
    private DialogInterface.OnKeyListener keyListener = null;
    private RefreshReceiver refreshReceiver;
    /**
     * Cleared by the first onStart through shouldRunVersionCheck.
     */
    private boolean firstStart = true;

    /**
     * Builds a new checker when none exists or when the current one's host has been cleared, so a
     * checker detached from its host is never handed out.
     */
    private UpdateChecker getUpdateChecker() {
        if (updateChecker == null || updateChecker.host == null) {
            updateChecker = null;
            updateChecker = new UpdateChecker(this);
        }
        return updateChecker;
    }



    /**
     * Positive-button handler of the leave dialog. showLeaveDialog stores the target position
     * before the dialog shows. On click it discards the category screen's pending edits and then
     * performs the postponed switch. The dialog is dismissed even if the activity is no longer
     * alive.
     */
    private class SwitchClickListener implements DialogInterface.OnClickListener {
        private int position = -1;

        public void setPosition(int position) {
            this.position = position;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (isAlive()) {

                //Check if user confirms not to save
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof CategoryFragment) {
                    ((CategoryFragment) fragment).releaseCategories();
                }
                switchFragment(position);
            }
            dialog.dismiss();
        }
    }



    /**
     * Returns true only when it has shown the confirmation dialog, which happens when the category
     * screen has unsaved changes and the activity is alive with a uiHelper. The caller must then
     * skip its own switch, which SwitchClickListener performs later. In every other case it
     * returns false and the caller goes ahead at once.
     */
    private boolean showLeaveDialog(int position) {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof CategoryFragment) {
            CategoryFragment categoryFragment = (CategoryFragment) fragment;
            if (categoryFragment.isDirty()) {
                if (isAlive() && uiHelper != null) {
                    closeDrawer();

                    //Navigate inside category fragment with confirmation dialog box
                    SwitchClickListener listener = getSwitchListener();
                    listener.setPosition(position);

                    uiHelper.showAlertWithKey(0, R.string.leave_dialog_message, R.string.leave_dialog_confirm,listener,
                            R.string.leave_dialog_cancel, getCancelClickListener(), getKeyListener(), true);

                    return true;
                }
            }
        }
        return false;
    }


    /**
     * For an ACTION_VIEW intent that carries a data URI, resets the stored migration timestamp to
     * 0. It runs from onCreate, onNewIntent and onResume, so the launching intent returned by
     * getIntent is handled again on each resume.
     */
    private void handleViewIntent(Intent intent) {


        if (intent == null) {
            Log.d("TEST", "Intent is null");
            return;
        }

        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            VersionCheckDatabase.getInstance(getContext()).saveOsMigrateTs(0);
        }
    }
    
    private void refreshCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frag = fragmentManager.findFragmentById(R.id.content_frame);
        if (frag != null) {

            // The casts depend on fragmentOffset matching the screen that showFragment put in the
            // frame. Only offsets 0, 4 and 8 have a refresh action, and the other screens are left
            // as they are.
            if (fragmentOffset == 0) {
                ((MessageListFragment)frag).refreshList();
            } else if (fragmentOffset == 4) {
                ((MuteDailyFragment) frag).refreshCurrent();
            } else if (fragmentOffset == 8) {
                ((SurveyFragment) frag).loadSurveyList();
            }
        }
    }

    /**
     * The offset must be recorded before updateToolbarTitle runs, because the title is looked up
     * by that offset.
     */
    private void showFragment(Fragment frag, int type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, frag).commit();

        fragmentOffset = type;
        AppLog.logger.log(MainActivity.class, "replaceFragment fragmentOffset = " + fragmentOffset);

        updateToolbarTitle();
    }

    /**
     * Close requests from the update checker are ignored here.
     */
    @Override
    public void onCloseRequested() {
    }

    /**
     * Clears firstStart on the first call and returns true on every call.
     */
    private boolean shouldRunVersionCheck() {
        if (firstStart) {
            firstStart = false;
        }
        
        return true;
    }
    
    /**
     * Bundle.getInt returns 0 when the key is absent, so a bundle without the offset key selects
     * the home screen. A bundle from restartWithFragment(3), for example, restores offset 3.
     */
    @Override
    protected void restoreState(Bundle bundle) {
        AppLog.logger.log(MainActivity.class, "restoreInstanceState");
        super.restoreState(bundle);

        if (bundle != null) {
            fragmentOffset = bundle.getInt("STATE_FRAGMENT_OFFSET");
        }
    }
    
    /**
     * Does nothing until setupDrawer has created both the layout and the toggle.
     */
    public void closeDrawer() {
        if (drawerLayout != null && drawerToggle != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
            drawerToggle.syncState();
        }
    }
    
    private void updateToolbarTitle() {

        AppLog.logger.log(MainActivity.class, "updateToolBarTitle fragmentOffset = " + fragmentOffset);
        TextView tv = (TextView) findViewById(R.id.toolbar_title);

        // Throws if fragmentOffset is outside the array; every caller reaches this with an offset
        // from 0 to 8.
        String newTitle = getResources().getStringArray(R.array.nav_titles)[fragmentOffset];

        tv.setText(newTitle);
        setTitle(newTitle);
    }
    
    /**
     * The built-in action bar title is hidden because the screen title is shown in the separate
     * toolbar_title view.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(false);
        }
    }


    /**
     * Can safely run more than once: the toggle is created and attached as the drawer listener
     * only the first time. The menu icon is chosen again on every call, so a later call swaps in
     * the alert icon when a survey becomes due. The drawer indicator is turned off so the
     * home-as-up icon shows, and onOptionsItemSelected opens the drawer when it is tapped.
     */
    public void setupDrawer() {
        
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        boolean isNew = drawerToggle == null;
        if (isNew) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.string.drawer_open, R.string.drawer_close);
            drawerToggle.setDrawerIndicatorEnabled(false);
        }

        if (SurveyManager.isSurveyDue(this)) {
            drawerToggle.setHomeAsUpIndicator(R.drawable.menu_icon_alert);
            // Fails fast with a NullPointerException if no action bar was set up, before the icon
            // is applied to it.
            Objects.requireNonNull(getSupportActionBar());
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu_icon_alert);
        } else {
            drawerToggle.setHomeAsUpIndicator(R.drawable.menu_icon);
            Objects.requireNonNull(getSupportActionBar());
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu_icon);
        }

        getSupportActionBar().setHomeActionContentDescription(R.string.drawer_open);

        if (isNew) {
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }
    
    /**
     * Stores the offset in a state bundle, finishes this instance and starts a fresh one without
     * animation. The new instance's onCreate finds no saved state, reads this bundle from the
     * intent extra, and restoreState followed by switchFragment rebuilds that screen.
     */
    public void restartWithFragment(int offset) {
        fragmentOffset = offset;
        
        Bundle bundle = new Bundle();
        saveFragmentState(bundle);
        
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", bundle);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }


    /**
     * Same restart as restartWithFragment, plus an isSettingTextSize extra set to 1 on the
     * launching intent.
     */
    public void restartForTextSize(int offset) {
        fragmentOffset = offset;

        Bundle bundle = new Bundle();
        saveFragmentState(bundle);

        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", bundle)
                .putExtra("isSettingTextSize",1);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
    
    protected void saveFragmentState(Bundle bundle) {
        bundle.putInt("STATE_FRAGMENT_OFFSET", fragmentOffset);
    }
    
    /**
     * INVISIBLE rather than GONE, so the toolbar keeps its space in the layout while hidden.
     */
    public void setToolbarVisible(boolean enabled) {
        findViewById(R.id.toolbar).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Replaces the content frame with the screen for the given offset. It first clears back-stack
     * entries up to and including the one named "home", then closes the drawer. Screens 0, 5 and 6
     * get an argument bundle. Offset 8 also stores the survey visit time and refreshes the drawer.
     */
    public void switchFragment(int offset) {

        AppLog.logger.log(MainActivity.class, "switchFragment offset = " + offset + " / " + fragmentOffset);

        // Only leaving the category screen for a different screen needs confirmation; switching to
        // the same offset never prompts.
        if (offset != fragmentOffset && fragmentOffset == 1) {
            if (showLeaveDialog(offset)) {
                return;
            }
        }

        // The leave check runs first, so an out-of-range offset can still raise the dialog; after
        // that, any offset outside 0 to 8 is ignored.
        if (offset < 0 || offset > 8) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack("home",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        
        closeDrawer();
        
        Bundle bundle = null;
        Fragment frag = null;

        if (offset == 0) {
            bundle = new Bundle();
            bundle.putString("STATE_STATIC_SCREEN", "General Message Screen");
            bundle.putByte("STATE_LIST_MSGTYPE", (byte) 0x7F);
            frag = new MessageListFragment();
        } else if (offset == 1) {
            frag = new CategoryFragment();
        } else if (offset == 2) {
            frag = new LanguageFragment();
        } else if (offset == 3) {
            frag = new TextSizeFragment();
        } else if (offset == 4) {
            frag = new MuteDailyFragment();
        } else if (offset == 5) {



            // A device with no vibrator service is treated the same as one without a vibrator, and
            // the ringtone screen receives the result as an argument.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            boolean hasVibrator = vibrator == null ? false : vibrator.hasVibrator();

            bundle = new Bundle();
            bundle.putBoolean("STATE_HAS_VIBRATOR", hasVibrator);

            frag = new RingtoneSettingsFragment();
        } else if (offset == 6) {
            bundle = new Bundle();
            bundle.putString("id", "-3");
            frag = new AssociationFragment();
        } else if (offset == 7) {
            frag = new InfoListFragment();
        } else if (offset == 8) {
            SharedPreferences prefs = AppPrefs.getConfigPrefs(this);

            // The visit time is stored before the drawer is refreshed, so the refresh sees the new
            // value.
            AppPrefs.setTimestamp(prefs, "surveyVisitTime", System.currentTimeMillis());

            ((NavFragment) getSupportFragmentManager().findFragmentById(R.id.nav_drawer)).refreshDrawer();
            frag = new SurveyFragment();
        }

        if (frag != null) {
            if (bundle != null) {
                frag.setArguments(bundle);
            }
            showFragment(frag, offset);
        }
    }
    
    @Override
    protected void onTimeZoneChanged() {
        AppLog.logger.log(MainActivity.class, "onTimeZoneChanged");
        refreshCurrentFragment();
    }
    
    /**
     * Back press order: close an open drawer first, then possibly ask to leave the category screen
     * (with home as the target). After that, pop any back-stack entry. With an empty back stack,
     * the home screen exits and any other screen returns to home with the toolbar shown.
     */
    @Override
    public void onBackPressed() {
        boolean consumed = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            consumed = true;
            closeDrawer();
        } else if(fragmentOffset==1){
            consumed = showLeaveDialog(0);
        }
        
        if (!consumed) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (fragmentOffset == 0) {
                    super.onBackPressed();
                } else {
                    setToolbarVisible(true);
                    switchFragment(0);
                    return;                    
                }   
            } else {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * Sets up image caches, application state, the layout, the drawer and the navigation fragment,
     * then picks the first screen and may ask for notification permission.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logger.log(MainActivity.class, "onCreate: " + savedInstanceState);

        AppPrefs.logAllPrefs(this);
        // When the registration check fails, only the view intent is handled and all UI setup is
        // skipped.
        if (!checkRegistration()) {
            handleViewIntent(getIntent());
            return;
        }
        
        // Cache size is 10*1024*1024 = 10,485,760 bytes, and the age limit is 7 days in
        // milliseconds (604,800,000). The icon cache below uses 14 days.
        this.imageLoader = new ImageLoader(
                this,
                "image_cache",
                10*1024*1024,
                5,
                200,
                7L*24*60*60*1000);
        this.iconLoader = new ImageLoader(
                this,
                "icon_cache",
                10*1024*1024,
                5,
                200,
                14L*24*60*60*1000);
        
        ((OgcmnApplication) getApplication()).init();
        announcer = new MessageCache();
        
        // Saved instance state takes priority. Without it, the state bundle placed in the intent
        // by restartWithFragment or restartForTextSize is used, and that may be null.
        Bundle extras = savedInstanceState;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            AppLog.logger.log(MainActivity.class, "onCreate: intent = " + intent);

            if (intent != null) {
                extras = intent.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");

                AppLog.logger.log(MainActivity.class, "onCreate: extras = " + extras);
            }
        }
        
        restoreState(extras);
        // Lets the content lay out behind the status bar while keeping insets stable.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupDrawer();

        Log.e("TEST00", "??????");
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        NavFragment mNavFragment = (NavFragment) fragmentManager.findFragmentById(R.id.nav_drawer);
        // After recreation the FragmentManager has already restored the navigation fragment, so a
        // new one is added only when none is found, which avoids duplicates.
        if (mNavFragment == null) {
            fragmentManager
                    .beginTransaction()
                    .add(R.id.nav_drawer, new NavFragment())
                    .commit();
        }
        
        NotificationHelper.refreshTokenStatus(this);

        Log.e("TEST0A", "??????");

        
        // Three cases. No offset at all shows the home screen. An offset from a restart bundle
        // with no saved state rebuilds that screen. A recreation after saved state relies on the
        // FragmentManager to restore the content fragment, so only the title is refreshed.
        if (fragmentOffset == -1) {
            AppLog.logger.log(MainActivity.class, "onCreate fragmentOffset = " + fragmentOffset);
            switchFragment(0);
        } else if (savedInstanceState == null) {
            AppLog.logger.log(MainActivity.class, "onCreate savedInstanceState = " + fragmentOffset);
            switchFragment(fragmentOffset);
        } else {
            AppLog.logger.log(MainActivity.class, "onCreate fragmentOffset = " + fragmentOffset);
            updateToolbarTitle();
        }


        // From API 33 the notification permission must be requested at runtime. The firstRequest
        // preference is set once a permission result arrives, which stops later launches from
        // asking.
        if(Build.VERSION.SDK_INT >= 33){

            // do not ask more than once
            SharedPreferences prefs = AppPrefs.getConfigPrefs(getContext());
            boolean firstRequest = prefs.getBoolean("firstRequest", false);
            if(!firstRequest){
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_DENIED) {
                    // Request a permission
                    ActivityCompat.requestPermissions(
                            this,
                            new String[] {Manifest.permission.POST_NOTIFICATIONS},
                            permissionRequestCode
                    );
                }
            }
        }

        Log.e("TEST0B", "??????");

        handleViewIntent(getIntent());
    }
    
    @Override
    protected void onDestroy() {
        AppLog.logger.log(MainActivity.class, "onDestroy");
        super.onDestroy();
        
        // The checker is released so it no longer refers to this destroyed activity.
        if (updateChecker != null) {
            updateChecker.destroy();
            updateChecker = null;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.e("TEST", "work??????");

        AppUtils.refreshLocale(this);
        
        AppLog.logger.log(MainActivity.class, "onNewIntent: intent = " + intent);

        if (intent != null) {
            Bundle extras = intent.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");
            AppLog.logger.log(MainActivity.class, "onNewIntent: extras = " + extras);

            if (extras != null) {
                // The -1 default means an intent without the offset key causes no switch.
                int fragOffset = extras.getInt("STATE_FRAGMENT_OFFSET", -1);
                if (fragOffset >= 0) {
                    switchFragment(fragOffset);
                }
            }
        }
        
        handleViewIntent(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button opens the drawer only when it is closed; otherwise the default handling
        // applies.
        if (menuItem != null && menuItem.getItemId() == android.R.id.home 
                && drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Stays null while uiHelper is missing and is retried on the next call; once created it is
     * reused.
     */
    private DialogInterface.OnClickListener getCancelClickListener() {
        if (cancelClickListener == null) {
            if (uiHelper != null) {
                cancelClickListener = uiHelper.wrapClickListener(null);
            }
        }
        return cancelClickListener;
    }

    private DialogInterface.OnKeyListener getKeyListener() {
        if (keyListener == null) {
            if (uiHelper != null) {
                keyListener = uiHelper.wrapKeyListener(null);
            }
        }
        return keyListener;
    }

    private SwitchClickListener getSwitchListener() {
        if (switchListener == null) {
            switchListener = new SwitchClickListener();
        }
        return switchListener;
    }


    @Override
    protected void onPause() {
        AppLog.logger.log(MainActivity.class, "onPause");

        // The receiver is registered in onResume and released here, so it only receives broadcasts
        // while resumed and is never registered twice.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        super.onPause();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with no grant entries, as when the request is interrupted, leaves the flag
        // unset, so the prompt can appear again on the next onCreate.
        if (requestCode == permissionRequestCode && grantResults.length > 0) {
            AppPrefs.getConfigPrefs(getContext()).edit().putBoolean("firstRequest", true).apply();
        }
    }
    
    @Override
    public void onResume() {
        AppLog.logger.log(MainActivity.class, "onResume");

        super.onResume();

        // Register refresh receiver
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hk.gov.solvalia.ogcmn.msglist.REFRESH");
        // The flag-taking overload exists from API 33. RECEIVER_EXPORTED lets broadcasts from
        // outside the app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, intentFilter);
        }

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        handleViewIntent(getIntent());
        
        UpdateChecker checker = getUpdateChecker();
        // 86,400,000 ms is one day and 604,800,000 ms is seven days.
        long interval = 86400000L;
        long delay = 604800000L;
        checker.startCheck(interval, delay);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.logger.log(MainActivity.class, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Storing the offset with the saved state lets restoreState select the same screen after
        // recreation.
        saveFragmentState(outState);
    }
    
    @Override
    protected void onStart() {
        AppLog.logger.log(MainActivity.class, "onStart");
        super.onStart();
        
        if (shouldRunVersionCheck()) {
            AppLog.logger.log(MainActivity.class, "Running version check");
        }
    }

    /**
     * Returns -1 before the first screen switch.
     */
    public int getFragmentOffset() {
        return fragmentOffset;
    }


    /**
     * Only acts while the activity is alive, for the refresh action with command "message". The
     * error extra is compared with the current offset as text: with fragmentOffset 0, an error
     * extra of "0" refreshes the list, and any other value is ignored.
     */
    class RefreshReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logger.log(MainActivity.class, "RefreshReceiver: received intent");
            if (isAlive() && intent.getAction().equals("hk.gov.solvalia.ogcmn.msglist.REFRESH")) {
                String cmd = intent.getStringExtra("command");
                AppLog.logger.log(MainActivity.class, "RefreshReceiver: received cmd: " + cmd);
                if ("message".equals(cmd)) {
                    String error = intent.getStringExtra("error");
                    if ((""+fragmentOffset).equals(error)) {
                        refreshCurrentFragment();
                    }
                }
            }
        }
    }

    /* UpdateHost impl */
    @Override
    public AppContext getConfig() {
        // The activity serves as its own configuration and context for the update checker.
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onUpdateNotRequired() {
    }

    @Override
    public void onInstallDone() {
        // Terminate the activity
        finish();
    }
}
