/*
 * Loads a captcha as an image or an audio clip from URLs supplied by a CaptchaHost, shows it, and
 * posts the user's typed answer back to the host's submit URL. Loading and submitting each run in
 * a background task: LoadCaptchaTask fills captchaResponse, captchaBitmap and audioStream, and its
 * onPostExecute puts them on screen. SubmitTask then sends the answer with the Set-Cookie values
 * of that same captchaResponse, so a load must finish before a submit can succeed. visualMode
 * decides which URL and which display path is used, and it survives recreation through the
 * saved-state bundle. setHost must be called before onStart, because onStart starts each load and
 * loads are skipped while there is no host.
 */
package hk.gov.solvalia.ra005.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import app.http.HttpClient;
import app.http.HttpClient.ConnectionSettings;
import app.http.Logger;
import app.http.HttpResponse;
import app.http.StreamUtil;
import hk.gov.solvalia.ogcmn.R;
import app.filecache.FileCache;
import logging.AppLog;
import util.Codec;

public class CaptchaFragment extends Fragment {

    /**
     * Set true once the view is inflated and false in onDestroy; both tasks check it before
     * touching views, and LoadCaptchaTask checks it to detect destruction during a load.
     */
    private boolean attached = false;
    /**
     * Stays null until setHost; while null, loads and submits are skipped and refresh clicks are
     * ignored.
     */
    private CaptchaHost host = null;
    /**
     * True selects the image URL and bitmap decoding; false selects the audio URL and the cached
     * audio file.
     */
    private boolean visualMode = true;
    /**
     * Created in LoadCaptchaTask.onPostExecute from audioStream's file descriptor, so it must be
     * released before that stream is closed.
     */
    private MediaPlayer audioPlayer = null;
    private FileInputStream audioStream = null;
    /**
     * Kept open after a load so SubmitTask can read its setCookie; replaced by the next load and
     * closed in onDestroy.
     */
    private HttpResponse captchaResponse = null;
    private Bitmap captchaBitmap = null; // for image
    /**
     * Only the latest load is tracked; startLoadTask cancels the previous one before storing a new
     * one.
     */
    private LoadCaptchaTask loadTask = null;
    private SubmitTask submitTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super so a recreated fragment reopens in the mode the user last chose.
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_captcha, container, false);
        // Marks the fragment as able to show task results from here until onDestroy.
        attached = true;

        root.findViewById(R.id.play_button).setOnClickListener(new PlayAudioClickListener());
        root.findViewById(R.id.reload_button).setOnClickListener(new ReloadClickListener());
        root.findViewById(R.id.submit_button).setOnClickListener(new SubmitClickListener());
        root.findViewById(R.id.refresh_button).setOnClickListener(new RefreshClickListener());

        RadioGroup modeSwitch = (RadioGroup) root.findViewById(R.id.mode_group);
        // The mode is checked before the listener is attached, so restoring the saved mode does
        // not start a second load on top of the one from onStart.
        modeSwitch.check(visualMode ? R.id.radio_visual : R.id.radio_audio);
        modeSwitch.setOnCheckedChangeListener(new ModeChangeListener());

        ((EditText) root.findViewById(R.id.answer_input)).setOnEditorActionListener(new ImeSubmitListener());

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so any task result that still arrives leaves the views alone.
        attached = false;
        // Tasks are cancelled before the response is closed and the bitmap is recycled; a
        // cancelled AsyncTask never runs onPostExecute, so neither task result will use them
        // afterwards.
        cancelSubmitTask();
        releaseAudio();
        cancelLoadTask();
        host = null;
        closeCaptchaResponse();
        recycleBitmap();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start fetches a fresh captcha, so returning to the screen replaces the one shown
        // before.
        loadCaptcha();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in restoreState.
        outState.putBoolean("STATE_ISVISUAL", visualMode);
    }

    // -------------------------------------------------------------------------

    public void loadCaptcha() {
        // The captcha URL, submit URL and survey data must all be non-empty. Otherwise no task
        // starts and the current view is left unchanged.
        if (host != null) {
            String submitUrl = host.getSubmitUrl();
            String surveyData = host.getSurveyData();
            String captchaUrl = visualMode ? host.getImageUrl() : host.getAudioUrl();
            if (!TextUtils.isEmpty(captchaUrl) && !TextUtils.isEmpty(submitUrl) && !TextUtils.isEmpty(surveyData)) {
                // A message id of 0 means only the load result is shown, with no extra text.
                startLoadTask(captchaUrl, host.getConnectionSettings(), 0);
            }
        }
    }

    /**
     * Hides everything except the progress bar; the submit button and mode group keep their state.
     * Does nothing when the view has not been created.
     */
    protected void showLoadingState() {
        View root = getView();
        if (root != null) {
            root.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            root.findViewById(R.id.image_panel).setVisibility(View.GONE);
            root.findViewById(R.id.audio_panel).setVisibility(View.GONE);
            root.findViewById(R.id.status_text).setVisibility(View.GONE);
            root.findViewById(R.id.answer_input).setVisibility(View.GONE);
            root.findViewById(R.id.captcha_panel).setVisibility(View.GONE);
            root.findViewById(R.id.refresh_button).setVisibility(View.GONE);
        }
    }

    /**
     * Same checks as loadCaptcha, but passes messageResId through so the new captcha appears with
     * that text, for example invalid_answer after the server rejects an answer.
     */
    protected void reloadCaptcha(int messageResId) {
        if (host != null) {
            String submitUrl = host.getSubmitUrl();
            String surveyData = host.getSurveyData();
            String captchaUrl = visualMode ? host.getImageUrl() : host.getAudioUrl();
            if (!TextUtils.isEmpty(captchaUrl) && !TextUtils.isEmpty(submitUrl) && !TextUtils.isEmpty(surveyData)) {
                startLoadTask(captchaUrl, host.getConnectionSettings(), messageResId);
            }
        }
    }

    /**
     * Needs both a host and a view; with either missing nothing happens.
     */
    protected void submitCaptcha() {
        View root = getView();
        if (host != null && root != null) {
            String submitUrl = host.getSubmitUrl();
            String surveyData = host.getSurveyData();

            // The answer is not trimmed, so an answer made only of spaces counts as non-empty and
            // is sent.
            String answer = ((EditText) root.findViewById(R.id.answer_input)).getText().toString();
            if (TextUtils.isEmpty(answer)) {
                TextView status = (TextView) root.findViewById(R.id.status_text);
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.invalid_answer);
                return;
            }

            // If the submit URL or survey data is empty, nothing is submitted and the view stays
            // as it is.
            if (!TextUtils.isEmpty(submitUrl) && !TextUtils.isEmpty(surveyData)) {
                startSubmitTask(answer, submitUrl, host.getConnectionSettings());
            }
        }
    }

    /**
     * Nulling the field after close makes repeated calls harmless.
     */
    protected void closeCaptchaResponse() {
        if (captchaResponse != null) {
            captchaResponse.close();
            captchaResponse = null;
        }
    }

    /**
     * Nulls the field after recycling, so repeated calls are no-ops.
     */
    protected void recycleBitmap() {
        if (captchaBitmap != null) {
            captchaBitmap.recycle();
            captchaBitmap = null;
        }
    }
    protected void releaseAudio() {
        if (audioPlayer != null) {
            // stop is only valid while playing; release frees the player whatever its state.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (audioStream != null) {
            // Closed after the player is released, because the player reads from this stream's
            // file descriptor.
            StreamUtil.closeQuietly(audioStream);
            audioStream = null;
        }
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only reached with a bundle saved by onSaveInstanceState, which always writes this
            // key.
            visualMode = savedInstanceState.getBoolean("STATE_ISVISUAL");
        }
    }

    /**
     * Does not start a load; the next onStart or mode change does.
     */
    public void setHost(CaptchaHost host) {
        this.host = host;
    }

    protected void startLoadTask(String captchaUrl, ConnectionSettings params, int messageResId) {
        // Cancelling first keeps an older, slower load from overwriting the new captcha on screen.
        cancelLoadTask();
        showLoadingState();
        loadTask = new LoadCaptchaTask(captchaUrl, params, messageResId);
        loadTask.execute();
    }

    protected void startSubmitTask(String answer, String submitUrl, ConnectionSettings params) {
        // Cancels a running load so a captcha arriving late cannot replace the view while the
        // answer is being checked.
        cancelLoadTask();
        showLoadingState();
        if (host != null) {
            // Survey data is read again from the host at submit time instead of using the value
            // checked by the caller.
            submitTask = new SubmitTask(answer, submitUrl, params, host.getSurveyData());
            submitTask.execute();
        }
    }

    protected void cancelLoadTask() {
        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread; after cancellation onPostExecute is
            // not called.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    protected void cancelSubmitTask() {
        if (submitTask != null) {
            submitTask.cancel(true);
            submitTask = null;
        }
    }

    // -------------------------------------------------------------------------

    class PlayAudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The player is null until an audio captcha has loaded; a tap during playback is
            // ignored instead of restarting.
            if (audioPlayer != null && !audioPlayer.isPlaying()) {
                audioPlayer.start();
            }
        }
    }

    class ModeChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.radio_visual) {
                visualMode = true;
            } else if (checkedId == R.id.radio_audio) {
                visualMode = false;
            }
            // Any other id leaves the mode unchanged but still reloads the captcha.
            loadCaptcha();
        }
    }

    class ReloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Fetches a new captcha in the current mode with no extra message.
            reloadCaptcha(0);
        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The host is told only while the fragment's view exists.
            if (attached && host != null) {
                host.onRefreshRequested();
            }
        }
    }

    class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            submitCaptcha();
        }
    }

    class ImeSubmitListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The masked bits keep only the action, so Done still matches when flags are set in
            // actionId; returning true consumes the key so the editor does not handle it again.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                submitCaptcha();
                return true;
            }
            return false;
        }
    }

    class LoadCaptchaTask extends AsyncTask<Void, Void, Boolean> {

        private String captchaUrl;
        private ConnectionSettings params;
        /**
         * String resource shown above the load result; any value of 0 or below means none.
         */
        private int messageRes;

        LoadCaptchaTask(String captchaUrl, ConnectionSettings params, int messageResId) {
            this.captchaUrl = captchaUrl;
            this.params = params;
            this.messageRes = messageResId;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                FragmentActivity activity = getActivity();
                // The response stays open after loading because SubmitTask reuses its headers when
                // posting the answer. It is closed only in closeCaptchaResponse, which runs in
                // onDestroy, or below when the fragment was destroyed during the load.
                captchaResponse = HttpClient.getResponse(activity, captchaUrl, params, null, AppLog.logger);
                // A null response or a response without a body skips display setup and returns
                // false, which shows load_failed.
                if (captchaResponse != null && captchaResponse.body != null) {
                    // Parses the Set-Cookie values that SubmitTask later sends back with the
                    // answer.
                    captchaResponse.parseSetCookie();

                    if (visualMode) {
                        recycleBitmap();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes every second pixel in each direction, so a 200x80 image becomes
                        // 100x40, using a quarter of the memory.
                        options.inSampleSize = 2; // reduce memory requirement
                        captchaBitmap = BitmapFactory.decodeStream(captchaResponse.body, null, options);
                    } else {
                        // the audio is written to a cache file and played back from there
                        FileCache cache = AppLog.fileCache;
                        // The body is written to a cache file first, so MediaPlayer can be given a
                        // file descriptor instead of the network stream.
                        cache.saveStream(captchaResponse.body, activity, "audio.wav");

                        // Frees any previous player and stream before audioStream is replaced, so
                        // the old file descriptor is not leaked.
                        releaseAudio();

                        audioStream = cache.openCacheFile(activity, "audio.wav");
                    }
                    // Destroyed while loading: onDestroy ran before these were opened, so they are
                    // released here.
                    if (isCancelled() && !attached) {
                        releaseAudio();
                        closeCaptchaResponse();
                    }
                    return true;
                }
            } catch (Exception e) {
                // Any failure, including decoding or cache errors, is logged and reported as
                // false.
                AppLog.logger.log(Log.ERROR, CaptchaFragment.class, "GetCaptcha failed", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            View root = getView();
            // Skips all view updates if the fragment was destroyed or has no view by the time the
            // load ends.
            if (attached && root != null) {
                root.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                root.findViewById(R.id.refresh_button).setVisibility(View.GONE);

                root.findViewById(R.id.captcha_panel).setVisibility(View.VISIBLE);

                // Starts as the background result and turns false if the captcha cannot be shown,
                // so a load that worked but cannot be displayed still counts as failed.
                boolean adopted = result;
                try {
                    if (result) {
                        if (visualMode) {
                            root.findViewById(R.id.image_panel).setVisibility(View.VISIBLE);
                            root.findViewById(R.id.audio_panel).setVisibility(View.GONE);
                            ((ImageView) root.findViewById(R.id.captcha_image)).setImageBitmap(captchaBitmap);
                        } else {
                            root.findViewById(R.id.image_panel).setVisibility(View.GONE);
                            root.findViewById(R.id.audio_panel).setVisibility(View.VISIBLE);

                            // Prepared synchronously from the cached file; an error from
                            // setDataSource or prepare falls to the catch below.
                            audioPlayer = new MediaPlayer();
                            audioPlayer.setDataSource(audioStream.getFD());
                            audioPlayer.prepare();
                        }

                        root.findViewById(R.id.answer_input).setVisibility(View.VISIBLE);
                        ((TextView) root.findViewById(R.id.answer_input)).setText("");
                        root.findViewById(R.id.submit_button).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // we need to fail everything when we can't display the captcha
                    adopted = false;
                    AppLog.logger.log(Log.ERROR, CaptchaFragment.class, "Failed to adopt captcha", e);
                }

                // Both getString calls need the fragment attached to its host, which getHost() !=
                // null checks.
                String message = "";
                if (messageRes > 0 && getHost() != null) {
                    message = getString(messageRes);
                }

                if (!adopted && getHost() != null) {
                    root.findViewById(R.id.submit_button).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.answer_input).setVisibility(View.INVISIBLE);
                    // The two parts are joined with a line break; with no message id the text
                    // starts with the break, and after a 403 reload that also fails both texts
                    // appear, one per line.
                    message += "\r\n" + getString(R.string.load_failed);
                }

                TextView status = (TextView) root.findViewById(R.id.status_text);
                // An empty message hides the status line instead of showing a blank one.
                if (TextUtils.isEmpty(message)) {
                    status.setVisibility(View.GONE);
                } else {
                    status.setVisibility(View.VISIBLE);
                    status.setText(message);
                }
            }
        }
    }

    class SubmitTask extends AsyncTask<Void, Void, Integer> {

        private String answer;
        private String submitUrl;
        private ConnectionSettings params;
        /**
         * Filled from the decoded body on a 200 response and appended to the success text.
         */
        private String message = null;
        private String surveyData;

        SubmitTask(String answer, String submitUrl, ConnectionSettings params, String surveyData) {
            this.answer = answer;
            this.submitUrl = submitUrl;
            this.params = params;
            this.surveyData = surveyData;
        }

        @Override
        protected Integer doInBackground(Void... args) {
            try {
                // The answer and survey data are combined by Codec into the request body.
                String encoded = Codec.encode(answer, surveyData);
                FragmentActivity activity = getActivity();
                Logger httpLog = AppLog.logger;
                // The cookie header from the captcha response links this answer to the captcha
                // that was shown.
                HttpResponse response = HttpClient.postRequest(activity, submitUrl, params,
                        HttpClient.cookieHeader(captchaResponse.setCookie), encoded, httpLog);
                if (response != null) {
                    try {
                        // A 200 response whose decoded body is empty is turned into 404 and
                        // reported as a failure.
                        if (response.statusCode == 200) {
                            message = Codec.decode(StreamUtil.readToString(response.body, httpLog));
                            if (TextUtils.isEmpty(message)) {
                                return 404; // fail
                            }
                        }
                        return response.statusCode;
                    } finally {
                        // Runs on every return path above, including the early 404.
                        response.close();
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught here; both a logged error and a null response end
                // with 500.
                AppLog.logger.log(Log.ERROR, CaptchaFragment.class, "Submit failed", e);
            }

            return 500; // failed badly
        }

        @Override
        protected void onPostExecute(Integer result) {
            View root = getView();
            if (attached && root != null) {
                root.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                TextView status = ((TextView) root.findViewById(R.id.status_text));
                status.setVisibility(View.VISIBLE);
                // 200 shows success, 403 loads a new captcha, and every other code, including the
                // 404 and 500 made above, shows submit_failed.
                switch (result) {
                    case HttpURLConnection.HTTP_OK:
                        // Uses the message decoded from the 200 body, which cannot be empty on
                        // this path.
                        status.setText(getResources().getString(R.string.success_message) + message);
                        status.setTextColor(getResources().getColor(android.R.color.black));
                        status.setGravity(Gravity.CENTER);
                        root.findViewById(R.id.captcha_panel).setVisibility(View.GONE);
                        root.findViewById(R.id.refresh_button).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.answer_input).setVisibility(View.GONE);
                        // Hides the mode switch so no new captcha can be requested except through
                        // the refresh button.
                        root.findViewById(R.id.mode_group).setVisibility(View.GONE);
                        if (host != null) {
                            // The host is told only after the view shows the success state.
                            host.onCaptchaSolved();
                        }
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // A wrong answer fetches a fresh captcha and shows invalid_answer with it.
                        reloadCaptcha(R.string.invalid_answer);
                        break;
                    default:
                        status.setText(R.string.submit_failed);
                        root.findViewById(R.id.captcha_panel).setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the layout space; the user has to reload before
                        // answering again.
                        root.findViewById(R.id.submit_button).setVisibility(View.INVISIBLE);
                        root.findViewById(R.id.refresh_button).setVisibility(View.GONE);
                        root.findViewById(R.id.answer_input).setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
    }

    // -------------------------------------------------------------------------

    public interface CaptchaHost {
        /**
         * Used while visualMode is true; an empty value prevents any load.
         */
        String getImageUrl();

        /**
         * Used while visualMode is false; an empty value prevents any load.
         */
        String getAudioUrl();

        /**
         * Passed unchanged to both the captcha request and the answer post.
         */
        ConnectionSettings getConnectionSettings();

        /**
         * Called only after a 200 response with a non-empty decoded body.
         */
        void onCaptchaSolved();

        /**
         * Called when the refresh button, shown after success, is tapped.
         */
        void onRefreshRequested();

        /**
         * Must be non-empty for loads as well as submits.
         */
        String getSubmitUrl();

        /**
         * Encoded together with the answer; must be non-empty for loads and submits.
         */
        String getSurveyData();
    }
}
