// Stand-in for the consent SDK's consent information: consent is required (2) until a form has been presented and dismissed, then obtained (3), for the rest of the run.
package consent;

import android.app.Activity;

public final class ConsentState {

    public static final int REQUIRED = 2;
    public static final int OBTAINED = 3;

    static int status = REQUIRED;

    public interface UpdateSuccessListener {
        void onUpdateSuccess();
    }

    public interface UpdateFailureListener {
        void onUpdateFailure(ConsentError error);
    }

    ConsentState() {
    }

    // Calls back on the caller's thread before returning; the update never fails.
    public void requestUpdate(Activity activity, ConsentParams params,
                              UpdateSuccessListener success, UpdateFailureListener failure) {
        success.onUpdateSuccess();
    }

    public boolean isFormAvailable() {
        return true;
    }

    public int getStatus() {
        return status;
    }
}
