package util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObjects {
    private JsonObjects() {
    }

    /**
     * Returns the object under the key, creating it and putting it there when absent.
     */
    public static JSONObject childObject(JSONObject parent, String key) throws JSONException {
        // This is null for an absent key or a non-object value, and either way a new empty object
        // takes its place.
        JSONObject child = parent.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            parent.put(key, child);
        }
        return child;
    }
}
