/*
 * Static Android helpers that switch the app's locale, read the installed version name, check
 * whether a given package is installed, and start an activity from a bare action string. setLocale
 * turns the string into a Locale through StringUtils.parseLocale. It then sets that locale as the
 * JVM default and writes it into every Resources configuration it can reach.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import logging.AppLog;

import java.util.Locale;

public abstract class AppUtils {

    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String localeStr) {
        Locale newLocale = StringUtils.parseLocale(localeStr);

        AppLog.logger.debug(AppUtils.class, "new Locale(localeStr) = " + newLocale.toString());

        // Later Locale.getDefault calls see this value, so StringUtils.getLanguageTag reports the
        // new locale after this method runs.
        Locale.setDefault(newLocale);

        // The application context, an activity's base context and the passed context can each hold
        // their own Resources. Updating all three keeps strings from any of them in the new
        // language.
        applyLocale(context.getApplicationContext(), newLocale);

        if (context instanceof Activity) {
            applyLocale(((Activity) context).getBaseContext(), newLocale);
        }
        applyLocale(context, newLocale);

        // The system Resources are updated as well, so lookups through Resources.getSystem also
        // use the new locale.
        Configuration config = Resources.getSystem().getConfiguration();
        config.locale = newLocale;
        Resources.getSystem().updateConfiguration(config, Resources.getSystem().getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Context context, Locale newLocale) {
        Configuration config = context.getResources().getConfiguration();
        config.locale = newLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the versionName of this app's own package. It returns null, after logging a warning,
     * only if the package manager cannot find that package.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logger.log(Log.WARN, AppUtils.class, "getVersion failed", e);
            return null;
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, which
     * gives false here. Otherwise the result is true whenever an ApplicationInfo comes back.
     */
    public static boolean isGoogleGsfAvailable(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.google.android.gsf",
                    PackageManager.GET_META_DATA);
            AppLog.logger.debug(AppUtils.class, "isGoogleGSFAvailable: appInfo = " + appInfo);
            return appInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The Intent carries only an action. If no activity handles it, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    public static void startActivityWithAction(Context context, String action) {
        context.startActivity(new Intent(action));
    }
}
