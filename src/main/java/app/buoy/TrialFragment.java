/*
 * Fragment showing the fragment_trial layout; on pause, if a rate-app date is already set, it
 * moves that date to seven days from now.
 */
package app.buoy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.android.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TrialFragment extends Fragment {

    public TrialFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trial, container, false);
    }

    private void setSnoozeUntil() {
        Date laterDate = new Date();
        // Adds seven days, in milliseconds, to the current time.
        laterDate.setTime(laterDate.getTime() + TimeUnit.DAYS.toMillis(7));
        SettingsStore.showRateAppDate = laterDate;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an existing date is postponed; a null date stays null.
        if (SettingsStore.showRateAppDate != null) {
            setSnoozeUntil();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
