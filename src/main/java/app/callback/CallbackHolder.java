/*
 * Provides one shared sync listener that turns a retry request into the categories alarm, set for
 * the given expiration time, and cancels that alarm once syncing completes.
 */
package app.callback;

import android.content.Context;

import api.AlarmScheduler;
import api.ServerSync;

public abstract class CallbackHolder {
  public static final ServerSync.SyncListener callbacks =
      new ServerSync.SyncListener() {

        @Override
        public void scheduleRetry(final Context context, String serverHash, long expirationTime) {
          context.getApplicationContext();
          // The server hash is ignored, so every scheduled alarm is the categories alarm.
          AlarmScheduler.setCategoriesAlarm(context, expirationTime);
        }

        @Override
        public void onSynced(final Context context) {
          AlarmScheduler.cancelCategoriesAlarm(context);
        }
      };
}
