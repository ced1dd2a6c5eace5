/*
 * Lets the user pick a font size with a seek bar. Each change is saved to prefs and the main
 * activity restarts through restartForTextSize(3). The current value lives in textSizeProgress,
 * which is loaded from prefs only when no saved state supplies it and is kept across pauses and
 * instance state. When the intent carries isSettingTextSize equal to 1, a task delayed by one
 * second sends a focus accessibility event to the bar.
 */
package app.messagecategory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;

import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TextSizeFragment extends BaseFragment {

    /**
     * Package-visible and read by the delayed accessibility task; null until onCreateView runs.
     */
    SeekBar seekBar;
    /**
     * -1 means the value is not known yet, and setupSeekBar then loads it from prefs.
     */
    private int textSizeProgress = -1;

    private void setupSeekBar(View view) {
        seekBar = view.findViewById(R.id.seekBar_textSize);

        if (textSizeProgress < 0) {
            SharedPreferences prefs = AppPrefs.getConfigPrefs(getActivity());
            textSizeProgress = AppPrefs.getFontSize(prefs);
        }
        // The progress is set before the listener is attached, so loading the initial value does
        // not trigger a save and restart.
        seekBar.setProgress(textSizeProgress);

        seekBar.setOnSeekBarChangeListener(new TextSizeSeekBarListener());
    }

    private void goToSettings() {
        @SuppressWarnings("deprecation") MainActivity activity = (MainActivity) getActivity();

        if (activity == null || !activity.isAlive()) {
            return;
        }
        activity.restartForTextSize(3);
    }


    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the key also gives -1, which makes setupSeekBar fall back to prefs.
            textSizeProgress = savedInstanceState.getInt("STATE_SEEKBAR_VALUE", -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);

        Intent intent = getActivity().getIntent();
        Bundle stateBundle = intent.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");

        Log.d("TEST", "data = " + stateBundle + " | " + intent.getExtras());

        // Send a focus accessibility event to the seek bar after a delay of 1 second
        if (intent.getIntExtra("isSettingTextSize", 0) == 1) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // The event is sent on the UI thread, and only once the view exists.
                    final SeekBar bar = seekBar;
                    if (bar != null) {
                        bar.post(new Runnable() {
                            public void run() {
                                bar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        });
                    }
                }
            };
            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
            // The one-second delay gives the restarted layout time to appear before the focus
            // event is sent. The worker's thread ends once that delayed task has run.
            worker.schedule(runnable, 1, TimeUnit.SECONDS);
            worker.shutdown();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragmentTextSize, container, false);
        setupSeekBar(v);
        return v;
    }

    /**
     * Keeps the bar's current progress, so a recreated view or saved state reuses it instead of
     * reloading prefs.
     */
    @Override
    public void onPause() {
        super.onPause();
        View v = getView();
        if (v != null) {
            ProgressBar pb = v.findViewById(R.id.seekBar_textSize);
            textSizeProgress = pb.getProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves -1 when the value was never loaded, so a restore falls back to prefs.
        outState.putInt("STATE_SEEKBAR_VALUE", textSizeProgress);
    }


    @Override
    protected String getScreenName() {
        return "Text Size Screen";
    }

    private class TextSizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Runs for every progress change, whatever fromUser is. Each change reads the value from
         * the bar, saves it as the font size, logs an event with the value as text and then
         * restarts through goToSettings.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            View v = getView();
            if (v != null) {
                SeekBar sb = v.findViewById(R.id.seekBar_textSize);
                textSizeProgress = sb.getProgress();
                AppPrefs.setFontSize(AppPrefs.getConfigPrefs(v.getContext()), textSizeProgress);
                logEvent("User Exp. Category", "Text Size Action", textSizeProgress+"");
            }
            // Runs even when there is no view; in that case nothing is saved before the restart.
            goToSettings();
        }
                 

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            
        }
    }
}
