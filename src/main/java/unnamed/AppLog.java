package unnamed;

import android.util.Log;

/**
 * Formats a message with its arguments and writes it to the Android log.
 */
public final class AppLog {
	private static final String TAG = "App";

	private AppLog() {
	}

	public static void debug(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void warn(String format, Throwable err, Object... args) {
		Log.w(TAG, String.format(format, args), err);
	}

	public static void error(String format, Throwable err, Object... args) {
		Log.e(TAG, String.format(format, args), err);
	}
}
