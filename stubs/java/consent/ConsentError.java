// Stand-in for the consent SDK's form error: a message.
package consent;

public final class ConsentError {

    private final String message;

    public ConsentError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
