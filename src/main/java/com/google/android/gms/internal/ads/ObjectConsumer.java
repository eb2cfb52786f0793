/*
 * Single-method callback that accepts any Object and returns nothing.
 */
package com.google.android.gms.internal.ads;

public interface ObjectConsumer {
    void apply(Object obj);
}
