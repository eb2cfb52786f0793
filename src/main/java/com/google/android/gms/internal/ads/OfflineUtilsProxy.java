/*
 * Binder client for the IOfflineUtils descriptor, whose parcels from obtainData start with that
 * token.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public final class OfflineUtilsProxy extends RemoteProxy implements OfflineUtils {
    OfflineUtilsProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.offline.IOfflineUtils");
    }
}
