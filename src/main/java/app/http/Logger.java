/*
 * Filters and formats log lines for the HTTP helpers on top of android.util.Log. A message is
 * written only when the tag is non-empty and the priority is at least the configured level, in
 * Android's order VERBOSE < DEBUG < INFO < WARN < ERROR. A null class or empty message is dropped
 * silently.
 */
package app.http;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;

public final class Logger {
    private String tag;
    private int level;
    public Logger(final int level, final String tag) {
        this.level = level;
        this.tag = tag;
    }

    public void debug(Class clazz, final String msg) {
        // Gated at DEBUG and tagged with the simple class name, whereas log uses the full name.
        if (!TextUtils.isEmpty(tag) && level <= Log.DEBUG) {
            if (clazz != null && !TextUtils.isEmpty(msg)) {
                Log.d(tag, clazz.getSimpleName() + ": " + msg);
            }
        }
    }

    public void log(Class clazz, final String msg) {
        log(Log.INFO, clazz, msg, null);
    }

    public void log(final int priority, final Class clazz, final String msg, final Throwable t) {
        if (!TextUtils.isEmpty(tag) && level <= priority) {
            if (clazz != null && !TextUtils.isEmpty(msg)) {
                if (priority == Log.ERROR) {
                    Log.e(tag, clazz.getName() + ": " + msg, t);
                } else if (priority == Log.WARN) {
                    if (t == null)
                        Log.w(tag, clazz.getName() + ": " + msg);
                    else {
                        // A logger whose level is DEBUG attaches the full stack trace. Any other
                        // level appends only the exception message, as in "msg | timeout".
                        if (level == Log.DEBUG) {
                            Log.w(tag, clazz.getName() + ": " + t.getClass().getName() + " - " + msg, t);
                        } else {
                            Log.w(tag, clazz.getName() + ": " + msg + " | " + t.getMessage());
                        }
                    }
                } else if (priority == Log.INFO) {
                    if (t == null)
                        Log.i(tag, clazz.getName() + ": " + msg);
                    else {
                        if (level == Log.DEBUG) {
                            Log.i(tag, clazz.getName() + ": " + t.getClass().getName() + " - " + msg, t);
                        } else {
                            Log.i(tag, clazz.getName() + ": " + msg + " | " + t.getMessage());
                        }
                    }
                } else {
                    // Priorities other than ERROR, WARN and INFO, such as DEBUG or VERBOSE, all go
                    // to Log.d without the throwable.
                    Log.d(tag, clazz.getSimpleName() + ": " + msg);
                }
            }
        }
    }

    public void logStatusCode(int priority, Class clazz, int statusCode, final Throwable t) {
        if (!TextUtils.isEmpty(tag) && level <= priority) {
            // 200 is never logged. At WARN, 404 becomes "404 - SC_NOT_FOUND", while an unlisted
            // 500 becomes just "500".
            if (clazz != null && statusCode != HttpURLConnection.HTTP_OK) {
                switch (statusCode) {
                    case HttpURLConnection.HTTP_NOT_FOUND -> log(priority, clazz, statusCode + " - SC_NOT_FOUND", t);
                    case HttpURLConnection.HTTP_FORBIDDEN -> log(priority, clazz, statusCode + " - SC_FORBIDDEN", t);
                    case HttpURLConnection.HTTP_BAD_REQUEST -> log(priority, clazz, statusCode + " - SC_BAD_REQUEST", t);
                    case HttpURLConnection.HTTP_UNAUTHORIZED -> log(priority, clazz, statusCode + " - SC_UNAUTHORIZED", t);
                    case HttpURLConnection.HTTP_NOT_MODIFIED -> log(priority, clazz, statusCode + " - SC_NOT_MODIFIED", t);
                    case HttpURLConnection.HTTP_UNAVAILABLE -> log(priority, clazz, statusCode + " - SC_SERVICE_UNAVAILABLE", t);
                    default -> log(priority, clazz, statusCode + "", t);
                }
            }
        }
    }
}
