/*
 * Single-method listener that receives one boolean result.
 */
package com.google.android.gms.internal.ads;

public interface LoadResultListener {
    void onLoadResult(boolean success);
}
