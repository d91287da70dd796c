/*
 * Stand-in for the calling engine's library: its logger, which writes to android.util.Log.
 */
package gimi.tele.mediastream;

public final class Log {
	private static final String TAG = "gimi.tele";

	private Log() {
	}

	public static void e(Object... objects) {
		StringBuilder message = new StringBuilder();
		for (Object o : objects) {
			message.append(o);
		}
		android.util.Log.e(TAG, message.toString());
	}
}
