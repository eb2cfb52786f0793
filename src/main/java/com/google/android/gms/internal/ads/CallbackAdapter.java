/*
 * Adapts stub callbacks onto a ResultCallback. A data event's path, bundle and data are wrapped
 * into a RequestPayload inside a RequestResult and passed to onResult. A plain message is passed
 * on unchanged to onError.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;

final class CallbackAdapter extends CallbackStub {
    final requests.ResultCallback callback;

    CallbackAdapter(CallbackOwner owner, requests.ResultCallback listener) {
       super();
       this.callback = listener;
    }

    @Override // com.google.android.gms.internal.ads.CallbackStub
    public final void onDataEvent(String path, String data, Bundle values) {
        callback.onResult(new requests.RequestResult(new payload.RequestPayload(path, values, data)));
    }

    @Override // com.google.android.gms.internal.ads.CallbackStub
    public final void onMessage(String message) {
       this.callback.onError(message);
    }
}
