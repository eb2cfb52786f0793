// Stand-in for the consent SDK's consent form: presenting it stands for the user giving consent and dismissing it.
package consent;

import android.app.Activity;

public final class ConsentDialog {

    public interface DismissedListener {
        void onDismissed(ConsentError error);
    }

    ConsentDialog() {
    }

    public void present(Activity activity, DismissedListener dismissed) {
        ConsentState.status = ConsentState.OBTAINED;
        dismissed.onDismissed(null);
    }
}
