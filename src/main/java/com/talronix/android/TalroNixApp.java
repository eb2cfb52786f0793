/*
 * Application subclass that adds no behavior over android.app.Application.
 */
package com.talronix.android;

import android.app.Application;

public class TalroNixApp extends Application {
}
