package app.log;

import android.util.Log;

import java.util.Locale;

/**
 * Wrapper around {@link Log} that prefixes each message with the thread id and the calling
 * class and method
 * </br>
 * <pre>
 * {@code
 * Log.d(TAG, "message"); becomes:
 * DebugLog.debug("message")
 * }
 * </pre>
 */
public abstract class DebugLog {
    public static String TAG = "Volley";
    public static boolean verboseEnabled = Log.isLoggable("Volley", Log.VERBOSE);

	/**
	 * Builds the final log line from the format arguments and the nearest caller taken from the
	 * current stack trace.
	 */
	private static String buildMessage(String msg, Object... args) {
		// A call with no extra arguments passes an empty array, not null, so the message is still
		// run through String.format and a literal '%' must be written as "%%".
		if (args != null) msg = String.format(Locale.US, msg, args);
		
		StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();

		String caller = "<unknown>";
		// Walk up the stack trace to find the first call outside of DebugLog
		for (int i = 2; i < trace.length; i++) {
			Class<?> clazz = trace[i].getClass();
			if (!clazz.equals(DebugLog.class)) {
				String callingClass = trace[i].getClassName();
				callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
				// Both the package and any enclosing class are stripped, so "a.b.Outer$Inner"
				// becomes "Inner".
				callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

				caller = callingClass + "." + trace[i].getMethodName();
				break;
			}
		}
		// Example output: "[12] MainActivity.onCreate: loaded 3 items"; the caller part is
		// "<unknown>" when no frame was picked.
		return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(),
				caller, msg);
	}

    /**
     * Logs a debug message
     *
     * @param msg the message to be logged
     */
	public static void debug(String msg, Object... args) {
		Log.d(TAG, buildMessage(msg, args));
	}

    /**
     * Logs an error message
     *
     * @param msg the message to be logged
     */
	public static void error(String msg, Object... args) {
		Log.e(TAG, buildMessage(msg, args));
	}

    /**
     * Logs a verbose message
     *
     * @param msg the message to be logged
     */
	public static void verbose(String msg, Object... args) {
		// The flag is read once when the class loads, so a later change of the "Volley" log level
		// has no effect unless the field is reassigned.
		if (verboseEnabled) Log.v(TAG, buildMessage(msg, args));
	}
}
