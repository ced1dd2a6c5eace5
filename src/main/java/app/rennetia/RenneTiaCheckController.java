/*
 * Runs a site check in the background and, when it succeeds, opens the verified page in a browser,
 * with a progress dialog meanwhile and a retry alert on failure. startMarsInitTask cancels any
 * earlier task, shows progress and starts a SiteCheckTask. Its worker makes three chained requests
 * (site, session start, signature verify), each needing the previous result, and onPostExecute
 * builds the page URL from the token. The dialog listeners are wrapped once by the constructor and
 * reused: retry restarts the check, and cancel or Back dismisses it.
 */
package app.rennetia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import api.SessionClient;
import app.dialog.DialogManager;
import app.prefs.AppPrefs;
import logging.AppLog;
import host.DialogHost;
import app.session.Session;
import hk.gov.solvalia.ogcmn.R;

public class RenneTiaCheckController {

	/**
	 * release() clears this field; the dialog and request paths check it directly or through
	 * getDialogHandle.
	 */
	private DialogHost host = null;
	/**
	 * Holds the task that was started last; dismissDialog cancels it and clears this field.
	 */
	private SiteCheckTask checkTask = null;

	/**
	 * Set only if the host was alive at construction; otherwise all three listeners stay null and
	 * are passed to the dialogs as null.
	 */
	private DialogInterface.OnClickListener okListener = null;
	private DialogInterface.OnClickListener cancelListener = null;
	private DialogInterface.OnKeyListener keyListener = null;

	public RenneTiaCheckController(DialogHost host) {
		this.host = host;

		DialogManager dm = getDialogHandle();
		if (dm != null) {
			okListener = dm.wrapClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMarsInitTask();
				}
			});
			cancelListener =  dm.wrapClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog();
				}
			});
			keyListener =  dm.wrapKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismissDialog();
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Dialogs exist only while the host is set and reports itself alive. Callers treat null as a
	 * signal to show nothing.
	 */
	private DialogManager getDialogHandle() {
		if (host != null && host.isAlive()) {
			return host.getDialogs();
		}
		return null;
	}

	private void dismissDialog() {
		DialogManager dm = getDialogHandle();
		if (dm != null) {
			dm.dismissProgress();
		}
		// Any earlier task is cancelled, whether still queued, running or past its background
		// work, so it can no longer open the page or show the retry alert; cancelling a finished
		// one does nothing.
		if (checkTask != null) {
			checkTask.cancel(true);
			checkTask = null;
		}
	}

	public void release() {
		// The host is cleared before dismissDialog(), so getDialogHandle() returns null from then
		// on. A task still queued then finds no host and skips its requests; one already running
		// is cancelled, ends its requests with the host it read at its start, and shows nothing.
		host = null;

		cancelListener = null;
		okListener = null;
		keyListener = null;

		dismissDialog();
	}

	/**
	 * Dismisses first so that only the newest task can report. A non-null host that is not alive
	 * shows no progress but still starts a task, whose worker checks isAlive again.
	 */
	public void startMarsInitTask() {
		dismissDialog();

		final DialogManager dm = getDialogHandle();

		AppLog.logger.debug(RenneTiaCheckController.class, "startMarsInitTask: dm = " + dm);

		if (dm != null) {
			dm.showProgress(R.string.checkingProgress, keyListener);
		}

		if (host != null) {
			checkTask = new SiteCheckTask();
			checkTask.execute();
		}
	}

	private class SiteCheckTask extends AsyncTask<Void, Void, Void> {

		/**
		 * running is written on the worker thread and reset in onCancelled().
		 */
		public boolean running = false;

		private Session siteResult = null;

		/**
		 * Each request runs only if the previous one filled its field: a non-empty url, then a
		 * non-empty sessionId. A failure at any step leaves token empty, which openVerifiedPage
		 * turns into the retry alert. The host is cast to Activity, so it must be one.
		 */
		protected Void runSiteCheck(Void... params) {
			running = true;
			// Read once: release() may clear the field on the UI thread while the check runs.
			final DialogHost host = RenneTiaCheckController.this.host;

			if (!isCancelled() && host != null && host.isAlive()) {
				//returns  siteResult.url
				siteResult = new Session();
				SessionClient.fetchSessionSite((Activity)host, ((Activity)host).getString(R.string.server_url) + "/checkSite.json", siteResult);

				if (!TextUtils.isEmpty(siteResult.url)) {
					SharedPreferences configPrefs = AppPrefs.getConfigPrefs((Activity) host);
					String devId= AppPrefs.getStringOrNull(configPrefs, "fcm_devId");

					//returns siteResult.sessionId, t1, clearText
					SessionClient.fetchSession((Activity)host, devId, siteResult.url+"/api/start", siteResult);

					if(!TextUtils.isEmpty(siteResult.sessionId)) {
						AppLog.logger.debug(RenneTiaCheckController.class,
								"rennetia url = " + siteResult.url +
										" t1 = " + siteResult.timestamp
						);
						//returns siteResult.token
						final String verifyUrl = siteResult.url+"/api/verify?"
								+"d="+devId
								+"&t1="+siteResult.timestamp
								+"&h="+siteResult.hash;
						String verifyResponse= SessionClient.sendSignature((Activity) host, verifyUrl, siteResult);
						siteResult.parseToken(verifyResponse);
					}
				}
			}

			running = false;
			return null;
		}

		/**
		 * Success needs both url and token. The page then opens in a new task, and the package
		 * name passed as the browser's application id lets the browser reuse one window for this
		 * app. Anything missing shows the retry alert instead.
		 */
		protected void openVerifiedPage(Void result) {
			final DialogManager dm = getDialogHandle();
			if (siteResult != null && !TextUtils.isEmpty(siteResult.url) && !TextUtils.isEmpty(siteResult.token)) {
				if (host != null && host.isAlive()) {
					SharedPreferences configPrefs = AppPrefs.getConfigPrefs((Activity) host);
					String locale = AppPrefs.getStringOrNull(configPrefs, "lang");
					String url = siteResult.url + "/checkJsCookie?token="+siteResult.token+"&deviceID="+siteResult.nonce+"&deviceType=a&lang="+locale;
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP)
								.putExtra(Browser.EXTRA_APPLICATION_ID, ((Activity) host).getPackageName());
						((Activity) host).startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AppLog.logger.log(Log.ERROR, RenneTiaCheckController.class, "Activity not found when starting activity for download", e);
						if (dm != null) {
							dm.showResMessage(android.R.string.ok, R.string.browserNotFound, false);
						}
					}
				}
			} else {
				if (dm != null) {
					dm.showAlertWithKey(0, R.string.siteCheckFailed, R.string.retryLabel, okListener, R.string.cancelLabel, cancelListener, keyListener, true);
				}
			}
			onCancelled();
		}

		/**
		 * After cancel(true) the framework calls this instead of onPostExecute; openVerifiedPage
		 * also calls it directly to end the progress.
		 */
		@Override
		protected void onCancelled() {
			running = false;
			final DialogManager dm = getDialogHandle();
			if (dm != null) {
				dm.dismissProgress();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			openVerifiedPage(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return runSiteCheck(params);
		}
	}
}
