/*
 * Immutable holder of a path, a Bundle of values and a data string, all set once at construction.
 */
package payload;

import android.os.Bundle;

public final class RequestPayload {
    public final String path;
    public final Bundle values;
    public final String data;

    public RequestPayload(String path_, Bundle values_, String data_) {
        this.path = path_;
        this.values = values_;
        this.data = data_;
    }
}
