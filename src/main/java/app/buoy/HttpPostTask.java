/*
 * Runs an HTTP POST as an AsyncTask and hands the response body to a BytesCallback. doInBackground
 * passes its first argument to postBytes, which opens the connection with 12-second timeouts, sets
 * the optional headers, writes the optional body and reads the whole response through readAll.
 * onPostExecute passes the result to deliverResult, which calls the callback even when the result
 * is null, so callbacks here must handle null as failure.
 */
package app.buoy;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class HttpPostTask extends AsyncTask {
    BytesCallback callback;
    int connectTimeoutMs = 12 * 1000;
    int readTimeoutMs = 12 * 1000;
    Map requestHeaders;
    byte[] postBody;

    public HttpPostTask(BytesCallback bytesCallback) {
        this.callback = bytesCallback;
    }

    public HttpPostTask(BytesCallback callback, Map requestHeaders) {
        this(callback);
        this.requestHeaders = requestHeaders;
    }

    /**
     * content becomes the request body; passing null sends a POST with no body.
     */
    public HttpPostTask(BytesCallback callback, Map requestHeaders, byte[] content) {
        this(callback, requestHeaders);
        postBody = content;
    }

    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (;;) {
            // read returns -1 at the end of the stream, which ends the loop.
            int sz = in.read(buf, 0, buf.length);
            if (sz <= 0)
                break;
            bout.write(buf, 0, sz);
        }
        return bout.toByteArray();
    }

    protected byte[] postBytes(String... urls)
    {
        byte[] data = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urls[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            // Needed before getOutputStream can be used to write the body.
            conn.setDoOutput(true);

            // A task made without headers sends none.
            Set keys = requestHeaders != null ? requestHeaders.keySet() : Collections.EMPTY_SET;
            for (Object k : keys) {
                String name = (String) k;
                String value = (String) requestHeaders.get(name);
                conn.setRequestProperty(name, value);
            }

            // Headers must be set before this point, since writing the body sends the request.
            if (postBody != null) {
                OutputStream out = conn.getOutputStream();
                out.write(postBody);
            }

            InputStream in = new BufferedInputStream(conn.getInputStream());
            data = readAll(in);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // Null when any step threw, including an HTTP status of 400 or above, where getInputStream
        // throws; the message is printed to standard output.
        return data;
    }

    protected void deliverResult(byte[] buf) {
        super.onPostExecute(buf);
        // Unlike HttpGetTask, the callback also runs with null, so it learns about failures.
        if (callback != null) {
            callback.onBytesReceived(buf);
        }
    }

    @Override
    protected Object doInBackground(Object[] urls) {
        return postBytes((String) urls[0]);
    }

    @Override
    protected void onPostExecute(Object response) {
        deliverResult((byte[]) response);
    }
}
