package app.debug.log;

import android.util.Log;

/**
 * Writes debug messages to Android's log under the given tag.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
