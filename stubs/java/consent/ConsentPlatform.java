// Stand-in for the consent SDK's entry point: the consent state and the consent form (dialog), handed over on the caller's thread.
package consent;

import android.app.Activity;

public final class ConsentPlatform {

    public interface DialogLoadListener {
        void onDialogLoaded(ConsentDialog dialog);
    }

    public interface DialogErrorListener {
        void onDialogError(ConsentError error);
    }

    private ConsentPlatform() {
    }

    public static ConsentState getState(Activity activity) {
        return new ConsentState();
    }

    public static void loadDialog(Activity activity, DialogLoadListener loadListener, DialogErrorListener errorListener) {
        loadListener.onDialogLoaded(new ConsentDialog());
    }
}
