/*
 * Shows a paged intro with an indicator, and shows either a registration-needed notice or a start
 * button depending on the stored registration state. On resume, if registration is needed, it
 * starts a 60-second timeout that shows a message dialog. It also starts a background attempt that
 * calls the activity's registerDevice and, until that succeeds or is cancelled, posts a fresh
 * attempt through the shared handler every 3 seconds; success cancels the timeout and refreshes
 * the buttons. Pause cancels only the timeout, while destroy also cancels the attempt and queued
 * retries. The pager position goes through the instance state bundle.
 */
package app.messagecategory;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import adapters.IntroPagerAdapter;
import app.dialog.DialogManager;
import logging.AppLog;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;

import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;
import hk.gov.solvalia.ogcmn.ui.widgets.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class IntroFragment extends BaseFragment {
    
    /**
     * Kept as a field so the page-change callback can update its content description after
     * onCreateView has returned.
     */
    private CirclePageIndicator pageIndicator;
    /**
     * The pending registration timeout, or null when none is scheduled; cancelTimer checks this
     * null before cancelling.
     */
    private Timer timer = null;
    /**
     * The current registration attempt; each retry replaces it after cancelling the previous one.
     */
    private AsyncTask readyCheckTask = null;

    /**
     * Zero-based page index. onCreate restores it before onCreateView applies it, and each page
     * selection updates it.
     */
    private int pagerPosition = 0;
    
    /**
     * Cancels any earlier timer first, so at most one timeout is pending and each resume restarts
     * the full 60000 ms countdown.
     */
    private void scheduleTimeout() {
        cancelTimer();
        timer = new Timer();
        AppLog.logger.debug(SplashActivity.class, "Timer created");

        // Wait for 60 secs
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread after the delay, so the activity is checked again
                // here because the fragment may have lost it during the wait.
                AppLog.logger.debug(SplashActivity.class,"Timer dismiss");
                @SuppressWarnings("deprecation")
                OgcmnActivity activity = (OgcmnActivity) getActivity();
                if (activity == null || !activity.isAlive()) {
                    return;
                }

                DialogManager dialogs = activity.getDialogs();
                if (dialogs != null) {
                    dialogs.showResMessage(android.R.string.ok, R.string.registrationTimeout, true);
                }
            }
        }, 60000);
    }

    /**
     * Returns false when there is no live activity, so updateButtons then shows the start button.
     * Otherwise registration is needed when the stored device id is null or empty, or when the
     * status is neither "R" nor "TUF". For example, devId "abc" with status null gives true, and
     * devId "abc" with status "R" gives false.
     */
    private boolean isRegistrationNeeded() {
        OgcmnActivity activity = (OgcmnActivity) getActivity();

        if (activity == null || !activity.isAlive()) {
            return false;
        }

        SharedPreferences prefs = AppPrefs.getConfigPrefs(activity);
        String status = AppPrefs.getStringOrNull(prefs, "status");
        String devId = AppPrefs.getStringOrNull(prefs, "fcm_devId");

        AppLog.logger.debug(SplashActivity.class, "devId = " + devId + " status = " + status);
        return TextUtils.isEmpty(devId) || (!"R".equals(status) && !"TUF".equals(status));
    }

    /**
     * cancel stops the pending task and purge drops it from the timer's queue. Nulling the field
     * makes a later call do nothing and lets scheduleTimeout start cleanly.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * cancel(true) marks the task cancelled, and a running attempt then skips its retry because it
     * checks isCancelled() before posting one.
     */
    private void cancelReadyCheck() {
        if (readyCheckTask != null) {
            readyCheckTask.cancel(true);
            readyCheckTask = null;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; retry runnables run there,
     * and onDestroy removes any still queued.
     */
    Handler handler = new Handler();

    /**
     * Cancels any prior attempt and starts a new one. A failed attempt that is not cancelled posts
     * a call back to this method 3000 ms later, so the retries form a chain of separate tasks
     * rather than a loop inside one task.
     */
    @SuppressLint("StaticFieldLeak")
    public void checkReadyAndRegister() {
        cancelReadyCheck();
        readyCheckTask = new AsyncTask<Void, Void, Void>() {
            protected Void checkReady(Void... params) {
                Log.d("TEST", "running?");
                // Registration is retried every 3 seconds until registerDevice succeeds; the
                // timeout is then cancelled and the buttons updated on the UI thread.
                if (((OgcmnActivity) getActivity()).registerDevice()) {
                    Log.d("TEST", "register");
                    // This runs inside doInBackground, so the timer cancel and the view changes
                    // are sent to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelTimer();
                            updateButtons();
                        }
                    });
                    handler = null;
                } else if (!isCancelled()) {
                    Log.d("TEST", "wait");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkReadyAndRegister();
                        }
                    }, 3000);
                }
                return null;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return checkReady(voids);
            }
        };
        // The empty array only fills the Void varargs parameter; checkReady does not read it.
        readyCheckTask.execute(new Void[0]);
    }

    /**
     * Handles the start button by recording the first-launch time and opening the main activity.
     * It does neither when the activity is gone or has no dialog manager.
     */
    private class StartClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View view) {
            SplashActivity activity = (SplashActivity) getActivity();

            if (activity == null || !activity.isAlive()) {
                return;
            }

            if (activity.getDialogs() == null) {
                return;
            }

            SharedPreferences prefs = AppPrefs.getConfigPrefs(activity);

            // SplashFragment.onCloseRequested reads this value: once it is non-zero and a device
            // id is stored, later launches skip the intro.
            AppPrefs.setTimestamp(prefs, "firstLaunch", System.currentTimeMillis());

            //
            // Launch main activity
            //
            activity.openMainActivity();
        }

    }
    
    /**
     * Shows exactly one of the two views. Does nothing when the fragment has no view, for example
     * when a registration result arrives after the view was destroyed.
     */
    public void updateButtons() {
        View v = getView();
        Log.d("TEST","UPDATE.....");
        if (v != null) {
            if (isRegistrationNeeded()) {
                Log.d("TEST","UPDATE 1.....");
                v.findViewById(R.id.registrationNeeded).setVisibility(View.VISIBLE);
                v.findViewById(R.id.startUsing).setVisibility(View.GONE);

            } else {
                Log.d("TEST","UPDATE 2.....");
                v.findViewById(R.id.registrationNeeded).setVisibility(View.GONE);
                v.findViewById(R.id.startUsing).setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * A fresh start keeps pagerPosition at 0.
     */
    private void restorePagerPosition(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        pagerPosition = savedInstanceState.getInt("STATE_PAGER_POSITION");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restorePagerPosition(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        View v = inflater.inflate(R.layout.fragmentIntro, container, false);

        v.findViewById(R.id.startUsing).setOnClickListener(new StartClickListener());
        final ViewPager pager = v.findViewById(R.id.view_pager);
        // applyDimension returns a float and the cast truncates it; for example, 20 dp at density
        // 1.5 gives a 30 px margin.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20,
                dm));

        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(pagerPosition);

        pageIndicator = v.findViewById(R.id.page_indicator);
        pageIndicator.setFocusable(true);
        pageIndicator.setFocusableInTouchMode(true);
        pageIndicator.setCount(pagerAdapter.getCount());
        pageIndicator.setCurrentPage(pagerPosition);
        // The spoken text is the prefix, the one-based page number and the suffix, so position 0
        // is read as page 1.
        pageIndicator.setContentDescription(getResources().getString(R.string.pagePrefix) + (pagerPosition + 1) + getResources().getString(R.string.pageSuffix));
        // This listener is given to the indicator, not the pager; the pager itself only has the
        // indicator registered below.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                pagerPosition = position;
                // After a page change the description also places a comma before the suffix.
                pageIndicator.setContentDescription(getResources().getString(R.string.pagePrefix) + (pagerPosition + 1) + "," + getResources().getString(R.string.pageSuffix));
            }

        });
        // Clearing first leaves the indicator as the pager's only page-change listener.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(pageIndicator);

        return v;
    }
    
    /**
     * Stops everything that could call back into the fragment: the running attempt, the timeout
     * and any retry queued on the handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelReadyCheck();
        cancelTimer();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only the timeout is cancelled, so an attempt already running continues while paused.
     * onResume starts a new timeout and attempt if registration is still needed.
     */
    @Override
    public void onPause() {
        cancelTimer();
        super.onPause();
    }

    /**
     * Refreshes the buttons from the stored prefs first, then starts the timeout and registration
     * only when they are still needed.
     */
    @Override
    public void onResume() {
        super.onResume();

        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity == null || !activity.isAlive()) {
            return;
        }
        
        updateButtons();
        if (isRegistrationNeeded()) {
            scheduleTimeout();
            checkReadyAndRegister();
        }
    }

    /**
     * Reads the position from the live pager rather than pagerPosition. With no view the key is
     * not written, and a later restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View v = getView();
        if (v != null) {
            ViewPager vp = v.findViewById(R.id.view_pager);
            if (vp != null) {
                int position = vp.getCurrentItem();
                outState.putInt("STATE_PAGER_POSITION", position);
            }
        }
    }


    @Override
    protected String getScreenName() {
        return null;
    }

}
