/*
 * Fetches weather alerts for a position through ApiClient and shows or hides the list overlay
 * depending on whether any came back. The atomic running flag lets only one check run at a time.
 * It is cleared on the throttled return, when results are delivered, or when an exception is
 * caught. Between checks, lastCheck and lastLocation throttle repeat requests.
 */
package app.buoy;

import android.location.Location;
import android.view.View;

import com.talronix.android.AppHelper;
import com.talronix.android.R;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AlertManager {

    public static Vector alerts = null;
    static Date lastCheck = null;
    static Location lastLocation;
    static AtomicInteger running = new AtomicInteger(0);

    public static void checkAlerts(double lat, double lon, boolean forceRefresh) {
        try {
            // A concurrent call while another check is in flight returns at once.
            if (!running.compareAndSet(0, 1))
                return;
            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lon);
            if (lastCheck != null && lastLocation != null) {
                Date earliest = new Date();
                earliest.setTime(earliest.getTime() - AppConfig.alertsThrottleSec * 1000);
                float distance = lastLocation.distanceTo(location);

                // Skipped only when not forced, last checked within the throttle window, and moved
                // less than the minimum distance; e.g. with a 300 s window and a 100 m minimum, a
                // call 3 minutes later after moving 50 m returns early.
                if (!forceRefresh &&
                        earliest.before(lastCheck) &&
                        distance < AppConfig.alertsMinDistanceMeters) {
                    running.compareAndSet(1, 0);
                    return;
                }
            }
            // Recorded before the fetch finishes, so the throttle applies even while results are
            // pending.
            lastCheck = new Date();
            lastLocation = location;
            ApiClient client = new ApiClient(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    setAlerts((Vector) result);
                }

                // Runs on result delivery and touches a view, so it needs AppHelper.activity to
                // be live and the call to be on the UI thread.
                public void setAlerts(Vector result) {
                    alerts = result;
                    View alertOverlay = AppHelper.activity.findViewById(R.id.listOverlay);
                    if (alerts != null && alerts.size() > 0) {
                        alertOverlay.setVisibility(View.VISIBLE);
                    } else {
                        alertOverlay.setVisibility(View.GONE);
                    }
                    running.compareAndSet(1, 0);
                }
            });
            client.fetchAlerts(lat, lon);
        } catch (Exception x) {
            running.compareAndSet(1, 0);
            Logger.logError("WxAlertsMgr CheckForAlerts error: " + x.getMessage());
        }
    }
}
