/*
 * Static-only helper that logs an error message and its throwable under the tag "Ads".
 */
package util;

import android.util.Log;

public final class AdLogger {
    private static final String TAG = "Ads";

    private AdLogger() {
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
