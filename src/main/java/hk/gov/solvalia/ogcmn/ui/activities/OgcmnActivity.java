/*
 * Base activity for the app's screens, supplying the DialogHost and AppContext services (dialogs,
 * HTTP fetch, logger, file cache) and shared lifecycle handling. It keeps an alive flag and
 * refreshes the locale on create, restart and resume. It also compares time zones between onPause
 * and onResume, carrying the last zone across recreation through onSaveInstanceState and
 * restoreState. checkRegistration sends a device with no stored ids to SplashActivity after
 * calling registerDevice, which posts the stored push token and seeds ids, messages and alarms.
 * onDestroy releases whichever loaders, announcer and dialog manager are set.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import api.AlarmScheduler;
import api.ApiDateUtils;
import api.AppUtils;
import api.MessageJson;
import api.RestClient;
import api.ServerException;

import logging.AppLog;

import app.http.HttpResponse;
import app.http.Logger;

import app.dialog.DialogManager;

import app.filecache.FileCache;

import hk.gov.solvalia.ogcmn.ui.receivers.MsgListAppWidgetProvider;

import host.DialogHost;

import core.AppContext;

import app.imageloader.ImageLoader;

import messages.MessageCache;

import model.DeviceUpdate;

import app.rennetia.RenneTiaCheckController;
import app.rennetia.NotificationHelper;

import app.prefs.AppPrefs;

import app.push.PushMessageHandler;

import hk.gov.solvalia.ogcmn.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OgcmnActivity extends AppCompatActivity
    implements DialogHost, AppContext {

    /**
     * Starts the RenneTiaCheckController stored as the clicked view's tag, and only while the
     * hosting activity is alive. The class is static, so it finds the activity through the view's
     * context instead of holding a reference to it.
     */
    private static class TagClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final OgcmnActivity activity = (OgcmnActivity) getActivityFromView(view);
            final Object tag = view.getTag();
            if (activity != null && activity.isAlive() && tag != null
                &&tag instanceof RenneTiaCheckController) {
                ((RenneTiaCheckController) view.getTag()).startMarsInitTask();
            }
        }

    }

    /**
     * Opens the URL held in the view's tag with ACTION_VIEW. Clicks are ignored once the activity
     * is no longer alive or its dialog manager is gone, because the fallback reports
     * open_link_failed through those dialogs. A null or empty tag does nothing.
     */
    private class UrlClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            if (!isAlive() || getDialogs() == null) {
                return;
            }
            String url = (String) view.getTag();
            AppLog.logger.debug(UrlClickListener.class, "onClick url = " + url);
            if (!TextUtils.isEmpty(url)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                app.rennetia.AppUtils.startActivityWithFallback(OgcmnActivity.this, getDialogs(), intent, null,
                    0, R.string.open_link_failed);
            }
        }

    }

    /**
     * Walks down the ContextWrapper chain from the view's context until it reaches an Activity.
     * Returns null if the chain ends at a context that is not a wrapper without finding one.
     */
    public static Activity getActivityFromView(final View view) {

        Activity ret = null;

        Context context = view.getContext();
        while (context instanceof ContextWrapper) {

            if (context instanceof Activity) {
                ret = (Activity) context;
                break;
            }

            context = ((ContextWrapper) context).getBaseContext();

        }

        return ret;

    }

    /**
     * Snapshot compared with the next configuration to detect locale changes. While it is null, as
     * after onDestroy, no change is detected.
     */
    protected Configuration lastConfiguration = null;
    protected String lastTimeZone = null;
    /**
     * Set true in onCreate and onRestart and false in onDestroy. Both click listeners check it
     * before acting.
     */
    protected boolean alive = false;
    protected DialogManager uiHelper = null;
    protected ImageLoader iconLoader = null;
    protected ImageLoader imageLoader = null;
    protected MessageCache announcer = null;

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public DialogManager getDialogs() {
        return uiHelper;
    }

    @Override
    public HttpResponse fetchIfModified(final String url, final String data) {
        // Delegates to RestClient with this activity and the shared AppLog request configuration.
        return RestClient.fetchIfModified(this, url, data, AppLog.requestConfig);
    }

    /**
     * When both "devId" and "fcm_devId" are empty, it tries registerDevice first. It then restarts
     * at SplashActivity, finishes this activity, refreshes the widgets and returns false whatever
     * the registration result, so callers can stop setting up the screen. Otherwise it records
     * "firstLaunch" as the current time and returns true.
     */
    protected boolean checkRegistration() {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(this);
        final String deviceId = AppPrefs.getStringOrNull(prefs, "devId");
        final String fcmDeviceId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
        if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(fcmDeviceId)) {
            final Intent intent = new Intent(this, SplashActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

            registerDevice();

            startActivity(intent);
            finish();

            MsgListAppWidgetProvider.refreshWidgets(this);

            return false;
        }

        if(TextUtils.isEmpty(fcmDeviceId)){
            // The device is in the old account system.
            AppPrefs.setTimestamp(prefs, "firstLaunch", System.currentTimeMillis());
        }
        else{
            AppPrefs.setTimestamp(prefs, "firstLaunch", System.currentTimeMillis());
        }
        return true;
    }

    public ImageLoader getIconLoader() {
        return iconLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public View.OnClickListener getTagClickListener() {
        return new TagClickListener();
    }

    public View.OnClickListener getUrlClickListener() {
        return new UrlClickListener();
    }

    @Override
    public Logger getLogger() {
        return AppLog.logger;
    }

    /**
     * Empty hook that onResume calls when the default time zone differs from the one recorded at
     * pause or restored from saved state.
     */
    protected void onTimeZoneChanged() {

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logger.debug(this.getClass(), "oldConfig = " + lastConfiguration + " newConfig = " + newConfig);
        // Nothing is checked or updated while a progress dialog shows. The snapshot then stays
        // old, and the next change is compared against it.
        if (!uiHelper.isProgressShowing()) {
            boolean notify = false;
            if (lastConfiguration != null) {
                // The locale is refreshed only when the locale strings differ and they do not both
                // start with "en". For example, en_US to en_GB is skipped, while en_US to zh_HK
                // triggers a refresh.
                if (!lastConfiguration.locale.toString().equals(newConfig.locale.toString())) {
                    if (!lastConfiguration.locale.toString().startsWith(Locale.ENGLISH.toString())
                        || !newConfig.locale.toString().startsWith(Locale.ENGLISH.toString())) {
                        notify = true;
                    }
                }
            }
            if (notify) {
                app.rennetia.AppUtils.refreshLocale(this);
                AppLog.logger.debug(this.getClass(), "Locale Changed handled");
            }
            lastConfiguration = new Configuration(newConfig);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alive = true;

        app.rennetia.AppUtils.refreshLocale(this);

        // uiHelper exists only from here on, and onConfigurationChanged and onResume dereference
        // it without a null check.
        uiHelper = new DialogManager(this);

    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first, so the click listeners ignore any clicks that arrive during
        // teardown.
        alive = false;
        if (imageLoader != null) {
            imageLoader.destroy();
            imageLoader = null;
        }
        if (iconLoader != null) {
            iconLoader.destroy();
            iconLoader = null;
        }

        if (announcer != null) {
            announcer.release();
            announcer = null;
        }

        if (uiHelper != null) {
            uiHelper.destroy();
            uiHelper = null;
        }

        // The root view is released before super.onDestroy, after the loaders, announcer and
        // dialog manager have been destroyed and set to null.
        app.rennetia.AppUtils.releaseView(findViewById(R.id.root_view));

        lastConfiguration = null;

        super.onDestroy();

        System.gc();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the configuration and time zone at pause, so onResume and onConfigurationChanged
        // have something to compare with.
        lastConfiguration = new Configuration(this.getResources().getConfiguration());
        lastTimeZone = TimeZone.getDefault().getID();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        app.rennetia.AppUtils.refreshLocale(this);
        alive = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.rennetia.AppUtils.refreshLocale(this);

        uiHelper.restoreDialog();

        // A null or empty previous zone, as on a first resume without restored state, never fires
        // the hook. A change such as "Asia/Hong_Kong" to "Europe/London" does.
        final String sourceTimeZone = lastTimeZone;
        lastTimeZone = TimeZone.getDefault().getID();
        AppLog.logger.debug(this.getClass(), "onResume OgcmnActivity: " + lastTimeZone + " | " + sourceTimeZone);
        if (!TextUtils.isEmpty(sourceTimeZone) && !TextUtils.equals(sourceTimeZone, lastTimeZone)) {
            onTimeZoneChanged();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.logger.debug(this.getClass(), "onSaveInstanceState: " + lastTimeZone);
        Log.d("test","onSaveInstanceState: " + lastTimeZone);
        super.onSaveInstanceState(outState);
        // The zone is saved only when it is known. restoreState reads it back, so a zone change
        // across recreation can still be detected once restoreState has been given the bundle.
        if (!TextUtils.isEmpty(lastTimeZone)) {
            outState.putString("STATE_TIMEZONE", lastTimeZone);
        }

    }

    /**
     * Without a stored "token" this does nothing and returns false. Otherwise it posts the
     * packRegistration JSON to server_url plus "/api/devices/f/". A ServerException is printed and
     * treated as no response. Registration counts as done only when the response carries a
     * non-empty server timestamp.
     */
    public boolean registerDevice(){
        boolean registered = false;
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(getApplicationContext());
        Log.d("TEST","TOKEN" + (TextUtils.isEmpty(AppPrefs.getStringOrNull(prefs, "token")) ? " missing" : " present"));
        if (!TextUtils.isEmpty(AppPrefs.getStringOrNull(prefs, "token"))) {
            JSONObject json =
                    MessageJson.packRegistration(getApplicationContext(),
                            AppUtils.getAppVersion(getApplicationContext()));
            JSONObject response = null;
            try {
                response = RestClient.postServer(getApplicationContext(),
                        getString(R.string.server_url) + "/api/devices/f/", null, json, null);
            }
            catch (ServerException e) {
                e.printStackTrace();
            }
            Log.d("TEST",getString(R.string.server_url) + "/api/devices/f/");
            AppLog.logger.debug(OgcmnActivity.class, "json: " + json.toString());
            if (response != null) {
                final DeviceUpdate info = new DeviceUpdate();
                info.deviceId = MessageJson.extractDeviceId(response);
                String timestamp = MessageJson.extractServerTimestamp(response);
                final Calendar now = Calendar.getInstance(ApiDateUtils.getUtcZone());
                Date thenDate = ApiDateUtils.parseApiDate(ApiDateUtils.isoToApiDate(timestamp));
                AppLog.logger.log(Log.INFO, OgcmnActivity.class,
                        "JsonUtils.extractServerTimestamp(inJson) = " + timestamp, null);
                // On success the returned id becomes "fcm_devId". The FCM state is reset, two seed
                // messages (types "-1" and "-2") are stored, and both the purge alarm and the
                // repeating status query are set.
                if (!TextUtils.isEmpty(timestamp)) {
                    registered = true;
                    info.serverTimestamp = ApiDateUtils.isoToApiDate(timestamp);
                    AppPrefs.setFcmDeviceId(prefs, info.deviceId);
                    AppPrefs.resetFcmState(getApplicationContext());

                    MyFirebaseMessagingService.storeMessage(getApplicationContext(),
                            "-1");
                    MyFirebaseMessagingService.storeMessage(getApplicationContext(),
                            "-2");
                    AlarmScheduler.setAutoPurgeAlarm(getApplicationContext(), true);
                    AppLog.logger.debug(PushMessageHandler.class,
                        "handleRegistrationIntentForRegistration - setQueryStatusEvent retry false");

                    AlarmScheduler.scheduleQueryStatusRepeat(getApplicationContext(), false);

                    if (thenDate != null) {
                        AppPrefs.updateLastMsgTimestamp(prefs, ApiDateUtils.formatApiDate(thenDate));
                        final long diffMillis = Math.abs(now.getTimeInMillis() - thenDate.getTime());
                        // If the device clock differs from the server timestamp by more than
                        // 900,000 ms (15 minutes), the date-settings notification is shown. For
                        // example, a clock 20 minutes ahead gives 1,200,000 ms and triggers it.
                        if (diffMillis > 900000L) {
                            NotificationHelper.showDateSettingsNotification(getApplicationContext());
                        }
                    }

                    MsgListAppWidgetProvider.refreshWidgets(getApplicationContext());

                    MyFirebaseMessagingService.sendRefreshBroadcast(getApplicationContext(),
                            null, "register");
                }
                timestamp = info.serverTimestamp;
                AppLog.logger.debug(OgcmnActivity.class, "CommonUtils.iso8601ToApiDateString = " + timestamp);
                try {
                    info.categories = MessageJson.parseCategoriesJson(response);
                }
                catch (JSONException e) {

                }
            }
        }
        return registered;
    }



    /**
     * A null bundle leaves lastTimeZone unchanged. Otherwise it is replaced by the saved zone, or
     * by null if none was saved.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastTimeZone = savedInstanceState.getString("STATE_TIMEZONE");
            AppLog.logger.debug(this.getClass(), "restoreInstanceState: " + lastTimeZone);
        }
    }

    /**
     * Does nothing until a subclass has set announcer.
     */
    public void announce(String utteranceId) {
        if (announcer != null) {
            announcer.show(this, utteranceId);
        }
    }

    @Override
    public FileCache getFileCache() {
        return AppLog.fileCache;
    }
}
