/*
 * Runs an HTTP GET as an AsyncTask and hands the response body to a BytesCallback. doInBackground
 * passes its first argument to fetchBytes, which opens the connection with 12-second connect and
 * read timeouts and optional headers, and readAll copies the stream into a byte array.
 * onPostExecute passes the result to deliverResult, which calls the callback only for a non-null
 * body, so a failed request never reaches the callback.
 */
package app.buoy;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

class HttpGetTask extends AsyncTask {
    BytesCallback callback;
    int connectTimeoutMs = 12 * 1000;
    int readTimeoutMs = 12 * 1000;
    Map requestHeaders;

    public HttpGetTask(BytesCallback bytesCallback) {
        this.callback = bytesCallback;
    }

    public HttpGetTask(BytesCallback callback, Map requestHeaders) {
        this(callback);
        this.requestHeaders = requestHeaders;
    }

    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (;;) {
            int sz = in.read(buf, 0, buf.length);
            // read returns -1 at the end of the stream, which ends the loop; it blocks until at
            // least one byte arrives otherwise.
            if (sz <= 0)
                break;
            bout.write(buf, 0, sz);
        }
        return bout.toByteArray();
    }

    protected byte[] fetchBytes(String... urls)
    {
        byte[] data = null;
        HttpURLConnection conn = null;

        try {
            // Only the first URL is used; any others are ignored.
            URL url = new URL(urls[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);

            // A task made without headers sends none.
            Set keys = requestHeaders != null ? requestHeaders.keySet() : Collections.EMPTY_SET;
            for (Object k : keys) {
                String name = (String) k;
                String value = (String) requestHeaders.get(name);
                conn.setRequestProperty(name, value);
            }

            InputStream in = new BufferedInputStream(conn.getInputStream());
            data = readAll(in);
        } catch (Exception ex) {
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // Null when any step threw, including an HTTP status of 400 or above, where getInputStream
        // throws.
        return data;
    }

    protected void deliverResult(byte[] buf) {
        super.onPostExecute(buf);
        // A null body means the request failed; the callback is skipped, so callers get no failure
        // signal.
        if (callback != null && buf != null) {
            callback.onBytesReceived(buf);
        }
    }

    @Override
    protected Object doInBackground(Object[] urls) {
        return fetchBytes((String) urls[0]);
    }

    @Override
    protected void onPostExecute(Object response) {
        deliverResult((byte[]) response);
    }
}
