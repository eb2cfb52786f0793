/*
 * Writes the stored token into a JSON object given as dict, under the key "attok" of its "pii"
 * child object; dict must be a JSONObject. A null or empty token writes nothing, and a
 * JSONException is logged instead of thrown, so apply never fails on JSON errors.
 */
package com.google.android.gms.internal.ads;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttestationTokenPutter implements ObjectConsumer {
    private final String token;
    public AttestationTokenPutter(String token) {
        this.token = token;
    }

    @Override // com.google.android.gms.internal.ads.ObjectConsumer
    public final void apply(Object dict) {
        try {
            JSONObject dictObj = (JSONObject)dict;
            JSONObject piiObj = util.JsonObjects.childObject(dictObj, "pii");
            if (!TextUtils.isEmpty(this.token)) {
                piiObj.put("attok", this.token);
            }
        } catch (JSONException e) {
            util.AdLogger.error("Failed putting attestation token.", e);
        }
    }
}
