/*
 * Runs a background version check and turns its VersionCheckResult into dialogs shown through a
 * host object. startCheck launches a CheckTask that asks VersionChecker whether to fetch. Its
 * result reaches handleResult on the main thread, which shows a dialog chosen by the result's
 * action and then runs a follow-up chosen by its postAction. A postAction of 1 starts a
 * NetworkRequest thread that queries the server with the device id and private key. It posts back
 * to the main looper to pick an HTML, store-link or message dialog. The shared host field is
 * cleared by destroy(), and many callbacks copy it and stop when it is null.
 */
package app.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import api.RestClient;
import api.ServerException;

import core.AppContext;

import logging.AppLog;

import app.dialog.ConfirmDialogFragment;
import app.dialog.DialogActionListener;
import app.dialog.DialogManager;

import app.http.Logger;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.prefs.AppPrefs;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.AppUtils;
import app.rennetia.SurveyManager;

import versioncheck.VersionCheckResult;
import app.versioncheck.VersionCheckDatabase;
import app.versioncheck.VersionChecker;

import java.security.PrivateKey;
import java.util.HashMap;

public class UpdateChecker {

    /**
     * The one CheckTask in flight; startCheck cancels any previous task before storing a new one
     * here.
     */
    private CheckTask checkTask = null;
    /**
     * Set by the constructor and cleared by destroy(); background and dialog callbacks read it at
     * run time, so it can be null by the time they fire.
     */
    public UpdateHost host;
    /**
     * Shared back-key handler that reports onInstallDone. It is used by the update-failed and
     * no-update alerts and by market actions 4 and 6.
     */
    private DialogInterface.OnKeyListener backKeyListener = null;
    /**
     * Shared click handler that reports onInstallDone whichever button index it gets. Market
     * actions 4 and 6 also use it as their cancel handler.
     */
    private DialogInterface.OnClickListener okClickListener = null;

    /**
     * Callbacks the checker needs from its owner. doInBackground calls onUpdateNotRequired on the
     * AsyncTask worker thread. The other callbacks are called from main-thread code or dialog
     * listeners.
     */
    public interface UpdateHost {

        DialogManager getDialogs();
        Context getContext();
        AppContext getConfig();

        void onUpdateNotRequired();
        void onCloseRequested();
        void onInstallDone();
    }

    /**
     * VersionChecker is set up before anything else, so startCheck must come after construction.
     * The version URL is the server_url string followed by the path /version/android2.json.
     */
    public UpdateChecker(UpdateHost attachTo) {

        host = attachTo;
        VersionChecker.initialize(
                attachTo.getConfig(), api.AppUtils.getAppVersion(attachTo.getContext()),
                attachTo.getContext().getString(R.string.server_url),
                String.format("%s%s", attachTo.getContext().getString(R.string.server_url), "/version/android2.json"),
                "YOUR_APP_ID",
                AppLog.tag);

        backKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Returning false lets the dialog keep its normal back handling after the host is
                // told the install flow ended. Only the key release counts, so one press tells the
                // host once.
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    UpdateHost h = host;
                    if (h != null) h.onInstallDone();
                }
                return false;
            }
        };
        // The button index is ignored, so any button this listener is bound to ends the install
        // flow the same way.
        okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UpdateHost h = host;
                if (h != null) h.onInstallDone();
            }
        };
    }


    /**
     * Tries three lookups in turn, and any success means installed. First the package info, then
     * the application info, then a launch intent. A null or empty name, or no host context, gives
     * false without asking the PackageManager.
     */
    final boolean isAppInstalled(String packageName) {
        if ((packageName == null) || packageName.isEmpty()) return false;
        Context ctx = null;
        UpdateHost h = host;
        if (h != null) ctx = h.getContext();
        if (ctx == null) return false;
        PackageManager pm = ctx.getPackageManager();
        try {

            // Only the missing-package exception matters here, not the data returned.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("DEBUG_CHECK", "PackageInfo: App not found: " + packageName);
            // Fall back to the application info and the launch intent
            try {
                // getApplicationInfo either returns an object or throws, so reaching the
                // comparison means the package was found.
                if (pm.getApplicationInfo(packageName, 0) != null) return true;
            } catch (PackageManager.NameNotFoundException e2) {
                Log.d("DEBUG_CHECK", "ApplicationInfo: App not found: " + packageName);
            }
            // Last check: an app that can be launched counts as installed even if both lookups
            // threw.
            if (pm.getLaunchIntentForPackage(packageName) != null) return true;
            return false;
        }
    }

    /**
     * Puts a black-on-white style block just before the first "</head>". For "<html><head></head>"
     * the tag is at index 12, so the style lands between the two head tags. Text with no
     * "</head>", or with it at index 0, comes back unchanged. htmlData must not be null.
     */
    private String injectCss(String htmlData) {
        int pos = htmlData.indexOf("</head>");
        if (pos > 0) {
            return htmlData.substring(0, pos)
                    + "<style type=\"text/css\">body {color:black;background-color:white;}</style>"
                    + htmlData.substring(pos);
        }
        return htmlData;
    }


    // Reacts first to the result's action, then to its follow-up step.
    private void handleResult(VersionCheckResult ur) {
        Log.d("TEST12",ur.toString());
        if (host != null) host.getContext();
        // With no host or no DialogManager, neither switch runs, so neither a dialog nor a
        // follow-up step happens.
        if (host != null) {
            DialogManager dialogs = host.getDialogs();
            if (dialogs != null) {
                // Action codes: 0 asks the host to close. 1 and 3 show the content as HTML, or
                // close when it is empty. 2 shows the update-failed alert, and -255 the untitled
                // no-update alert. 4, 5 and 6 show the market dialog. Any other value shows
                // nothing here.
                switch (ur.action) {
                    case 0:
                        host.onCloseRequested();
                        break;
                    case 1:
                    case 3:
                        if (!TextUtils.isEmpty(ur.content)) {
                            showHtmlAlert(ur.content);
                        } else {
                            host.onCloseRequested();
                        }
                        break;
                    case 2:
                        // The OK button is wired to okClickListener and the back key to
                        // backKeyListener, so either ends the flow through onInstallDone.
                        dialogs.showAlertWithButtons(
                                R.string.TITLE_UPDATE,
                                R.string.MSG_UPDATE_FAILED,
                                R.string.BUTTON_OK,
                                okClickListener,
                                0,
                                null,
                                android.R.string.cancel,
                                null,
                                backKeyListener,
                                false
                        );
                        break;
                    case -255:
                        dialogs.showAlertWithButtons(
                                0,
                                R.string.MSG_NO_UPDATE,
                                R.string.BUTTON_OK,
                                okClickListener,
                                0,
                                null,
                                android.R.string.cancel,
                                null,
                                backKeyListener,
                                false
                        );
                        break;
                    case 4:
                    case 5:
                    case 6:
                        showMarketDialog(ur);
                        break;
                }
                // This runs after the action switch, so one result can show an action dialog and
                // also start a follow-up. 1 queries the server, 2 shows the same content in a
                // fragment dialog, and other values do nothing.
                switch (ur.postAction) {
                    case 1:
                        // The RestClient call blocks, so it runs on its own thread. NetworkRequest
                        // later posts its result to the main looper for the dialogs.
                        new Thread(new NetworkRequest(this, ur)).start();
                        break;
                    case 2:
                        showHtmlDialog(ur.content);
                        break;
                    default:
                        // Do nothing.
                        break;
                }
            }
        }
    }

    /**
     * ur.content is the URL that the update button opens. A null result or empty content returns
     * before any dialog is built.
     */
    private void showMarketDialog(VersionCheckResult ur) {
        if (host != null) {
            DialogManager dialogs = host.getDialogs();
            if (dialogs != null) {
                if (ur == null) return;
                if (TextUtils.isEmpty(ur.content)) return;

                Logger log = AppLog.logger;
                String marketUrl = ur.content;
                log.log(UpdateChecker.class, "marketUrl = "+marketUrl);
                int updateButtonId = R.string.BUTTON_UPDATE;
                int msgId;
                DialogInterface.OnClickListener cl;
                DialogInterface.OnClickListener nl;
                DialogInterface.OnKeyListener kl;
                // Action 5 closes the app on cancel or back; 4 and 6 use the shared listeners.
                switch (ur.action) {
                    case 5:
                        // For action 5, cancel and back both close the app rather than ending the
                        // install flow.
                        nl = dialogs.wrapClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                host.onCloseRequested();
                            }
                        });
                        // Opens the content URL with ACTION_VIEW and then reports onInstallDone.
                        // ur is the method parameter captured by the listener.
                        cl = dialogs.wrapClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Context ctx = null;
                                UpdateHost h = host;
                                if (h != null) ctx = h.getContext();
                                if (host == null) return;
                                if (ctx == null) return;
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ur.content)));
                                host.onInstallDone();
                            }
                        });
                        kl = dialogs.wrapKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                                if (i == KeyEvent.KEYCODE_BACK) {
                                    host.onCloseRequested();
                                }
                                return false;
                            }
                        });
                        msgId = R.string.MSG_MARKET_OPTIONAL;
                        break;
                    // Actions 4 and 6 differ only in message: 4 uses the required text and 6 the
                    // normal one. Cancel and back reuse the shared listeners, so they report
                    // onInstallDone too.
                    case 4:
                    case 6:
                        nl = okClickListener;
                        cl = dialogs.wrapClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Context ctx = null;
                                UpdateHost h = host;
                                if (h != null) ctx = h.getContext();
                                if (host == null) return;
                                if (ctx == null) return;
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ur.content)));
                                host.onInstallDone();
                            }
                        });
                        kl = backKeyListener;
                        if (ur.action == 4) {
                            msgId = R.string.MSG_MARKET_REQUIRED;
                        } else {
                            msgId = R.string.MSG_MARKET_NORMAL;
                        }
                        break;
                    // Only 4, 5 and 6 are routed here from handleResult. Any other action leaves
                    // msgId at 0, and the guard below then shows nothing.
                    default:
                        msgId = 0;
                        cl = null;
                        nl = null;
                        kl = null;
                        break;
                }
                if (cl != null && msgId != 0) {
                    log.log(UpdateChecker.class, "showMarketDialog msgId = " + msgId);
                    dialogs.showAlertWithButtons(R.string.TITLE_UPDATE, msgId, updateButtonId, cl, 0, null, android.R.string.cancel, nl, kl, false);
                }
            }
        }
    }

    /**
     * Shows server HTML in a WebView inside a ConfirmDialogFragment. Both the positive and
     * negative buttons store the current time as the OS-migrate timestamp. The dialog is built but
     * only shown when the host context is a FragmentActivity.
     */
    final void showHtmlDialog(String htmlData) {
        Context ctx = null;
        if (host != null) ctx = host.getContext();
        if (host != null && ctx != null) {
            if (host.getDialogs() != null) {
                final String cssData = injectCss(htmlData);
                AppLog.logger.log(UpdateChecker.class, "cssData = " + cssData);
                // Inflating R.layout.WEBVIEW_LAYOUT must return a WebView root, or this cast
                // throws.
                WebView webView = (WebView) View.inflate(ctx, R.layout.WEBVIEW_LAYOUT, null);
                webView.setWebViewClient(new OgcmnWebViewClient());
                final WebSettings webSettings = webView.getSettings();
                AppUtils.configureWebSettings(ctx, webSettings);
                // Relative links in the injected HTML resolve against the base "/". The null
                // history URL leaves no page to go back to.
                webView.loadDataWithBaseURL(
                        "/",
                        cssData,
                        "text/html",
                        "UTF-8",
                        null
                );
                ConfirmDialogFragment cdf =
                        ConfirmDialogFragment.newInstanceTwoButtons(null, null, android.R.string.ok, 0, true);
                cdf.setCustomView(webView);
                // ctx is assigned twice above, so it is not effectively final; this copy lets the
                // anonymous listener capture it.
                final Context finalCtx = ctx;
                cdf.setListener(new DialogActionListener() {
                    @Override
                    public void onPositive() {
                        VersionCheckDatabase.getInstance(finalCtx).saveOsMigrateTs(System.currentTimeMillis());
                    }

                    @Override
                    public void onNeutral() {
                    }

                    @Override
                    public void onNegative() {
                        // This reads the host's context at click time, unlike onPositive, which
                        // uses the captured context.
                        VersionCheckDatabase.getInstance(host.getContext()).saveOsMigrateTs(System.currentTimeMillis());
                    }
                });

                if (ctx instanceof FragmentActivity) {
                    FragmentActivity h = (FragmentActivity) ctx;
                    cdf.show(h.getSupportFragmentManager(), "alert_dialog");
                }
            }
        }
    }

    /**
     * Used when the server reply is not a success and the package is installed. The listener's URL
     * is docIdPrefix followed by the stored device id. A prefix "P" and id "42" give "P42", and a
     * missing id is added as the text "null".
     */
    final void showMessageDialog(String htmlData, String linkData, String docIdPrefix) {
        Context ctx = null;
        if (host != null) ctx = host.getContext();
        if (host != null && ctx != null) {
            String devId = AppPrefs.getStringOrNull(AppPrefs.getConfigPrefs(ctx), "fcm_devId");
            if (host.getDialogs() != null) {
                ViewGroup dialogView = new LinearLayout(ctx);
                final String cssData = injectCss(htmlData);
                AppLog.logger.log(UpdateChecker.class, "cssData = " + cssData);
                WebView webView = (WebView) View.inflate(ctx, R.layout.WEBVIEW_LAYOUT, null);
                webView.setWebViewClient(new OgcmnWebViewClient());
                final WebSettings webSettings = webView.getSettings();
                AppUtils.configureWebSettings(ctx, webSettings);
                webView.loadDataWithBaseURL(
                        "/",
                        cssData,
                        "text/html",
                        "UTF-8",
                        null
                );
                dialogView.addView(webView);
                // Spacer below the web view
                View v = new View(ctx);
                // The height of 20 is in pixels, since LayoutParams takes raw pixel sizes.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        20
                );
                v.setLayoutParams(lp);
                dialogView.addView(v);
                ConfirmDialogFragment cdf =
                        ConfirmDialogFragment.newInstance(null, null, R.string.TITLE_LINK, R.string.MSG_OPEN_LINK,  R.string.BUTTON_DISMISS, true);
                cdf.setCustomView(dialogView);
                // Argument order matches LinkDialogListener(checker, url, context, dialog, html,
                // prefix). Here the html field gets linkData, which the delayed QR dialog later
                // shows.
                cdf.setListener(new LinkDialogListener(this, docIdPrefix + devId, ctx, cdf, linkData, docIdPrefix));
                if (ctx instanceof FragmentActivity) {
                    FragmentActivity h = (FragmentActivity) ctx;
                    cdf.show(h.getSupportFragmentManager(), "alert_dialog");
                }
            }
        }
    }

    /**
     * Used when the package is not installed. qrData becomes the URL the store button opens, and
     * marketUrl becomes the HTML of the later QR dialog. docIdPrefix becomes the prefix of the
     * text encoded in that QR code.
     */
    final void showLinkDialog(String htmlData, String qrData, String marketUrl, String docIdPrefix) {
        Context ctx = null;
        if (host != null) ctx = host.getContext();
        if (host != null && ctx != null) {
            AppPrefs.getStringOrNull(AppPrefs.getConfigPrefs(ctx), "fcm_devId");
            if (host.getDialogs() != null) {
                ViewGroup dialogView = new LinearLayout(ctx);
                final String cssData = injectCss(htmlData);
                AppLog.logger.log(UpdateChecker.class, "cssData = " + cssData);
                WebView webView = (WebView) View.inflate(ctx, R.layout.WEBVIEW_LAYOUT, null);
                webView.setWebViewClient(new OgcmnWebViewClient());
                final WebSettings webSettings = webView.getSettings();
                AppUtils.configureWebSettings(ctx, webSettings);
                webView.loadDataWithBaseURL(
                        "/",
                        cssData,
                        "text/html",
                        "UTF-8",
                        null
                );
                dialogView.addView(webView);
                // Spacer below the web view
                View v = new View(ctx);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        20
                );
                v.setLayoutParams(lp);
                dialogView.addView(v);
                ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance(null, null, R.string.TITLE_LINK, R.string.MSG_OPEN_STORE, R.string.BUTTON_DISMISS, true);
                cdf.setCustomView(dialogView);
                // Argument order matches PlayStoreDialogListener(checker, url, context, dialog,
                // html, prefix).
                cdf.setListener(new PlayStoreDialogListener(this, qrData, ctx, cdf, marketUrl, docIdPrefix));
                if (ctx instanceof FragmentActivity) {
                    FragmentActivity h = (FragmentActivity) ctx;
                    cdf.show(h.getSupportFragmentManager(), "alert_dialog");
                }
            }
        }
    }

    /**
     * Unlike the fragment dialogs, this alert goes through the host's DialogManager. Both OK and
     * back ask the host to close the app.
     */
    private void showHtmlAlert(String htmlData) {
        Context ctx = null;
        if (host != null) ctx = host.getContext();
        if (host != null && ctx != null) {
            DialogManager dialogs = host.getDialogs();
            if (dialogs != null) {
                final String cssData = injectCss(htmlData);
                AppLog.logger.log(UpdateChecker.class, "cssData = " + cssData);
                WebView webView = (WebView) View.inflate(ctx, R.layout.WEBVIEW_LAYOUT, null);
                webView.setWebViewClient(new OgcmnWebViewClient());
                final WebSettings webSettings = webView.getSettings();
                AppUtils.configureWebSettings(ctx, webSettings);
                webView.loadDataWithBaseURL(
                        "/",
                        cssData,
                        "text/html",
                        "UTF-8",
                        null
                );
                dialogs.showAlertWithView(
                        null, webView, android.R.string.ok,
                        dialogs.wrapClickListener(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Log.d("test",""+host.toString());
                                host.onCloseRequested();
                            }
                        })
                        , 0, null, 0, null, dialogs.wrapKeyListener(
                                new DialogInterface.OnKeyListener() {
                                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {

                                        if (i == KeyEvent.KEYCODE_BACK) {
                                            host.onCloseRequested();
                                        }
                                        return false;
                                    }
                                })
                        , false);
            }
        }
    }

    /**
     * Stacks vertically the HTML WebView, a QR code and a 20-pixel spacer, with 32-pixel padding.
     * The QR text is marketUrl followed by the device id, so "X" and "42" encode "X42". Both
     * dismissing buttons store the OS-migrate timestamp.
     */
    final void showQrCodeDialog(String htmlData, String marketUrl) {
        Context ctx = null;
        if (host != null) ctx = host.getContext();
        if (host != null && ctx != null) {
            String devId = AppPrefs.getStringOrNull(AppPrefs.getConfigPrefs(ctx), "fcm_devId");
            final String qrData = marketUrl + devId;
            if (host.getDialogs() != null) {
                LinearLayout ll = new LinearLayout(ctx);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setPadding(32, 32, 32, 32);
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                final String cssData = injectCss(htmlData);
                AppLog.logger.log(UpdateChecker.class, "cssData = " + cssData);
                WebView webView = (WebView) View.inflate(ctx, R.layout.WEBVIEW_LAYOUT, null);
                webView.setWebViewClient(new OgcmnWebViewClient());
                AppUtils.configureWebSettings(ctx, webView.getSettings());
                webView.loadDataWithBaseURL(
                        "/",
                        cssData,
                        "text/html",
                        "UTF-8",
                        null
                );
                ll.addView(webView);
                ImageView iv = new ImageView(ctx);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                iv.setLayoutParams(layout);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

                Bitmap qrBitmap;
                try {
                    // A WriterException from encoding is rethrown unchecked, so it reaches the
                    // main-thread code that called this method.
                    qrBitmap = createQrBitmap(qrData);
                } catch (WriterException e) {
                    throw new RuntimeException(e);
                }
                if (qrBitmap != null) {
                    iv.setImageBitmap(qrBitmap);
                }

                ll.addView(iv);
                // Spacer below the QR code
                View v = new View(ctx);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        20
                );
                v.setLayoutParams(lp);
                ll.addView(v);
                ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstanceOneButton(null, null, R.string.MSG_QR_CODE,  true);
                cdf.setCustomView(ll);
                cdf.setListener(new DialogActionListener() {
                    @Override
                    public void onPositive() {
                        VersionCheckDatabase.getInstance(host.getContext()).saveOsMigrateTs(System.currentTimeMillis());
                    }

                    @Override
                    public void onNeutral() {
                    }

                    @Override
                    public void onNegative() {
                        VersionCheckDatabase.getInstance(host.getContext()).saveOsMigrateTs(System.currentTimeMillis());
                    }
                });

                if (ctx instanceof FragmentActivity) {
                    FragmentActivity h = (FragmentActivity) ctx;
                    cdf.show(h.getSupportFragmentManager(), "alert_dialog");
                }
            }
        }
    }

    private void releaseResources() {
    }

    /**
     * cancel(true) may interrupt the running doInBackground, and AsyncTask then skips
     * onPostExecute for that task. Clearing the field marks that no check is pending.
     */
    private void cancelCheck() {
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
    }

    /**
     * Asks ZXing for a 400 by 400 QR matrix and reads back its real size, then copies it row by
     * row into an ARGB_8888 bitmap. Pixel (x, y) goes to index y * width + x, so in a 400-wide
     * matrix (3, 2) is at 803. Set modules become black and the rest white.
     */
    Bitmap createQrBitmap(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * True only when the text parses as a JSON object whose "success" value reads as "true".
     * optString turns a JSON true into "true", so both a boolean and the string form pass. A
     * missing key falls back to "false", and any exception, such as malformed JSON, gives false.
     */
    public boolean isSuccess(String msg) {
        try {
            JSONObject object = new JSONObject(msg);
            String success = object.optString("success", "false");
            if (success.equals("true")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The task is cancelled before host is cleared, so a result still pending is dropped. Listener
     * objects already given to open dialogs stay attached but find host null. The callbacks that
     * test host then do nothing.
     */
    public void destroy() {
        cancelCheck();
        releaseResources();
        host = null;
        okClickListener = null;
        backKeyListener = null;
    }

    /**
     * fromTime goes to both check-due tests and toTime to the purge step. AsyncTask.execute must
     * be called on the main thread.
     */
    public void startCheck(long fromTime, long toTime) {
        cancelCheck();
        (checkTask = new CheckTask(fromTime, toTime)).execute(new Void[0]);
    }

    /**
     * Inner class. run() copies the outer host field into a local and does nothing if destroy()
     * has already cleared it.
     */
    class NetworkRequest implements Runnable {
        VersionCheckResult request;
        UpdateChecker checker;

        NetworkRequest(UpdateChecker checker, VersionCheckResult request) {
            this.checker = checker;
            this.request = request;
        }

        /**
         * The request URL is urlPrefix followed by the device id. The device id and private key
         * read from config prefs are also passed to RestClient. On a ServerException the map stays
         * null, and the posted runnable then shows nothing.
         */
        @Override
        public void run() {
            UpdateHost h = host;
            if (h == null) return;
            SharedPreferences prefs = AppPrefs.getConfigPrefs(h.getContext());
            final String devId = AppPrefs.getStringOrNull(prefs, "fcm_devId");
            PrivateKey key = (PrivateKey) AppPrefs.getKey(prefs, "private-key");
            HashMap resultMap = null;
            Log.e("NETWORK_RESULT", request.urlPrefix + devId);
            try {
                resultMap = RestClient.getServer(h.getContext(), request.urlPrefix + devId, devId, key);
            } catch (ServerException e) {
                e.printStackTrace();
            }

            // The result goes back to the main looper because the dialogs it may open must be
            // built on the main thread.
            new Handler(Looper.getMainLooper())
                    .post(new NetworkResultRunnable(this, resultMap));

        }

        /**
         * Runs on the main thread and picks the follow-up dialog from the server reply and whether
         * the package is installed.
         */
        class NetworkResultRunnable implements Runnable {
           HashMap result;
           NetworkRequest owner;

            NetworkResultRunnable(NetworkRequest owner, HashMap resultMap){
                this.owner = owner;
                this.result = resultMap;
            }
            @Override
            public void run() {
                if (result != null) {
                    Log.e("NETWORK_RESULT", result + "");
                    // The "results" entry must be a String, since this cast would throw on any
                    // other type. A missing entry gives null, and isSuccess then returns false.
                    String resultStr = (String) result.get("results");
                    // Success shows the request's HTML body. Otherwise a missing package leads to
                    // the store-link dialog, and an installed one to the message dialog.
                    if (owner.checker.isSuccess(resultStr)) {
                        owner.checker.showHtmlDialog(owner.request.htmlBody);
                    } else {
                        Log.d("TEST????123", owner.request.packageName);
                        if (!owner.checker.isAppInstalled(owner.request.packageName)) {
                            owner.checker.showLinkDialog(owner.request.linkHtml, owner.request.qrHtml, owner.request.qrText, owner.request.fcmSuffix);
                        } else {
                            owner.checker.showMessageDialog(owner.request.messageHtml, owner.request.qrText, owner.request.fcmSuffix);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener for the store-link dialog. url is the address the store button opens, html is the
     * HTML for the QR dialog, and prefix starts the QR text.
     */
    class PlayStoreDialogListener implements DialogActionListener {

        final String url;
        final Context context;
        final UpdateChecker checker;
        final ConfirmDialogFragment dialog;
        final String html;
        final String prefix;

        PlayStoreDialogListener(   UpdateChecker checker,String url, Context context, ConfirmDialogFragment cdf, String htmlData, String prefix) {
            this.checker = checker;
            this.url = url;
            this.context = context;
            dialog = cdf;
            html = htmlData;
            this.prefix = prefix;
        }

            @Override
            public void onPositive() {
                VersionCheckDatabase.getInstance(checker.host.getContext()).saveOsMigrateTs(System.currentTimeMillis());
            }

            @Override
            public void onNeutral() {
                // isAdded avoids dismissing a fragment that is not attached.
                // dismissAllowingStateLoss still works after the activity has saved its state.
                if(dialog!=null&&dialog.isAdded()){
                    dialog.dismissAllowingStateLoss();
                }
                // The QR dialog is posted to appear 500 ms later on the main thread, after this
                // dialog is dismissed.
                new Handler(Looper.getMainLooper())
                        .postDelayed(
                                new ShowQrCodeRunnable(this),500);
            }

            @Override
            public void onNegative() {
                VersionCheckDatabase.getInstance(checker.host.getContext()).saveOsMigrateTs(System.currentTimeMillis());

                // Setting the package limits the view intent to the app with package
                // com.android.vending.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                viewIntent.setPackage("com.android.vending");
                context.startActivity(viewIntent);
            }

            /**
             * Passes the listener's html as the QR dialog's page and its prefix as the start of
             * the encoded text.
             */
            class ShowQrCodeRunnable implements Runnable {
                PlayStoreDialogListener listener;

                ShowQrCodeRunnable(PlayStoreDialogListener enclosing) {
                    listener = enclosing;
                }
                @Override
                public void run() {
                    listener.checker.showQrCodeDialog(listener.html, listener.prefix);
                }
            }

    }

    /**
     * Listener for the message dialog. Its url is the prefix already joined with the device id,
     * and the QR button encodes that same prefix-plus-id text.
     */
    class LinkDialogListener implements DialogActionListener {


        final String url;
        final Context context;
        final UpdateChecker checker;
        final ConfirmDialogFragment dialog;
        final String html;
        final String prefix;

        LinkDialogListener( UpdateChecker checker, String url, Context context, ConfirmDialogFragment cdf, String htmlData, String prefix) {
            this.checker = checker;
            this.url = url;
            this.context = context;
            dialog = cdf;
            html = htmlData;
            this.prefix = prefix;
        }

            @Override
            public void onPositive() {
                VersionCheckDatabase.getInstance(checker.host.getContext()).saveOsMigrateTs(System.currentTimeMillis());
            }

            @Override
            public void onNeutral() {
                if(dialog!=null&&dialog.isAdded()){
                    dialog.dismissAllowingStateLoss();
                }
                new Handler(Looper.getMainLooper())
                        .postDelayed(
                                new ShowQrCodeRunnable(this),500);
            }

            @Override
            public void onNegative() {
                VersionCheckDatabase.getInstance(checker.host.getContext()).saveOsMigrateTs(System.currentTimeMillis());
                // url holds the full link built from prefix and device id.
                Log.e("TEST?????", url);
                // No package is set, so any app that handles the URL can open it.
                Intent marketIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url));
                context.startActivity(marketIntent);
            }

            /**
             * Same hand-off as the store listener: html becomes the QR dialog's page, and prefix
             * starts the encoded text.
             */
            class ShowQrCodeRunnable implements Runnable {
                LinkDialogListener listener;

                ShowQrCodeRunnable(LinkDialogListener enclosing) {
                        listener = enclosing;
                    }
                @Override
                public void run() {
                        listener.checker.showQrCodeDialog(listener.html, listener.prefix);
                }
            }

    }

    /**
     * Raw AsyncTask. doInBackground returns a VersionCheckResult or null, and onPostExecute runs on the main
     * thread.
     */
    class CheckTask extends AsyncTask {

        /**
         * Passed to VersionChecker.isCheckDue and isCheckRequired.
         */
        private long fromTime;
        /**
         * Passed to VersionChecker.purgeOldEntries before a full fetch.
         */
        private long toTime;

        public CheckTask(long fromTime, long toTime) {
            super();
            this.fromTime=fromTime;
            this.toTime=toTime;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Context ctx = null;
            UpdateHost h = host;
            if (h != null) ctx = h.getContext();
            Log.d("TEST12","doInBackground check = ");
            if (h == null) return null;
            if (ctx == null) return null;
            boolean check = VersionChecker.isCheckDue(fromTime);
            Log.d("TEST12","doInBackground check = "+check);
            boolean isCheckRequired = VersionChecker.isCheckRequired(fromTime);
            Log.d("TEST12", "isCheckRequired2: " + isCheckRequired);
            Logger log = AppLog.logger;
            log.log(CheckTask.class, "doInBackground check = "+check);
            if (check) {
                boolean purged = VersionChecker.purgeOldEntries(toTime);
                Log.d("TEST","doInBackground purged = "+purged);
                log.log(CheckTask.class, "doInBackground purged = "+purged);
                VersionCheckResult updateResult = VersionChecker.fetch(AppPrefs.getStringOrNull(AppPrefs.getConfigPrefs(ctx), "lang"), false);
                SurveyManager.checkAndRefresh(ctx);
                return updateResult;
            }if(isCheckRequired){
                return VersionChecker.fetchIfModified(AppPrefs.getStringOrNull(AppPrefs.getConfigPrefs(ctx), "lang"), false);
            } else {

                // This runs on the worker thread. The null return that follows still makes
                // onPostExecute ask the host to close.
                h.onUpdateNotRequired();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object updateResult) {
            // Runs on the main thread. host may have been cleared by destroy() while the task ran,
            // so it is checked first. A null result from any branch of doInBackground leads to
            // onCloseRequested.
            VersionCheckResult ur = (VersionCheckResult)updateResult;
            if (host == null) return;
            if (ur != null) {
                Logger log = AppLog.logger;
                log.log(UpdateChecker.class, "onPostExecute"+ur.toString());
                handleResult(ur);
            } else {
                host.onCloseRequested();
            }
        }
    }
}
