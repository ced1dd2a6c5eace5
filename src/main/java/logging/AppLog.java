package logging;

import android.util.Log;

import app.filecache.FileCache;
import app.http.HttpClient;
import app.http.Logger;

/**
 * The application's shared logger and the settings that every request and file cache uses.
 */
public final class AppLog {
    /** Log tag of the application; also the tag of its version-check records. */
    public static final String tag = "OGCMN";

    public static final Logger logger = new Logger(Log.DEBUG, tag);

    /** Timeouts of every HTTP request. */
    public static final HttpClient.ConnectionSettings requestConfig = new HttpClient.ConnectionSettings();

    /** Files kept in the app's private storage (messages, captcha audio). */
    public static final FileCache fileCache = new FileCache(logger, false);

    public static final Config config = new Config();

    public static final class Config {
        /** Delay before the first server status query while the push token is still missing. */
        public final long tokenQueryDelay = 60 * 1000L;
    }

    private AppLog() {
    }
}
