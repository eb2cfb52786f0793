/*
 * Callback that receives either a RequestResult through onResult or an error message.
 */
package requests;

public interface ResultCallback {
    void onResult(RequestResult result);

    void onError(String message);
}
