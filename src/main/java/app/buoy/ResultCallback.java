package app.buoy;

/**
 * Callback used by ApiClient
 *
 */
public interface ResultCallback {
  
    /**
     * Receives the raw result; implementers cast it to the type they expect.
     */
    public void onResult(Object response);

}
