/*
 * Static logging calls for events, errors and warnings, plus an activity setter; each method body
 * is empty.
 */
package app.buoy;

import android.app.Activity;

public abstract class Logger {
    public static void logEvent(String message){}
    public static void logError(String message){}
    public static void logWarning(String message){}
    public static void setActivity(Activity activity){}
}
