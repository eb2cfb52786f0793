/*
 * Single-method supplier whose get returns an untyped Object.
 */
package com.google.android.gms.internal.ads;

public interface Provider {
    Object get();
}
