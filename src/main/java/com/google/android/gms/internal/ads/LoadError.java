/*
 * Immutable value holding an integer code and a message, both set once.
 */
package com.google.android.gms.internal.ads;

public final class LoadError {
    public final int code;
    public final String message;

    public LoadError(int code_, String message_) {
        this.code = code_;
        this.message = message_;
    }
}
