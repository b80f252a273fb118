package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obromex.dd.DataService;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh server stand-in on loopback with a signed-in driver session (account 2,
 * vehicle 101, a smartphone), and plays the host's part: the real NetworkingService and DataService are
 * created and their binders registered, since Robolectric binds no service by itself; the DataService
 * is bound (onBind) when the first screen is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;
    protected SharedPreferences prefs;
    private final List<Service> services = new ArrayList<>();
    private final List<Activity> activities = new ArrayList<>();
    private DataService dataService;

    @Before
    public void startServerAndSession() throws Exception {
        server = new StubServer().start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear()
                .putString("url", server.getUrl())
                .putString("auth_key", "driver-key-2")
                .putString("role", "driver")
                .putLong("id", 2)
                .putLong("vehicle_id", 101)
                .putString("deviceType", "smartphone")
                .putString("logged_in_account", "ana@fleet.example")
                .commit();
        MainActivity.dataServiceBinder = null;
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onActivityCreated")) {
                        if (activities.isEmpty()) {
                            dataService.onBind(new Intent(app, DataService.class));
                        }
                        activities.add((Activity) args[0]);
                    }
                    return null;
                }));
        register(NetworkingService.class, null);
        dataService = (DataService) register(DataService.class, "binder");
    }

    /** Stops what is still running, so no answer of this test reaches the next one. */
    @After
    public void stopServer() {
        for (Activity activity : activities) {
            if (activity instanceof MainActivity && ((MainActivity) activity).spiceManager.isStarted()) {
                ((MainActivity) activity).spiceManager.shouldStop();
            }
        }
        for (Service service : services) {
            service.onDestroy();
        }
        server.stop();
    }

    /** With binderField, onBind waits until the first screen is created, as the host binds it then. */
    private Service register(Class<? extends Service> serviceClass, String binderField) {
        Service service = Robolectric.setupService(serviceClass);
        services.add(service);
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                binderField != null ? ReflectionHelpers.getField(service, binderField) : service.onBind(intent));
        return service;
    }

    /** The start: the launcher screen, then the home screen that it opened once the app loaded the unit. */
    protected ActivityController<DriverActivity> launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        waitFor(launcher::isFinishing);
        return next(launcher, DriverActivity.class);
    }

    /** Taps the drawer row with this label. */
    protected void tapMenu(MainActivity a, String label) {
        ListView drawer = a.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (((TextView) row.findViewById(R.id.tvDrawerItemTitle)).getText().toString().equals(label)) {
                drawer.performItemClick(row, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and resumes the screen that from started last, which must be of this class. */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The launcher for an owner whose session unit is 102 (car 502, with a VIN), once its settings loaded. */
    protected DriverActivity launchOwner() {
        prefs.edit().putString("auth_key", "owner-key-1").putString("role", "owner").putLong("id", 1)
                .putLong("vehicle_id", 102).commit();
        DriverActivity home = launch().get();
        waitFor(() -> prefs.getBoolean("diagnostic", false) && home.getActiveVehicle().getId() == 102);
        return home;
    }

    /** Idles the main looper until the condition holds (requests answer on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 30 s");
    }
}
