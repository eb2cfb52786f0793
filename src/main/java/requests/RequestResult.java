/*
 * Immutable wrapper around one RequestPayload, set once by the constructor.
 */
package requests;

public final class RequestResult {
    public final payload.RequestPayload payload;

    public RequestResult(payload.RequestPayload payload_) {
        this.payload = payload_;
    }
}
