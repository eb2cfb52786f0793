package com.google.android.gms.internal.ads;

/**
 * Base of the library's list classes; keeps whether the list may be changed.
 */
abstract class BaseList {
    /**
     * Set once at construction; final, so it never changes afterwards.
     */
    final boolean modifiable;

    BaseList(boolean modifiable_) {
        this.modifiable = modifiable_;
    }
}
