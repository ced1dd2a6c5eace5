/*
 * Static helpers used across the app: converting between Bundles and HashMaps of boolean, byte and
 * string values, formatting API dates for the saved language, applying the saved language and font
 * scale to the resources, starting dial, email and other intents with an alert when nothing
 * handles them, and tearing down view trees. The language is read from the config preferences
 * under "lang", and refreshLocale applies language, font scale and date formats in one pass.
 * releaseView walks a hierarchy depth first, using clearBackgroundCallback and destroyWebView as
 * per-view steps.
 */
package app.rennetia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import api.ApiDateUtils;

import app.dialog.DialogManager;
import logging.AppLog;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;

import hk.gov.solvalia.ogcmn.ui.activities.ResetAccountActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public abstract class AppUtils {

    /**
     * Order matters: a locale's index here also picks the matching R.array.date_formats entry in
     * formatDate. getLocaleIndex falls back to index 0, English, when the saved language matches
     * none.
     */
    public static final Locale[] SUPPORTED_LOCALES = new Locale[] { Locale.ENGLISH, Locale.TRADITIONAL_CHINESE,
            Locale.SIMPLIFIED_CHINESE };

    /**
     * Returns null for a null bundle. Bundle.getBoolean yields false for a value that is not a
     * boolean, so such entries show up as false rather than being skipped.
     */
    public static HashMap convertBundleToBooleanMap(Bundle bundle) {
        AppLog.logger.debug(AppUtils.class, "convertBundleToBooleanMap : bundle = " + bundle);
        HashMap map = null;
        if (bundle != null) {
            map = new HashMap();
            for (String k : bundle.keySet()) {
                map.put(k, Boolean.valueOf(bundle.getBoolean(k)));
            }
        }
        AppLog.logger.debug(AppUtils.class, "convertBundleToBooleanMap : map = " + map);
        return map;
    }

    /**
     * Same shape as convertBundleToBooleanMap: entries that are not bytes read as 0 from
     * Bundle.getByte, and a null bundle gives null.
     */
    public static HashMap convertBundleToByteMap(Bundle bundle) {
        HashMap map = null;
        if (bundle != null) {
            map = new HashMap();
            for (String k : bundle.keySet()) {
                map.put(k, Byte.valueOf(bundle.getByte(k)));
            }
        }
        return map;
    }

    /**
     * Keys must be Strings or the cast in the loop fails. Only String, Boolean and Byte values are
     * copied; any other value, including null, is dropped. A null map gives a null bundle.
     */
    public static Bundle convertMapToBundle(HashMap map) {
        Bundle bundle = null;
        if (map != null) {
            bundle = new Bundle();
            for (String k : (Set<String>) map.keySet()) {
                Object value = map.get(k);
                if (value instanceof String) {
                    bundle.putString(k, (String) value);

                } else if (value instanceof Boolean) {
                    bundle.putBoolean(k, ((Boolean) value).booleanValue());

                } else if (value instanceof Byte) {
                    bundle.putByte(k, ((Byte) value).byteValue());
                }
            }
        }
        AppLog.logger.debug(AppUtils.class, "convertMapToBundle : " + bundle);
        return bundle;
    }

	/**
	 * Returns null for a null or empty date. A string ApiDateUtils cannot parse is replaced by the
	 * current time, which then counts as the same day and is shown as a time only. Other days use
	 * the locale and pattern picked by the saved language; for example a saved "zh_TW" gives index
	 * 1, so Locale.TRADITIONAL_CHINESE and the second date_formats entry. Calls are serialized on
	 * the class lock.
	 */
	public static synchronized String formatDate(Context context, String date) {
		String displayDate = null;
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        String locale = AppPrefs.getStringOrNull(prefs, "lang");
		if(!TextUtils.isEmpty(date)) {

			Date d = ApiDateUtils.parseApiDate(date);
			if(d == null) {
				d = new Date();
			}

			if (ApiDateUtils.isSameDay(d)) {
				// display the time only if the date is same day

				displayDate = ApiDateUtils.formatTime(d);
			} else {
				// display the date format of the selected language
				int supportedLangIndex = getLocaleIndex(locale);
				Locale l = AppUtils.SUPPORTED_LOCALES[supportedLangIndex];
				String dateFormat = context.getResources().getStringArray(R.array.date_formats)[supportedLangIndex];
				displayDate = ApiDateUtils.formatDate(dateFormat, d, l);
			}
		}
		return displayDate;
	}

    /**
     * Starts at 0.75 and grows linearly with the saved font size setting, the step coming from the
     * font_scale_step fraction resource. For example a step of 12.5 and a font size of 2 add 2 *
     * 12.5 / 100 = 0.25, giving 1.0.
     */
    public static float getFontScale(final Context context) {
        final SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        float fontSize = AppPrefs.getFontSize(prefs);
        float scaleStep = context.getResources().getFraction(R.dimen.font_scale_step,1,1);
        float fontScalePlus = fontSize * scaleStep / 100;
        return 0.75F + fontScalePlus;
    }

    /**
     * Compares against Locale.toString(), so the saved value must look like "en", "zh_TW" or
     * "zh_CN"; a null or unmatched value returns 0.
     */
    public static int getLocaleIndex(String locale) {
        int supportedLangIndex = 0;
        for (int i = 0; i < AppUtils.SUPPORTED_LOCALES.length; i++) {
            Locale l = AppUtils.SUPPORTED_LOCALES[i];
            if (l.toString().equals(locale)) {
                supportedLangIndex = i;
                break;
            }
        }
        return supportedLangIndex;
    }

    public static int getColorCompat(Resources res, int id) {
        return res.getColor(id, null);
    }

    public static Drawable getDrawableCompat(Resources res, int id) {
        return res.getDrawable(id, null);
    }

    /**
     * The saved language is set first, then the font scale is written into the resource
     * configuration, and the date formats are reinitialised last, after both.
     */
    public static void refreshLocale(Context context) {
        applySavedLanguage(context);
        applyFontScale(context);
        ApiDateUtils.initDateFormats();
    }

    public static boolean isTablet(Context context) {
        boolean isTablet = false;
        if (context != null) {
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                isTablet = true;
            } else {
                isTablet = false;
            }
        }
        return isTablet;
    }
    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if ResetAccountActivity is already in the task the activities
     * above it are finished instead of a new copy being stacked.
     */
    public static void openResetAccount(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, ResetAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Mutates the Configuration held by the resources and pushes it back with updateConfiguration
     * so the new scale takes effect.
     */
    private static void applyFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = AppUtils.getFontScale(context);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * When no language is saved, the default is written to the preferences and read back before
     * being passed to api.AppUtils.setLocale.
     */
    public static void applySavedLanguage(Context context) {
        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
        String lang = AppPrefs.getStringOrNull(prefs, "lang");
        if (lang == null) {
            AppPrefs.initDefaultLanguage(prefs);
            lang = AppPrefs.getStringOrNull(prefs, "lang");
        }
        api.AppUtils.setLocale(context, lang);
    }

    /**
     * Tries intent, then intentFallback, and shows an alert with the given title, message and an
     * OK button only when neither starts. A null intent does nothing at all, not even the alert; a
     * null fallback goes straight to the alert.
     */
    public static void startActivityWithFallback(Context context, DialogManager dialogManager, Intent intent, Intent intentFallback, int title, int message) {
        if (intent != null) {
            boolean handled = false;
            try {
                context.startActivity(intent);
                handled = true;

            } catch (ActivityNotFoundException e) {
                // nothing to handle to perform the link
                handled = false;
            }
            if (!handled) {
                try {
                    if (intentFallback != null) {
                        context.startActivity(intentFallback);
                        handled = true;
                    }
                } catch (ActivityNotFoundException e) {
                    AppLog.logger.log(Log.ERROR, AppUtils.class, "Unable to launch activity matching intent: " + intentFallback, e);
                    handled = false;
                } finally {
                    // The alert sits in finally so it appears both when the fallback is null and
                    // when it throws ActivityNotFoundException.
                    if (!handled) {
                        dialogManager.showAlertWithButtons(title, message, android.R.string.ok,
                                dialogManager.wrapClickListener(null), 0, null, 0,
                                null, dialogManager.wrapKeyListener(null), true);
                    }
                }
            }
        }
    }

    /**
     * The dial intent is wrapped in a chooser with an empty title; if nothing handles it, the
     * error is logged and errMessage is shown in an untitled alert.
     */
    public static void dialNumber(Context context, DialogManager dialogManager, String dialUrl, int errMessage) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(dialUrl));

        try {
            context.startActivity(Intent.createChooser(dial, ""));

        } catch (ActivityNotFoundException e) {
            AppLog.logger.log(Log.ERROR, AppUtils.class, "no activity found for dial:" + dialUrl, e);
            dialogManager.showAlertWithButtons(0, errMessage, android.R.string.ok,
                    dialogManager.wrapClickListener(null), 0, null, 0, null, dialogManager.wrapKeyListener(null), false);
        }
    }

    public static void sendEmail(Context context, DialogManager dialogManager, String mailtoUrl, String subject, int title, int errMessage) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl));
        email.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        email.addCategory(Intent.CATEGORY_DEFAULT);
        email.addCategory(Intent.CATEGORY_BROWSABLE);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);

        try {
            // The chooser title comes from the title resource; a missing handler leads to the same
            // untitled errMessage alert as dialNumber.
            context.startActivity(Intent.createChooser(email, context.getString(title)));

        } catch (ActivityNotFoundException e) {
            AppLog.logger.log(Log.ERROR, AppUtils.class, "no activity found for email:" + mailtoUrl, e);
            dialogManager.showAlertWithButtons(0, errMessage, android.R.string.ok,
                    dialogManager.wrapClickListener(null), 0, null, 0, null, dialogManager.wrapKeyListener(null), false);
        }
    }

    /**
     * A null view is ignored. A RenneTiaCheckController tag, which MessageViewBuilder puts on "-2"
     * buttons, is released before the tag is cleared; then background, image, children, listeners
     * and widget state are cleared.
     */
    public static void releaseView(View v) {
        if (v != null) {
            Object tag = v.getTag();
            if (tag != null) {
                if (tag instanceof RenneTiaCheckController) {
                    RenneTiaCheckController cb = (RenneTiaCheckController) tag;
                    cb.release();
                }
                v.setTag(null);
            }

            clearBackgroundCallback(v);

            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(null);
            }

            // recycle the children first
            if (v instanceof ViewGroup) {
                // Children are released before removeAllViews, because the loop reads them by
                // index and removing first would leave nothing to walk.
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View child = ((ViewGroup) v).getChildAt(i);
                    releaseView(child);
                }

                // ListView does not allow this
                if (!(v instanceof AdapterView)) {
                    ((ViewGroup) v).removeAllViews();
                }

                // WebView is a ViewGroup, so it is reached only in this branch, after its children
                // are released.
                destroyWebView(v);
            }

            // AdapterView throws if setOnClickListener is called on it, so its item click listener
            // is cleared instead.
            if (v instanceof AdapterView) {
                ((AdapterView<?>) v).setOnItemClickListener(null);
            } else {
                v.setOnClickListener(null);
            }

            if (v instanceof ViewPager) {
                ((ViewPager) v).clearOnPageChangeListeners();
            }

            if (v instanceof SeekBar) {
                ((SeekBar) v).setOnSeekBarChangeListener(null);
            }

            if (v instanceof ListView) {
                ListView listView = (ListView) v;

                listView.setAdapter(null);
                listView.setDivider(null);
                listView.setScrollingCacheEnabled(false);
            }

            if (v instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) v).setRefreshing(false);
            }

        }
    }

    private static void clearBackgroundCallback(View v) {
        if (v.getBackground() != null) {
            android.graphics.drawable.Drawable background = v.getBackground();
            background.setCallback(null);
        }
    }

    /**
     * Acts only on WebView instances. Loading is stopped and cache, form data, history and clients
     * cleared before destroy(); the JavaScript interface removed is the one named after the
     * context's fully qualified class name.
     */
    private static void destroyWebView(View v) {
        if (v instanceof WebView) {
            v.setVisibility(View.GONE);
            WebView webView = (WebView) v;
            webView.stopLoading();
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeJavascriptInterface(v.getContext().getClass().getName());
            webView.destroy();
        }
    }

    /**
     * Text zoom follows the configuration's font scale as a percentage, so a fontScale of 1.25
     * gives setTextZoom(125) and web content tracks the scale set by applyFontScale.
     */
    public static void configureWebSettings(Context context, WebSettings settings) {
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextZoom((int) (context.getResources().getConfiguration().fontScale * 100));
    }
}
