/*
 * Marker interface extending IInterface, adding no members beyond asBinder.
 */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface OfflineUtils extends IInterface {
}
