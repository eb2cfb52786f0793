/*
 * Timer task that asks MapController to fetch layers for the current global layer, skipping
 * overlapping runs and an empty or null layer.
 */
package app.buoy;

import com.talronix.android.MapController;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncTimerTask extends TimerTask {
    AtomicInteger running = new AtomicInteger(0);

    @Override
    public void run() {
        if (!running.compareAndSet(0, 1)) return;
        try {
            String currentLayer = SettingsStore.layer;
            if (currentLayer != null && !currentLayer.isEmpty()) {
                MapController.fetchLayers(currentLayer, false);
            }
        } finally {
            // Logs only if the flag is no longer 1, which only another writer could cause.
            if (!running.compareAndSet(1, 0)) {
                Logger.logError("Logic error in sync block : TimestampsUpdateTimerTask!");
            }
        }
    }
}
