package com.obromex.dd;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obromex.dd.networking.model.Vehicle;

/**
 * Keeps the active vehicle for every screen while any of them is bound.
 */
public class DataService extends Service {
    private final DataServiceBinder binder = new DataServiceBinder();
    private Vehicle vehicle;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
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
