/*
 * Shows one alert at a time, plus a progress dialog, for an activity host, building each dialog in
 * a task posted to a main-looper Handler. The alert methods convert resource ids to strings and
 * narrow down to showAlertFull or showCustomView. Both of these claim a lock-guarded slot before
 * posting and build a MaterialAlertDialogBuilder dialog inside the posted task. The dismiss,
 * cancel, dead-activity and failure paths release that slot again. The wrapper listeners dismiss
 * the dialog before handing clicks or back presses to caller code. destroy clears queued tasks and
 * the host, after which the show methods return without showing anything.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import hk.gov.solvalia.ogcmn.ui.dialogs.MaxHeightScrollView;

import app.rennetia.NotificationHelper;

import app.host.ActivityHost;
import logging.AppLog;
import hk.gov.solvalia.ogcmn.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class DialogManager {
  /**
   * Set only inside the posted show task, but cleared both by the posted dismissProgress task and
   * directly by dismissProgressDialog.
   */
  protected ProgressDialog progressDialog = null;
  /**
   * The tracked alert; while it is non-null, new alert requests are refused.
   */
  protected Dialog alertDialog = null;
  /**
   * Bound to the main looper; it is null after destroy, which makes showProgressMessage and
   * dismissProgress do nothing.
   */
  protected Handler handler = null;
  /**
   * Set under lock as soon as an alert is requested, before the posted task builds it, so a second
   * request made in that gap is refused. It is cleared by dismissDialog, by the dismiss and cancel
   * listeners, by a dead activity and by a failed build.
   */
  private boolean showing = false;
  private final Object lock = new Object();

  /**
   * Weak reference to the same host; only getActivity reads it, while every other method uses the
   * strong host field.
   */
  protected WeakReference hostRef = null;
  protected ActivityHost host;

  /**
   * Closes the dialog on every click and then forwards the same dialog and button index to the
   * delegate; with a null delegate it only closes the dialog.
   */
  public class ClickListenerWrapper implements DialogInterface.OnClickListener {
    protected DialogInterface.OnClickListener delegate;

    public ClickListenerWrapper(final DialogInterface.OnClickListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      dialog.dismiss();
      if (delegate != null) delegate.onClick(dialog, which);
    }
  }

  /**
   * Dismisses the dialog on the back key, for both its down and up events, and passes every key to
   * the delegate. It always returns false and ignores the delegate's result, so no key event is
   * reported as consumed.
   */
  public class KeyListenerWrapper implements DialogInterface.OnKeyListener {
    protected DialogInterface.OnKeyListener delegate;

    public KeyListenerWrapper(final DialogInterface.OnKeyListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        dialog.dismiss();
      }
      if (delegate != null) delegate.onKey(dialog, keyCode, event);
      return false;
    }
  }

  /**
   * The handler is bound to the main looper, so posted dialog work runs on the UI thread whichever
   * thread calls the show methods.
   */
  public DialogManager(final ActivityHost host) {
    super();
    this.host = host;
    this.handler = new Handler(Looper.getMainLooper());
    this.hostRef = new WeakReference(host);
  }

  /**
   * Returns the host only while the weak reference still holds it and the host reports itself
   * alive; the cast requires the host to be an Activity.
   */
  private Activity getActivity() {
    final ActivityHost activityHost = (ActivityHost) (hostRef != null ? hostRef.get() : null);
    if (activityHost != null && activityHost.isAlive()) {
      return (Activity) activityHost;
    } else {
      return null;
    }
  }

  /**
   * Get screen height in pixels
   * @param context current context of the screen
   * @return screen height in pixels
   */
  private int getScreenHeight(Context context) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // The unchecked cast requires an Activity; showCustomView passes the host, which this class
    // casts to Activity throughout.
    Activity activity = (Activity) context;
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    return displayMetrics.heightPixels;
  }

  /**
   * Check if Activity is still alive before showing dialog
   */
  private boolean isActivityAlive() {
    // Adds the Activity's own finishing and destroyed checks to the host's isAlive test. The
    // posted show tasks call this because the activity can end between posting and running.
    Activity activity = getActivity();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return false;
    }
    return true;
  }

  /**
   * Takes title and message as strings and button labels as resource ids, with no item list.
   */
  public void showAlert(
      final String title,
      final String message,
      final int positiveButtonText,
      final DialogInterface.OnClickListener positiveOnClick,
      final int negativeButtonText,
      final DialogInterface.OnClickListener negativeOnClick,
      final int neutralButtonText,
      final DialogInterface.OnClickListener neutralOnClick,
      final DialogInterface.OnKeyListener keyListener,
      final boolean cancelable) {
    this.showAlertFull(
        title,
        message,
        positiveButtonText,
        positiveOnClick,
        negativeButtonText,
        negativeOnClick,
        neutralButtonText,
        neutralOnClick,
        keyListener,
        null,
        null,
        cancelable);
  }

  /**
   * Offers reset-account on the positive button and the caller's listener on the neutral button.
   * The alert is not cancelable, so only a button or the wrapped back-key handler closes it.
   */
  public void showErrorWithCancel(
      final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnKeyListener keyListener) {
    ClickListenerWrapper clickListener =
                             new ClickListenerWrapper(
                                 new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                     app.rennetia.AppUtils.openResetAccount((Activity) host);
                                     dialog.cancel();
                                   }
                                 }),
                         cancelClickListener = new ClickListenerWrapper(onClickListener);
    KeyListenerWrapper cancelKeyListener = new KeyListenerWrapper(keyListener);
    this.showAlertWithButtons(
        0,
        R.string.resetAccountMessage,
        R.string.resetAccountButton,
        clickListener,
        0,
        null,
        R.string.resetAccountSecondaryButton,
        cancelClickListener,
        cancelKeyListener,
        false);
  }

  public synchronized void showProgress(final int messageId) {
    this.showProgress(messageId, null);
  }

  public synchronized void showProgress(
      final int messageId, final DialogInterface.OnKeyListener keyListener) {
    // getString returns null when the host is inactive, and in that case showProgressMessage also
    // returns without showing anything.
    this.showProgressMessage(this.getString(messageId), keyListener);
  }

  public synchronized void showProgressMessage(
      final String message, final DialogInterface.OnKeyListener keyListener) {
    // Nothing is shown when the host is gone or inactive, or after destroy has cleared the
    // handler.
    if (host != null && host.isAlive()) {
      AppLog.logger.log(DialogManager.class, "ShowPD called:" + progressDialog);
      if (handler != null) {
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                // Showing progress first closes any alert and any earlier progress dialog, and
                // dismissDialog also releases the alert slot.
                dismissDialog();
                dismissProgressDialog();
                // Indeterminate, with no title, and not cancelable, so back and outside touches do
                // not close it; a caller needing back handling passes keyListener.
                progressDialog = ProgressDialog.show((Activity) host, null, message, true, false);
                if (keyListener != null) {
                  progressDialog.setOnKeyListener(keyListener);
                }
                AppLog.logger.log(DialogManager.class, "PD =" + progressDialog);
              }
            });
      }
    }
  }

  public void showDateSettingsPrompt(
      final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnKeyListener keyListener) {
    // Same shape as showErrorWithCancel: the positive button opens the system date settings, the
    // neutral button runs the caller's listener, and the alert is not cancelable.
    ClickListenerWrapper clickListener =
                             new ClickListenerWrapper(
                                 new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                     // Opening the date settings screen can fail when no activity
                                     // handles that action, and the catch then shows a not-found
                                     // message instead.
                                     try {
                                       api.AppUtils.startActivityWithAction(
                                           (Activity) host, Settings.ACTION_DATE_SETTINGS);
                                     } catch (ActivityNotFoundException e) {
                                       AppLog.logger.log(
                                           Log.INFO,
                                           DialogManager.class,
                                           "Activity not found when starting activity for download",
                                           e);
                                       // showResMessage goes through the single-alert guard.
                                       // ClickListenerWrapper has dismissed the prompt, but its
                                       // dismiss listener runs later, so the guard is freed here
                                       // for the fallback alert.
                                       dismissDialog();
                                       showResMessage(android.R.string.ok, R.string.settingsNotFoundMessage, false);
                                     }
                                   }
                                 }),
                         cancelClickListener = new ClickListenerWrapper(onClickListener);
    KeyListenerWrapper cancelKeyListener = new KeyListenerWrapper(keyListener);
    this.showAlertWithButtons(
        0,
        R.string.dateSettingsMessage,
        R.string.dateSettingsButton,
        clickListener,
        0,
        null,
        R.string.dateSettingsSecondaryButton,
        cancelClickListener,
        cancelKeyListener,
        false);
  }

  /**
   * The task runs on the main thread after any show task posted earlier, so a show followed at
   * once by this call still ends with no progress dialog. cancel is used here rather than dismiss,
   * unlike dismissProgressDialog.
   */
  public void dismissProgress() {
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog.setOnKeyListener(null);
              }
              // Cleared even when the dialog was not showing, so isProgressShowing turns false.
              progressDialog = null;
            }
          });
    }
  }

  /**
   * Closes both dialogs on the calling thread, drops every queued show or dismiss task, and clears
   * host, so later show methods return early.
   */
  public void destroy() {
    this.dismissProgressDialog();
    this.dismissDialog();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    this.host = null;
  }

  public DialogInterface.OnClickListener wrapClickListener(
      final DialogInterface.OnClickListener listener) {
    return new ClickListenerWrapper(listener);
  }

  public DialogInterface.OnKeyListener wrapKeyListener(final DialogInterface.OnKeyListener listener) {
    return new KeyListenerWrapper(listener);
  }

  /**
   * Resets the slot and drops the tracked alert even when nothing was showing, and logs a failed
   * dismiss so the reset still happens.
   */
  public void dismissDialog() {
    synchronized (lock) {
      if (alertDialog != null && alertDialog.isShowing()) {
        try {
          alertDialog.dismiss();
        } catch (Exception e) {
          Log.e("DialogManager", "Error dismissing dialog", e);
        }
      }
      showing = false;
      alertDialog = null;
    }
  }

  /**
   * Unlike dismissProgress, this acts on the calling thread at once and uses dismiss; the posted
   * show tasks call it to clear the way for a new dialog.
   */
  public void dismissProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog.setOnKeyListener(null);
    }
    progressDialog = null;
  }

  /**
   * Returns null instead of throwing when the host is gone or inactive; callers pass that null on
   * as a missing title or message.
   */
  protected String getString(final int resId) {
    if (host != null && host.isAlive()) {
      return ((Activity) host).getString(resId);
    } else {
      return null;
    }
  }

  /**
   * Maps a response status to user feedback. 200 clears the date-settings notification and
   * refreshes token status. 403 posts the date-settings notification and prompt, and 401 posts the
   * reset-account notification and alert. Any other value, such as 500, shows a cancelable general
   * error with one OK button. Each branch casts host to Context.
   */
  public void handleHttpError(int status) {
    AppLog.logger.logStatusCode(Log.INFO, DialogManager.class, status, null);
    switch (status) {
      case 200:
        NotificationHelper.cancelDateSettingsNotification((Context) host);
        NotificationHelper.refreshTokenStatus((Context) host);
        break;
      case 403:
        NotificationHelper.showDateSettingsNotification((Context) host);
        showDateSettingsPrompt(null, null);
        break;
      case 401:
        NotificationHelper.showResetAccountNotification((Context) host);
        showErrorWithCancel(null, null);
        break;
      default:
        showAlertWithButtons(
            0,
            R.string.generalErrorMessage,
            android.R.string.ok,
            wrapClickListener(null),
            0,
            null,
            0,
            null,
            wrapKeyListener(null),
            true);
    }
  }

  /**
   * Reports that a progress dialog is tracked, not that it is visible: the field is set only when
   * the posted show task runs and is cleared only by the two dismiss paths.
   */
  public boolean isProgressShowing() {
    return progressDialog != null;
  }

  /**
   * Hides and re-shows whichever tracked dialog is visible, with the alert taking precedence; a
   * visible progress dialog is redone only when no alert is showing.
   */
  public void restoreDialog() {
    if (alertDialog != null && alertDialog.isShowing()) {
      alertDialog.dismiss();
      alertDialog.show();
    } else if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog.show();
    }
  }

  /**
   * Shows the looked-up message with one button and never finishes the activity.
   */
  public void showAlertByIds(final int positiveButtonText, final int messageId) {
    showMessageAndFinish(positiveButtonText, this.getString(messageId), false);
  }

  /**
   * A zero title or message id means none. Non-zero ids are looked up through getString, which
   * gives null if the host has gone.
   */
  public void showAlertInternal(
      final int titleId,
      final int messageId,
      final int positiveButtonText,
      final DialogInterface.OnClickListener positiveOnClick,
      final int negativeButtonText,
      final DialogInterface.OnClickListener negativeOnClick,
      final int neutralButtonText,
      final DialogInterface.OnClickListener neutralOnClick,
      final DialogInterface.OnKeyListener keyListener,
      final ArrayAdapter arrayAdapter,
      final DialogInterface.OnClickListener onClickListener,
      final boolean cancelable) {
    this.showAlertFull(
        titleId == 0 ? null : getString(titleId),
        messageId != 0 ? getString(messageId) : null,
        positiveButtonText,
        positiveOnClick,
        negativeButtonText,
        negativeOnClick,
        neutralButtonText,
        neutralOnClick,
        keyListener,
        arrayAdapter,
        onClickListener,
        cancelable);
  }

  /**
   * The same as showAlertInternal with no item list.
   */
  public void showAlertWithButtons(
      final int titleId,
      final int messageId,
      final int positiveButtonText,
      final DialogInterface.OnClickListener positiveOnClick,
      final int negativeButtonText,
      final DialogInterface.OnClickListener negativeOnClick,
      final int neutralButtonText,
      final DialogInterface.OnClickListener neutralOnClick,
      final DialogInterface.OnKeyListener keyListener,
      final boolean cancelable) {
    this.showAlertInternal(
        titleId,
        messageId,
        positiveButtonText,
        positiveOnClick,
        negativeButtonText,
        negativeOnClick,
        neutralButtonText,
        neutralOnClick,
        keyListener,
        null,
        null,
        cancelable);
  }

  /**
   * The same as showAlertWithButtons with the negative button left out.
   */
  public void showAlertWithKey(
      final int titleId,
      final int messageId,
      final int positiveButtonText,
      final DialogInterface.OnClickListener positiveOnClick,
      final int neutralButtonText,
      final DialogInterface.OnClickListener neutralOnClick,
      final DialogInterface.OnKeyListener keyListener,
      final boolean cancelable) {
    this.showAlertWithButtons(
        titleId,
        messageId,
        positiveButtonText,
        positiveOnClick,
        0,
        null,
        neutralButtonText,
        neutralOnClick,
        keyListener,
        cancelable);
  }

  public void showResMessage(
      final int positiveButtonText, final int messageId, final boolean finishActivity) {
    showMessageAndFinish(positiveButtonText, this.getString(messageId), finishActivity);
  }

  /**
   * Shows a cancelable single-button alert. With finishActivity true, both the button and the back
   * key finish a live host after the wrappers have dismissed the alert; with false, either one
   * only closes it.
   */
  public void showMessageAndFinish(
      final int positiveButtonText, final String message, final boolean finishActivity) {
    this.showAlert(
        null,
        message,
        positiveButtonText,
        new ClickListenerWrapper(
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (finishActivity && host != null && host.isAlive()) {
                  ((Activity) host).finish();
                }
              }
            }),
        0,
        null,
        0,
        null,
        new KeyListenerWrapper(
            new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && finishActivity) {
                  if (host != null && host.isAlive()) {
                    ((Activity) host).finish();
                  }
                }
                return false;
              }
            }),
        true);
  }

  /**
   * show an alert box with a user custom view e.g. with a image and a text message
   */
  public void showAlertWithView(
      final String title,
      final View view,
      final int positiveButtonText,
      final DialogInterface.OnClickListener positiveOnClick,
      final int negativeButtonText,
      final DialogInterface.OnClickListener negativeOnClick,
      final int neutralButtonText,
      final DialogInterface.OnClickListener neutralOnClick,
      final DialogInterface.OnKeyListener keyListener,
      final boolean cancelable) {

    // Convert resource IDs to strings
    final String positiveText = positiveButtonText > 0 ? getString(positiveButtonText) : null;
    // Ids of zero or less become null labels. showCustomView adds a button only when its listener
    // is non-null, so a label with no listener shows nothing.
    final String negativeText = negativeButtonText > 0 ? getString(negativeButtonText) : null;
    final String neutralText = neutralButtonText > 0 ? getString(neutralButtonText) : null;

    showCustomView(
        title,
        view,
        positiveText,
        positiveOnClick,
        negativeText,
        negativeOnClick,
        neutralText,
        neutralOnClick,
        keyListener,
        cancelable);
  }

  /**
   * Uses the same slot guard and posted build as showAlertFull. It takes button labels as strings
   * and shows the caller's view, in a scroll view capped at 70% of screen height, instead of a
   * message.
   */
  public void showCustomView(
      final String title,
      final View view,
      final String positiveButtonText,
      final DialogInterface.OnClickListener positiveOnClick,
      final String negativeButtonText,
      final DialogInterface.OnClickListener negativeOnClick,
      final String neutralButtonText,
      final DialogInterface.OnClickListener neutralOnClick,
      final DialogInterface.OnKeyListener keyListener,
      final boolean cancelable) {

    // A gone host returns before the slot is claimed, so showing is left as it was.
    if (host == null || !host.isAlive()) {
      return;
    }

    // Claims the single alert slot before posting, so a second call that arrives before the posted
    // task runs sees showing and is skipped.
    synchronized(lock) {
      if (showing || alertDialog != null) {
        Log.d("DialogManager", "Dialog already showing, skipping");
        return;
      }
      showing = true;
    }


    Log.d("TEST", "!!!!!!!!!1: " + " " + showing);
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            Log.d("TEST!!", "!!!!!!!!!2");
            synchronized(lock) {
            Log.d("TEST!!", "!!!!!!!!!2");
            // The activity may have ended while the task was queued; releasing the flag lets a
            // later request show.
            if (isActivityAlive() == false) {
              showing = false;
              return;
            }
            Log.d("TEST!!", "!!!!!!!!!3");

            try {
              // The slot was clear when this task was posted, so nothing is tracked here. This
              // call resets showing to false, and from here on the non-null alertDialog keeps
              // further requests out; the lock is held throughout, so no other request can check
              // in between.
              dismissDialog();
              dismissProgressDialog();

              MaterialAlertDialogBuilder builder =
                                     new MaterialAlertDialogBuilder((Activity) host, R.style.LargeBlackRoundCornerDialog);
              builder.setCancelable(cancelable);

              if (title != null) {
                builder.setTitle(title);
              }

              if (view != null) {
                // Wrap the view in a ScrollView with a max height constraint
                FrameLayout container = new FrameLayout((Context) host);
                container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                // The scroll view holds the caller's view and caps its height, and the frame
                // around it is the single view handed to the builder.
                MaxHeightScrollView scrollView = new MaxHeightScrollView((Context) host);
                scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                // Set max height to 70% of screen height
                int maxHeight = (int) (getScreenHeight((Context) host) * 0.7);
                // Example: on a 2000-pixel-high screen the cap is (int)(2000 × 0.7) = 1400 pixels,
                // and taller content scrolls.
                scrollView.setMaxHeight(maxHeight);

                // addView throws if the view already has a parent, and the catch below then
                // releases the flag with no dialog shown.
                scrollView.addView(view);
                container.addView(scrollView);
                builder.setView(container);
              }

              // Buttons appear only for non-null listeners, whatever labels were passed.
              if (positiveOnClick != null) {
                builder.setPositiveButton(positiveButtonText, positiveOnClick);
              }

              if (negativeOnClick != null) {
                builder.setNegativeButton(negativeButtonText, negativeOnClick);
              }

              if (neutralOnClick != null) {
                builder.setNeutralButton(neutralButtonText, neutralOnClick);
              }

              if (keyListener != null) {
                builder.setOnKeyListener(keyListener);
              }

              // Stored before show, so dismissDialog and the listeners below can find it.
              alertDialog = builder.create();

              Window window = alertDialog.getWindow();
              if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // With resize, the window shrinks when the soft keyboard opens over input fields
                // in the custom view; showAlertFull uses ADJUST_NOTHING instead.
                layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                window.setAttributes(layoutParams);
              }

              alertDialog.setOnDismissListener(
                  new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                      synchronized(lock) {
                        // This runs after dismiss() returns; a dialog that restoreDialog has
                        // shown again by then stays tracked.
                        if (!((Dialog) dialog).isShowing()) {
                          showing = false;
                          alertDialog = null;
                        }
                      }
                    }
                  });

              // Cancelling, by back or an outside touch on a cancelable alert, clears the slot
              // without the isShowing check that the dismiss listener makes.
              alertDialog.setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      synchronized(lock) {
                        showing = false;
                        alertDialog = null;
                      }
                    }
                  });
              alertDialog.show();

            } catch (Exception e) {
              // A failed build or show releases the flag and prints the trace instead of letting
              // the exception escape the posted task.
              showing = false;
              e.printStackTrace();
            }
          }
            }
        });
  }

  /**
   * Core of the plain alerts: it adds a message, or an item list when the adapter and the item
   * listener are both given, along with up to three buttons.
   */
  public void showAlertFull(
      final String title,
      final String message,
      final int positiveButtonText,
      final DialogInterface.OnClickListener positiveOnClick,
      final int negativeButtonText,
      final DialogInterface.OnClickListener negativeOnClick,
      final int neutralButtonText,
      final DialogInterface.OnClickListener neutralOnClick,
      final DialogInterface.OnKeyListener keyListener,
      final ArrayAdapter arrayAdapter,
      final DialogInterface.OnClickListener onClickListener,
      final boolean cancelable) {

    if (host == null || !host.isAlive()) {
      return;
    }

    // Same single-slot claim as showCustomView.
    synchronized(lock) {
      if (showing || alertDialog != null) {
        Log.d("DialogManager", "Dialog already showing, skipping");
        return;
      }
      showing = true;
    }

    handler.post(
        new Runnable() {
          @Override
          public void run() {
            synchronized(lock) {
            Log.d("TEST!!", "!!!!!!!!!2");
            if (isActivityAlive() == false) {
              showing = false;
              return;
            }
            Log.d("TEST!!", "!!!!!!!!!3");
            try {
              // Closes the progress dialog before the alert, the reverse of showCustomView's
              // order; both calls leave nothing tracked and showing false.
              dismissProgressDialog();
              dismissDialog();

              MaterialAlertDialogBuilder builder =
                                     new MaterialAlertDialogBuilder((Activity) host, R.style.LargeBlackRoundCornerDialog);
              builder.setCancelable(cancelable);

              if (title != null) {
                builder.setTitle(title);
              }
              // A null or empty message, such as getString returns for a gone host, gives an alert
              // with no message text; the message is also dropped when either list argument is
              // non-null.
              if (!TextUtils.isEmpty(message)) {
                if (arrayAdapter == null && onClickListener == null) {
                  builder.setMessage(message);
                }
              }
              if (positiveOnClick != null) {
                builder.setPositiveButton(positiveButtonText, positiveOnClick);
              }
              if (negativeOnClick != null) {
                builder.setNegativeButton(negativeButtonText, negativeOnClick);
              }
              if (neutralOnClick != null) {
                builder.setNeutralButton(neutralButtonText, neutralOnClick);
              }
              if (keyListener != null) {
                builder.setOnKeyListener(keyListener);
              }
              AppLog.logger.log(
                  DialogManager.class,
                  "onClickListener = " + onClickListener + " : adapter = " + arrayAdapter);
              // The list is added only when the adapter and the item listener are both present.
              if (arrayAdapter != null && onClickListener != null) {
                builder.setAdapter(arrayAdapter, onClickListener);
              }
              alertDialog = builder.create();

              Window window = alertDialog.getWindow();
              if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // Keeps the window size fixed when a keyboard opens.
                layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                window.setAttributes(layoutParams);
              }

              alertDialog.setOnDismissListener(
                  new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                      synchronized(lock) {
                        // This runs after dismiss() returns; a dialog that restoreDialog has
                        // shown again by then stays tracked.
                        if (!((Dialog) dialog).isShowing()) {
                          showing = false;
                          alertDialog = null;
                        }
                      }
                    }
                  });

              alertDialog.setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      synchronized(lock) {
                        showing = false;
                        alertDialog = null;
                      }
                    }
                  });
              alertDialog.show();
            } catch (Exception e) {
              showing = false;
              e.printStackTrace();
            }
          }
            }
        });
  }
}
