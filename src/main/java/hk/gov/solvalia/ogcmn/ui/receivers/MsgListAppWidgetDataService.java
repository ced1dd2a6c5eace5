/*
 * Feeds a home-screen list widget: the service hands out a factory that queries MessageDatabase
 * for messages between the start and end of the current day and turns each into a row view. The
 * factory reloads in onCreate and onDataSetChanged and serves rows by position from the cached
 * list. Each row gets a fill-in intent carrying the message id, which the host merges into the
 * item template set by MsgListAppWidgetProvider. onDestroy drops the list and the context, so
 * later calls see zero rows.
 */
package hk.gov.solvalia.ogcmn.ui.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.db.MessageDatabase;

import app.session.Message;

import logging.AppLog;

import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;

import api.ApiDateUtils;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class MsgListAppWidgetDataService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        AppLog.logger.debug(MsgListAppWidgetDataService.class, "onGetViewFactory" + intent);
        // Each call builds a fresh factory with the application context; it has no messages until
        // the host calls onCreate.
        return new MsgListViewsFactory(this.getApplicationContext());
    }

    /**
     * Supplies the widget's list rows from today's messages.
     */
    class MsgListViewsFactory implements RemoteViewsFactory {

        /**
         * Raw list of Message objects. It is null before the first load and after onDestroy, and
         * getCount and getViewAt both treat null as empty.
         */
        private ArrayList messages = null;
        private Context context = null;

        public MsgListViewsFactory(Context context) {
            this.context = context;
            AppLog.logger.debug(MsgListViewsFactory.class, "constructor");
        }

        private void loadMessages() {
            MessageDatabase inbox = MessageDatabase.getInstance(context);
            Calendar cal = Calendar.getInstance();
            FilterCriteria criteria = new FilterCriteria();
            // Both bounds come from the same Calendar instant, so they frame the same day; they
            // are formatted as API date strings for the query.
            criteria.startDate = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(cal.getTime(), false));
            criteria.endDate = ApiDateUtils.formatApiDate(ApiDateUtils.getDayBoundary(cal.getTime(), true));
            criteria.msgType = 127;
            messages = inbox.getMessages(criteria);
        }

        public int getCount() {
            return (messages == null) ? 0 : messages.size();
        }

        public long getItemId(int position) {
            // The row id is the row's position in the current list.
            return position;
        }

        public RemoteViews getLoadingView() {
            AppLog.logger.debug(MsgListViewsFactory.class, "getLoadingView");
            // A null result lets the host use its default loading view.
            return null;
        }

        public RemoteViews getViewAt(int position) {
            Message msg = null;
            // Flagged messages and out-of-range positions use widgetItem, and unflagged messages
            // use widgetItemUnflagged; getViewTypeCount returns 2 to match these two layouts.
            int layoutId = R.layout.widgetItem;
            if (messages != null && position >= 0 && position < messages.size()) {
                msg = (Message) messages.get(position);
                if (!msg.isFlagged()) {
                    layoutId = R.layout.widgetItemUnflagged;
                }
            }
            AppLog.logger.debug(MsgListViewsFactory.class, "getViewAt" + position + " | " + msg);
            RemoteViews rview = new RemoteViews(context.getPackageName(), layoutId);
            // An out-of-range position yields the bare layout with no text and no click intent.
            if (msg != null) {
                // set value of UI component
                rview.setTextViewText(R.id.itemDate, AppUtils.formatDate(context, msg.timestamp));
                rview.setTextViewText(R.id.itemSubject, msg.subject);

                // set intent to start message details view
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                // The id travels as a one-element list with position 0 inside a nested bundle
                // stored under the state_bundle key; the widget flag marks that the launch came
                // from the widget.
                ArrayList<String> id = new ArrayList<String>();
                id.add(msg.id);

                extras.putStringArrayList("id", id);
                extras.putInt("STATE_MSG_POSITION", 0);
                extras.putBoolean("hk.gov.solvalia.ogcmn.extra.state_widget", true);

                intent.putExtra("hk.gov.solvalia.ogcmn.extra.state_bundle", extras);
                // The host merges these extras into the provider's pending-intent template, which
                // is why that template is created mutable.
                rview.setOnClickFillInIntent(R.id.itemRoot, intent);
            }
            return rview;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public boolean hasStableIds() {
            return true;
        }

        public void onCreate() {
            loadMessages();
            AppLog.logger.debug(MsgListViewsFactory.class, "onCreate msgs = " + messages);
        }

        public void onDataSetChanged() {
            loadMessages();
            AppLog.logger.debug(MsgListViewsFactory.class, "onDataSetChanged msgs = " + messages);
        }

        public void onDestroy() {
            AppLog.logger.debug(MsgListViewsFactory.class, "onDestroy");
            context = null;
            if (messages != null) {
                messages.clear();
                messages = null;
            }
        }

    }

}
