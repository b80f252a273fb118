package com.obromex.ubi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.obromex.dd.DataService;
import com.obromex.dd.UBIApplication;

/**
 * The launcher: binds DataService and opens the home screen once the session's unit is active, so that
 * DriverActivity is created for it. That is at once when the unit is stored from an earlier start, else
 * when DataService's load of it ends (loaded or not).
 */
public class LauncherActivity extends Activity implements ServiceConnection {
    private DataService.DataServiceBinder binder;
    private boolean loadEnded;
    private final BroadcastReceiver vehiclesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadEnded = true;
            openHomeWhenReady();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(vehiclesReceiver, new IntentFilter("com.obromex.updateVehicles"));
        bindService(new Intent(this, DataService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Handed to the screens now; MainActivity's own connection sets the same binder later.
        binder = MainActivity.dataServiceBinder = (DataService.DataServiceBinder) service;
        openHomeWhenReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }

    private void openHomeWhenReady() {
        if (binder != null && (loadEnded || binder.getVehicle() != null) && !isFinishing()) {
            UBIApplication.openHome(this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(vehiclesReceiver);
        unbindService(this);
        super.onDestroy();
    }
}
