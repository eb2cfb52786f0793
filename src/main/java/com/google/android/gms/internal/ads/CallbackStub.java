package com.google.android.gms.internal.ads;

import android.os.Bundle;

/**
 * Receives a data event (path, data, values) or a message.
 */
abstract class CallbackStub {
    /**
     * Both methods are abstract, so every subclass must handle each kind.
     */
    public abstract void onDataEvent(String path, String data, Bundle values);

    public abstract void onMessage(String message);
}
