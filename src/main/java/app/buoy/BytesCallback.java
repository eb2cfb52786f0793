/*
 * Receives the response bytes of an HttpGetTask or HttpPostTask once the request finishes.
 */
package app.buoy;

public interface BytesCallback {
    void onBytesReceived(byte[] data);
}
