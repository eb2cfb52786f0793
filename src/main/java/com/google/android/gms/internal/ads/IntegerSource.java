/*
 * Single-method interface whose value returns a boxed Integer.
 */
package com.google.android.gms.internal.ads;

public interface IntegerSource {
    Integer value();
}
