/*
 * Presents a survey as a generated HTML form in a WebView and passes the answers on to the captcha
 * step. The title, schema, template, prefill and filled data and the submission bundle come from
 * saved state or the intent's survey bundle. The page is built from those fields and two asset
 * scripts. It calls back into setFilledData and proceedNext, and proceedNext Base64-encodes the
 * answers into the submission bundle and starts CaptchaActivity for result 2000. An OK result from
 * that step closes the survey as well. Page error messages show an alert only while the activity
 * is alive, and locale changes trigger a refresh unless both locales are English.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.form.WebViewBinder;

import app.host.ActivityHost;

import logging.AppLog;

import app.dialog.DialogManager;

import app.rennetia.AppUtils;

import hk.gov.solvalia.ogcmn.R;

import java.util.Locale;

import app.form.WebCallbacks;

import app.form.FormHtmlBuilder;

public class SurveyActivity extends FragmentActivity implements WebCallbacks.Host, ActivityHost {
    /**
     * Script file names passed to the page builder, resolved against the asset base URL used when
     * loading.
     */
    private static final String[] scriptFiles = { "vendor.js", "app.js" };

    private String surveyTitle = null;
    private String schemaJson = null;
    private String templateData = null;
    private String prefillData = null;
    private String filledData = null;
    /**
     * Must come from the restored bundle before proceedNext runs, since that method writes into
     * it.
     */
    private Bundle submissionBundle = null;
    /**
     * Scroll offset restored from saved state and reported through getScrollY; saving reads the
     * live WebView offset instead.
     */
    private int scrollY = 0;
    /**
     * Snapshot compared on the next handled configuration change, taken in onPause and after each
     * handled change.
     */
    private Configuration lastConfiguration = null;
    /**
     * True from onCreate or onRestart until onDestroy; reported by isAlive and checked before page
     * errors show a dialog.
     */
    private boolean active = false;
    private DialogManager dialogHelper = null;

    private class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(final View imgView) {
            onBackPressed();
        }
    }

    private void setupBackButton() {
        View imgView = findViewById(R.id.back_button);
        imgView.setOnClickListener(new BackButtonListener());
    }

    private void initFromIntent(Bundle savedInstanceState) {
        // Saved state wins over the intent's SURVEY_BUNDLE extra, and with neither present all
        // fields stay null.
        Bundle restoreBundle = null;
        if (savedInstanceState != null){
            restoreBundle = savedInstanceState;
        }
        else{
            Intent intent = getIntent();
            if (intent != null){
                restoreBundle = intent.getBundleExtra("hk.gov.solvalia.ra005.SURVEY_BUNDLE");
            }
        }
        restoreFields(restoreBundle);
    }

    private void loadSurveyPage() {
        // The two window.SurveyActivity names passed here match this class's @JavascriptInterface
        // methods, along with the localised next and back labels.
        String pageData = FormHtmlBuilder.buildPage(this, surveyTitle, "app.css", scriptFiles,
                schemaJson, templateData, prefillData, filledData,
                "window.SurveyActivity.setFilledData",
                "window.SurveyActivity.proceedNext",
                getString(R.string.survey_next),
                getString(R.string.survey_back));

        WebView webView = (WebView) findViewById(R.id.web_view);
        SurveyCallback surveyCallback = new SurveyCallback();
        WebViewBinder.bind(this, webView, surveyCallback, this);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        float fontScale = conf.fontScale;
        // The system font scale becomes a text-zoom percentage; for example, 1.3 gives 130.
        int fontSize = (int)(100 * fontScale);
        webView.getSettings().setTextZoom(fontSize);
        // The asset base URL lets the page's relative references such as app.css and the scripts
        // load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", pageData, "text/html", "UTF-8", null);
    }

    private void restoreFields(Bundle savedInstanceState) {
        // Missing keys leave strings null and scrollY at 0.
        if (savedInstanceState != null){
            surveyTitle = savedInstanceState.getString("SURVEY_TITLE");
            prefillData = savedInstanceState.getString("SURVEY_PREFILL_DATA");
            filledData = savedInstanceState.getString("SURVEY_FILLED_DATA");
            schemaJson = savedInstanceState.getString("SURVEY_SCHEMA");
            templateData = savedInstanceState.getString("SURVEY_TPLDATA");
            submissionBundle = savedInstanceState.getBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE");
            scrollY = savedInstanceState.getInt("scrollY");
        }
    }

    @Override
    public boolean isAlive() {
        return active;
    }

    @Override
    public int getScrollY() {
        return scrollY;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 2000 is the request code used by proceedNext. An OK result from the captcha step also
        // closes the survey, and anything else goes to the default handling.
        if (requestCode == 2000 && resultCode == android.app.Activity.RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logger.log(getClass(), "oldConfig = " + lastConfiguration + " newConfig = " + newConfig);

        // Nothing is handled, and the snapshot is not updated, while a progress dialog is shown.
        // dialogHelper must be set, as it is from onCreate until onDestroy.
        if (!dialogHelper.isProgressShowing()) {
            if (lastConfiguration != null && newConfig != null) {
                String oldLocale = lastConfiguration.locale.toString();
                String newLocale = newConfig.locale.toString();
                if(!oldLocale.equals(newLocale)) {
                    // Switches between English variants are ignored: en_US to en_GB leaves the
                    // locale alone, while en to zh_HK refreshes it.
                    if(! (oldLocale.startsWith(Locale.ENGLISH.toString())
                            && newLocale.startsWith(Locale.ENGLISH.toString()))){
                        AppUtils.refreshLocale(this);
                        AppLog.logger.log(getClass(), "Locale Changed handled");
                    }
                }
            }
            // A copy is kept so later comparisons use this snapshot.
            lastConfiguration = new Configuration(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        // The locale is refreshed before inflation and before loadSurveyPage reads its button
        // labels.
        AppUtils.refreshLocale(this);
        setContentView(R.layout.activity_survey);
        dialogHelper = new DialogManager(this);

        setupBackButton();
        initFromIntent(savedInstanceState);
        // Must follow initFromIntent, because the page is built from the restored fields.
        loadSurveyPage();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so page callbacks arriving during teardown show no dialog.
        active = false;
        super.onDestroy();

        if (dialogHelper != null) {
            dialogHelper.destroy();
            dialogHelper = null;
        }
        AppUtils.releaseView(findViewById(R.id.content_layout));
        lastConfiguration = null;
        AppUtils.releaseView(findViewById(R.id.web_view));
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lastConfiguration = new Configuration(getResources().getConfiguration());

        WebView webView = (WebView) findViewById(R.id.web_view);
        // A javascript: URL runs getJsonFormData inside the currently loaded page.
        webView.loadUrl("javascript:getJsonFormData()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.refreshLocale(this);
        active = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.refreshLocale(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SURVEY_TITLE", surveyTitle);
        outState.putString("SURVEY_PREFILL_DATA", prefillData);
        outState.putString("SURVEY_FILLED_DATA", filledData);
        outState.putString("SURVEY_SCHEMA", schemaJson);
        outState.putString("SURVEY_TPLDATA", templateData);
        outState.putBundle("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", submissionBundle);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // Saves the WebView's current offset rather than the restored field.
        outState.putInt("scrollY", webView.getScrollY());
    }

    /**
     * Stores the raw answers, then Base64-encodes their bytes without line breaks for the
     * submission bundle; for example, "{}" becomes "e30=". The captcha step is started with
     * request code 2000, which onActivityResult watches for.
     */
    @JavascriptInterface
    public void proceedNext(String newData) {
        setFilledData(newData);
        String data = Base64.encodeToString(filledData.getBytes(), Base64.NO_WRAP);
        submissionBundle.putString("SURVEY_FILLED_DATA", data);
        Intent i = new Intent(this, CaptchaActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("hk.gov.solvalia.ra005.SUBMISSION_BUNDLE", submissionBundle);
        startActivityForResult(i, 2000);
    }

    @JavascriptInterface
    public void setFilledData(String data) {
        // no Base64 encode here!
        filledData = data;
    }

    /**
     * Every message from the page shows the same generic error alert whatever its params, and only
     * while the activity is alive with its dialog manager present.
     */
    class SurveyCallback implements WebCallbacks.Listener {
        @Override
        public void onMessage(final String params) {
            if(active && dialogHelper != null){
                DialogInterface.OnClickListener positiveListener = dialogHelper.wrapClickListener(null);
                DialogInterface.OnKeyListener keyListener =dialogHelper.wrapKeyListener(null);

                dialogHelper.showAlertWithButtons(0, R.string.survey_error_message,
                        android.R.string.ok, positiveListener, 0, null, 0, null, keyListener, true);
            }
        }
    }
}
