package com.obromex.dd;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.requests.TripVehicleRequest;

/**
 * Keeps the active vehicle for every screen while any of them is bound. Bound with none, it makes
 * the session's unit ("vehicle_id") active: the stored one at once, the server's once it answers.
 */
public class DataService extends Service {
    private final DataServiceBinder binder = new DataServiceBinder();
    private Vehicle vehicle;

    @Override
    public IBinder onBind(Intent intent) {
        if (vehicle == null) {
            loadSessionVehicle();
        }
        return binder;
    }

    /**
     * Fetches (and stores) the session's unit off the main thread; unless a screen has made another
     * vehicle active meanwhile, it becomes active and the screens are told to refresh. They are told
     * when the load fails too, so that the launcher screen, which waits for it, opens the home screen.
     */
    private void loadSessionVehicle() {
        final long vehicleId = UBIApplication.getPreferences().getLong("vehicle_id", 0);
        final Vehicle stored = vehicle = UBIApplication.getDataStore().getVehicle(vehicleId);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Vehicle loaded = null;
            try {
                loaded = new TripVehicleRequest(vehicleId).loadDataFromNetwork().getVehicle();
            } catch (Exception e) {
                Log.e("DataService", "Session unit not loaded", e);
            }
            final Vehicle result = loaded;
            mainHandler.post(() -> {
                if (result != null) {
                    if (vehicle != stored) {
                        return;
                    }
                    vehicle = result;
                }
                sendBroadcast(new Intent("com.obromex.updateVehicles"));
            });
        }).start();
    }

    public class DataServiceBinder extends Binder {
        public void setVehicle(Vehicle vehicle) {
            DataService.this.vehicle = vehicle;
        }

        /** Makes the stored vehicle with this id active; null when the store has none. */
        public void setVehicleId(long vehicleId) {
            vehicle = UBIApplication.getDataStore().getVehicle(vehicleId);
        }

        public Vehicle getVehicle() {
            return vehicle;
        }
    }
}
