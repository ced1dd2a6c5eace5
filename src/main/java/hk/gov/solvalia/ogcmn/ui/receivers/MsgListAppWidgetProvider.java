/*
 * Home-screen widget showing a header with a launch button. When the stored status is R or TUF, it
 * also shows a message list backed by MsgListAppWidgetDataService. onUpdate rebuilds the
 * RemoteViews for each widget id and then reports the list data as changed, which makes each
 * factory reload. refreshWidgets starts that cycle from elsewhere by broadcasting an update that
 * carries every id of this provider.
 */
package hk.gov.solvalia.ogcmn.ui.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.prefs.AppPrefs;

import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.MsgDetailsActivity;
import hk.gov.solvalia.ogcmn.ui.activities.SplashActivity;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.AppUtils;

import logging.AppLog;

public class MsgListAppWidgetProvider extends AppWidgetProvider {
    /**
     * Builds the whole view tree for one widget. It is static synchronized like refreshWidgets, so
     * the two share the class lock and never run at the same time.
     */
    private static synchronized RemoteViews buildWidgetViews(Context context, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.msgListWidget);

        // Removing the container's children first leaves it with exactly one header once the new
        // header is added.
        views.removeAllViews(R.id.widgetHeader);
        RemoteViews headerView = new RemoteViews(context.getPackageName(), R.layout.msgListWidgetHeader);
        views.addView(R.id.widgetHeader, headerView);

        SharedPreferences prefs = AppPrefs.getConfigPrefs(context);

        // set pending intent for UI components
        String status = AppPrefs.getStringOrNull(prefs, "status");
        // Any other status, including a missing one (null), points the launch button at the splash
        // screen and leaves out the list, the empty view and the item template.
        if (!"R".equals(status) && !"TUF".equals(status)) {
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addCategory(Intent.CATEGORY_LAUNCHER);

            // The same request code and the same target make this a single PendingIntent shared by
            // every widget id.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widgetLaunch, pIntent);
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addCategory(Intent.CATEGORY_LAUNCHER);

            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widgetLaunch, pIntent);
            // set language-specific text on UI components
            if (prefs != null) {
                String lang = AppPrefs.getStringOrNull(prefs, "lang");
                if (!TextUtils.isEmpty(lang)) {
                    // One index is used for both string arrays, so languageLabels and
                    // widgetEmptyText must list languages in the order getLocaleIndex uses.
                    int index = AppUtils.getLocaleIndex(lang);
                    String langText = context.getResources().getStringArray(R.array.languageLabels)[index];
                    views.setTextViewText(R.id.widgetLaunch, langText);
                    String label = context.getResources().getStringArray(R.array.widgetEmptyText)[index];
                    views.setTextViewText(R.id.widgetEmpty, label);
                }
            }

            // set up the collection
            Intent svcIntent = new Intent(context, MsgListAppWidgetDataService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // when intents are compared, the extras are ignored, so we need to embed the extras into the data.
            // Force the data to be unique so that the extras are not ignored
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Binding the list to the service makes the host create a MsgListViewsFactory for it;
            // widgetEmpty is shown whenever that factory reports zero rows.
            views.setRemoteAdapter(R.id.widgetList, svcIntent);
            // set up empty message view
            views.setEmptyView(R.id.widgetList, R.id.widgetEmpty);

            // set up the pending intent template for list items
            Intent clickIntent = new Intent(context, MsgDetailsActivity.class);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_MUTABLE lets each row's fill-in intent add its extras to this template;
            // FLAG_UPDATE_CURRENT updates a matching existing PendingIntent instead of making a
            // new one.
            PendingIntent clickPending = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.widgetList, clickPending);
        }
        return views;
    }

    /**
     * refresh all widget instances
     */
    public static synchronized void refreshWidgets(Context context) {

        if (context != null) {
            ComponentName cn = new ComponentName(context, MsgListAppWidgetProvider.class);
            // The explicit component makes only this provider receive the broadcast, and the id
            // array lists the widgets to rebuild.
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);

            Intent intent = new Intent();
            intent.setComponent(cn);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds != null) {
            // The locale is refreshed once before the loop, so every widget is built from the same
            // localized resources.
            AppUtils.refreshLocale(context);
            for (int appWidgetId : appWidgetIds) {
                AppLog.logger.debug(MsgListAppWidgetProvider.class,"onUpdate id=" + appWidgetId);
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, buildWidgetViews(context, appWidgetId));
            }

            // Called after all views are updated, so each widget's factory runs onDataSetChanged
            // and reloads the day's messages.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetList);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
