/*
 * Two-method callback: onLoaded with no arguments, or onLoadFailed carrying a LoadError.
 */
package com.google.android.gms.internal.ads;

public interface LoadCallback {
    void onLoaded();

    void onLoadFailed(LoadError error);
}
