package core;

import android.content.Context;

import app.http.Logger;

/**
 * What the version check needs from the app: the application context and the logger.
 */
public interface AppContext {
    Context getApplicationContext();

    Logger getLogger();
}
