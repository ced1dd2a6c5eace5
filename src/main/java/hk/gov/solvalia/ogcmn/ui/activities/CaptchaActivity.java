/*
 * Hosts the captcha fragment in a window set to full width and content height, and serves the
 * fragment the image and audio captcha URLs, the submit URL, the filled survey data and the
 * connection settings. The four strings come from a bundle extra on first creation and from saved
 * state after recreation, read by the same keys in both cases. A solved captcha sets RESULT_OK,
 * while a refresh request closes the activity.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import logging.AppLog;

import hk.gov.solvalia.ogcmn.R;
import hk.gov.solvalia.ra005.fragments.CaptchaFragment;

import app.http.HttpClient;

public class CaptchaActivity extends FragmentActivity implements CaptchaFragment.CaptchaHost {

    /**
     * Names the intent extra that holds the bundle; the STATE_ keys below are used both inside
     * that bundle and in saved state.
     */
    private static final String EXTRA_KEY_CAPTCHA_BUNDLE = "hk.gov.solvalia.ra005.SUBMISSION_BUNDLE";
    private static final String STATE_CAPTCHA_VISUAL = "CAPTCHA_VISUAL";
    private static final String STATE_CAPTCHA_AUDIO = "CAPTCHA_AUDIO";
    private static final String STATE_SUBMIT_URL = "SUBMIT_URL";
    private static final String STATE_SURVEY_FILLED_DATA = "SURVEY_FILLED_DATA";

    private String captchaVisual = null;
    private String captchaAudio = null;
    private String submitUrl = null;
    private String surveyData = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Each attached CaptchaFragment, including one restored after recreation, gets this
        // activity as its host.
        if (fragment instanceof CaptchaFragment) {
            ((CaptchaFragment)fragment).setHost(this);
        }
    }

    protected void restoreFields(Bundle state) {
        if (state != null) {
            captchaVisual = state.getString(STATE_CAPTCHA_VISUAL);
            captchaAudio = state.getString(STATE_CAPTCHA_AUDIO);
            submitUrl = state.getString(STATE_SUBMIT_URL);
            surveyData = state.getString(STATE_SURVEY_FILLED_DATA);
        }
    }

    // CaptchaHost implementation
    @Override
    public String getSubmitUrl() {
        return submitUrl;
    }
    @Override
    public String getAudioUrl() {
        return captchaAudio;
    }
    @Override
    public String getImageUrl() {
        return captchaVisual;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle inBundle = savedInstanceState;

        // On first launch the intent's bundle is read; a missing intent or extra leaves every
        // field null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                inBundle = intent.getBundleExtra(EXTRA_KEY_CAPTCHA_BUNDLE);
            }
        }

        restoreFields(inBundle);
        setContentView(R.layout.activity_captcha);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CAPTCHA_VISUAL, captchaVisual);
        outState.putString(STATE_CAPTCHA_AUDIO, captchaAudio);
        outState.putString(STATE_SUBMIT_URL, submitUrl);
        outState.putString(STATE_SURVEY_FILLED_DATA, surveyData);
    }

    @Override
    public HttpClient.ConnectionSettings getConnectionSettings() {
        return AppLog.requestConfig;
    }

    @Override
    public String getSurveyData() {
        return surveyData;
    }

    @Override
    public void onCaptchaSolved() {
        // Only sets the result; the activity stays open until it is finished elsewhere.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onRefreshRequested() {
        // Closes without setting a result, so the caller sees RESULT_OK only if onCaptchaSolved
        // ran first, and otherwise the default canceled result.
        finish();
    }
}
