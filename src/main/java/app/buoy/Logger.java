package app.buoy;

import android.app.Activity;

public abstract class Logger {
    public static void logEvent(String str){}
    public static void logError(String str){}
    public static void logWarning(String str){}
    public static void setActivity(Activity act){}
}
