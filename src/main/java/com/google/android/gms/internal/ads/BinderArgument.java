/*
 * Marker interface extending IInterface, so implementors must supply asBinder.
 */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface BinderArgument extends IInterface {
}
