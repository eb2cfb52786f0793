/*
 * Drives map start-up from a timer. Each run may update a status text, then posts work to the UI
 * thread that loads the server config through ApiClient. In the callback it loads ads and then
 * rebuilds the map via MapController.requestMap. Before that request, any existing map state is
 * torn down: location updates and the update timer stop, layer names and the location marker are
 * cleared, and the route is removed. stepCount picks the progress message to show, and errorCount
 * counts failed map initializations, which silence further progress messages.
 */
package app.buoy;

import android.widget.TextView;
import android.widget.Toast;

import com.talronix.android.AppHelper;
import com.talronix.android.MapController;
import com.talronix.android.R;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MapInitTimerTask extends TimerTask {
    /**
     * 0 idle, 1 running; a run that finds another still inside run() returns at once.
     */
    AtomicInteger runState = new AtomicInteger(0);
    /**
     * Counts runs begun; the status checks read it before it is incremented.
     */
    int stepCount = 0;
    /**
     * Map initialization failures seen in callbacks; any nonzero count suppresses the progress
     * messages.
     */
    int errorCount = 0;

    @Override
    public void run() {
        if (!runState.compareAndSet(0, 1)) {
            return;
        }
        try {
            // Update status messages
            if (stepCount == 1 && errorCount == 0) {
                // Second run with no errors so far: stepCount is still 1 here because it is
                // incremented only after these checks.
                AppHelper.activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            TextView status = (TextView) AppHelper.activity.findViewById(R.id.status);
                            if (status != null) {
                                status.setText("Acquiring signal, one moment...");
                            }
                        }
                    }
                );
            }
            // Fifth run (stepCount 4) with no errors replaces the text with a longer hint.
            if (stepCount == 4 && errorCount == 0) {
                AppHelper.activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            TextView status = (TextView) AppHelper.activity.findViewById(R.id.status);
                            if (status != null) {
                                status.setText("Still trying to find a signal... Tip: If connected to WI-FI, try driving out of its range. Or, switch to mobile data.");
                            }
                        }
                    }
                );
            }
            stepCount += 1;
            // Load the server config, then initialize ads and the map
            AppHelper.activity.runOnUiThread(new Runnable() { @Override public void run() {
                // The result is cast to String but not otherwise read; the callback only marks
                // that the config load finished.
                new ApiClient(new ResultCallback() {
                    public void onResult(Object result) { handleResult((String)result); }
                    public void handleResult(String response) {
                        // Ad loading
                        try {
                            // An ad failure is logged and does not stop the map initialization
                            // below.
                            AdLoader.loadAds(AppHelper.activity);
                        } catch (Exception e) {
                            Logger.logError("Unable to load ads "+GeoUtils.stackTraceToString(e));
                        }
                        // Map initialization
                        try {
                            // Teardown runs only when a map already exists, so a repeat run stops
                            // updates and removes the old marker and route before requesting a new
                            // map.
                            if (MapController.map != null) {
                                MapController.stopLocationUpdates();
                                MapController.stopUpdateTimer();
                                MapController.layerNames = null;
                                if (MapController.locationMarker != null) {
                                    MapController.locationMarker.remove();
                                }
                                RouteManager.clearRoute();
                                // The map reference is dropped last, after everything drawn on it
                                // has been removed.
                                MapController.map = null;
                            }
                            MapController.requestMap();
                        } catch (Exception e) {
                            Toast.makeText(AppHelper.activity, "An error has occurred while initializing the map.", Toast.LENGTH_SHORT).show();
                            Logger.logError("Map Initialize error: "+GeoUtils.stackTraceToString(e));
                            // Only the first failure sets the retry message, since errorCount is
                            // raised after this check.
                            if (errorCount == 0) {
                                AppHelper.activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            TextView status = (TextView)AppHelper.activity.findViewById(R.id.status);
                                            if (status != null) {
                                                status.setText("An error has occurred while initializing the map. Retrying...");
                                            }
                                        }
                                    }
                                );
                            }
                            errorCount += 1;
                        }
                    }
                }).loadServerConfig();
            }});
        } catch (Exception e) {
            Logger.logError("Init Config and Map timer: "+e.toString());
        } finally {
            // The flag is released as soon as the config load is posted, so it guards only run()
            // itself, not the asynchronous load and its callback.
            runState.compareAndSet(1, 0);
        }
    }
}
