/*
 * Base activity for the app's screens. It builds the toolbar, an end-side navigation drawer whose
 * entries depend on the user's role and device type, and a column of status banners that reflect
 * tracking, settings, power-save and in-trip state. It binds to DataService while started, and
 * passes the crash-data vehicle to the service binder once that binder is connected. It keeps the
 * title bar, banners and drawer rows in step with broadcasts and preferences. On creation it also
 * uploads the zipped log file, at most once a day unless the user asks for it.
 */
package com.obromex.ubi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.AirplaneModeReceiver;
import com.obromex.dd.DataService;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.UploadLogsIntentService;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.requests.LogUploadRequest;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.holders.DrawerItemHolder;
import com.obromex.ubi.banners.MessageBanner;
import com.obromex.ubi.customviews.BadgeDrawable;
import com.obromex.ubi.customviews.TypefacedTextView;
import com.obromex.ubi.data.AppDataStore;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.Bootstrap;
import com.obromex.ubi.utils.ColorUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.DialogUtils;
import com.obromex.ubi.utils.FileUtils;
import com.obromex.ubi.utils.PermissionHelper;
import com.obromex.ubi.utils.RoleUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Subclasses add their content into the drawer layout that this activity inflates; the activity
 * itself is the ServiceConnection passed to bindService, so the binding callbacks below arrive
 * here.
 */
public class MainActivity
        extends AppCompatActivity
        implements ServiceConnection {
    AppDataStore dataStore;
    /**
     * Shared request runner for network calls such as the log upload; it is started in onStart
     * when not already running and asked to stop in onDestroy.
     */
    public final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);
    private ActionBarDrawerToggle drawerToggle;
    TextView titleView;
    Toolbar toolbar;
    private IntentFilter titleBarFilter;
    private BroadcastReceiver titleBarReceiver;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Rows actually shown in the drawer, rebuilt by buildMenuEntries; the adapter's count and
     * views come from this list, not from the full enum.
     */
    private ArrayList<MenuEntry> menuEntries;
    ArrayAdapter<MenuEntry> menuAdapter;
    /**
     * True only between onServiceConnected and the next unbind or disconnect; unbindDataService
     * checks it before calling unbindService.
     */
    private boolean serviceBound = false;
    /**
     * Keeps bindDataService from issuing a second bindService while an earlier request is
     * outstanding; it is cleared only when a bound service is unbound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Incremented in onStart and decremented in onStop; the service is unbound only when this
     * drops to zero or below.
     */
    private int startCount = 0;

    /**
     * Position of the drawer row for the current screen, or -1 when none; item clicks re-check
     * this row so the highlight stays on the current screen rather than the tapped entry.
     */
    private int selectedMenuIndex = -1;
    /**
     * Pending setup-task count computed in getMenuIconDrawable and shown as a badge on the
     * SETUP_DRIVER row.
     */
    private int badgeCount = 0;
    SharedPreferences prefs;
    private LinearLayout bannerContainer;
    /**
     * Banners currently shown, in insertion order; addBanner and removeBanner keep it free of
     * duplicates and redraw the container after each change.
     */
    private final ArrayList<MessageBanner> banners = new ArrayList<>();
    /**
     * Created lazily once, so the same instances are added and removed and the contains checks in
     * addBanner and removeBanner match them.
     */
    private MessageBanner redSettingsBanner, yellowSettingsBanner, lowPowerBanner;
    ImageButton upButton;
    /**
     * Vehicle id held until the service binder connects; 0 means nothing is waiting.
     */
    private long pendingVehicleId = 0;
    private ImageButton menuButton;
    /**
     * Vehicle held until the binder is available; it is passed on in onServiceConnected, onPause
     * or onSaveInstanceState, whichever comes first with a binder present.
     */
    private Vehicle pendingVehicle;

    /**
     * Static, so every instance of this activity sees the binder from the latest connection; it is
     * assigned only in onServiceConnected.
     */
    static DataService.DataServiceBinder dataServiceBinder;

    /**
     * The two request codes tell a user-requested log upload, which always sends and shows toasts,
     * from the automatic daily one.
     */
    private final int SEND_LOGS_MANUAL_REQUEST = 4243;
    private final int SEND_LOGS_AUTO_REQUEST = 4244;

    /**
     * Registered in onResume for power-save, airplane-mode, connectivity and Bluetooth state
     * broadcasts, and refreshes the settings banner on each of them.
     */
    private final BroadcastReceiver powerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Bluetooth state broadcasts carry EXTRA_STATE; for the other actions the default
            // -1 never equals STATE_OFF, so the flag is false and the yellow banner is not forced.
            boolean isBluetoothOff = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF;
            updateSettingsBanner(isBluetoothOff);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The airplane-mode receiver is enabled as soon as any screen is created; logout from the
        // drawer disables it again.
        super.onCreate(savedInstanceState);
        setAirplaneReceiverEnabled(true);

        initializeDefaults();

        dataStore = UBIApplication.getDataStore();

        // Preferences must be loaded before the session check, setUpToolbar, buildMenuEntries and
        // the menu icon, all of which read prefs.
        initPreferences();

        ColorUtils.checkSession(prefs, this, "onCreate");

        // Binding starts here as well as in onStart; the serviceBindRequested flag keeps this to a
        // single bindService call.
        bindDataService();

        // find the banner container
        bannerContainer = findViewById(R.id.llNotificationBanners);

        setUpToolbar();

        // titleView is also set inside setUpToolbar; looking it up again here uses the toolbar's
        // root view that was just set up.
        titleView = toolbar.getRootView().findViewById(R.id.tvTitle);

        menuButton = toolbar.getRootView().findViewById(R.id.btnMenu);
        // The menu icon carries a badge for owner and dispatch roles, so it is built from the
        // vehicle data rather than loaded as a plain resource.
        menuButton.setImageDrawable(getMenuIconDrawable());
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // drawerLayout is assigned further down in onCreate, but this listener runs only
                // on a tap, after onCreate has finished.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);

                    AnalyticsTracker.trackEvent(MainActivity.this, "Right Menu Screen");
                }
            }
        });

        upButton = toolbar.getRootView().findViewById(R.id.btnUp);
        upButton.setImageResource(R.drawable.ic_arrow_left);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpClicked();
            }
        });

        drawerLayout = findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the content fully visible behind the open drawer; the shadow
        // is drawn on the end edge, where the drawer opens.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerList = findViewById(R.id.left_drawer);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);

        TextView versionTextView = findViewById(R.id.tvVersion);
        if (versionTextView != null)
            versionTextView.setText("7.1.0(204011673)");

        // The adapter is given every enum value, but getCount and getView are overridden to read
        // menuEntries instead.
        MenuEntry[] items = MenuEntry.values();
        buildMenuEntries();

        // Sends a single "plugged" device event the first time tracking is found enabled; the
        // device_plugged flag stops it from repeating on later launches, and obd devices skip the
        // event.
        if (DeviceUtils.isTrackingEnabled(this) && !prefs.getBoolean("device_plugged", false)) {
            prefs.edit().putBoolean("device_plugged", true).apply();

            if (!DeviceUtils.getDeviceType(this).equals("obd"))
                UBIApplication.getDataStore().sendDeviceEvent(new DeviceStateEvent("plugged"), prefs.getLong("id", 0));
        }

        menuAdapter = new ArrayAdapter<MenuEntry>(this, R.layout.drawer_list_item, items) {
            @Override
            public int getCount() {
                return menuEntries.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled through the holder stored as the view tag, so the view lookups
                // run only when a row is first inflated.
                DrawerItemHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
                    holder = new DrawerItemHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (DrawerItemHolder) convertView.getTag();
                }

                // Each recycled row is reset in full below (text, colour, badge visibility, icon)
                // so no state from a previously bound entry carries over.
                holder.getTitleView().setText(menuEntries.get(position).labelRes);

                // LOGOUT is drawn orange and RESET red unless ColorUtils.useDefaultMenuColors says
                // to keep the standard selector for every row.
                if ((!menuEntries.get(position).equals(MenuEntry.LOGOUT) && !menuEntries.get(position).equals(MenuEntry.RESET)) || ColorUtils.useDefaultMenuColors())
                    holder.getTitleView().setTextColor(ContextCompat.getColorStateList(MainActivity.this, R.color.drawer_list_item_text_selector));
                else {
                    if (menuEntries.get(position).equals(MenuEntry.LOGOUT))
                        holder.getTitleView().setTextColor(ContextCompat.getColorStateList(MainActivity.this, R.color.orange));
                    if (menuEntries.get(position).equals(MenuEntry.RESET))
                        holder.getTitleView().setTextColor(ContextCompat.getColorStateList(MainActivity.this, R.color.red));
                }

                // Tracking and text-reply rows replace their static label with an HTML string that
                // shows the current on/off state, so notifyDataSetChanged is enough to refresh
                // them.
                if (menuEntries.get(position).equals(MenuEntry.TRACKING_STATE)) {
                    String trackingMsg = DeviceUtils.isTrackingEnabled(MainActivity.this) ? getString(R.string.MENU_TRACKING_ON) : getString(R.string.MENU_TRACKING_OFF);
                    holder.getTitleView().setText(Html.fromHtml(trackingMsg));
                }

                if (menuEntries.get(position).equals(MenuEntry.TEXT_REPLY)) {
                    String trackingMsg = prefs.getBoolean("sms_response", false) ? getString(R.string.MENU_TEXT_REPLY_ON) : getString(R.string.MENU_TEXT_REPLY_OFF);
                    holder.getTitleView().setText(Html.fromHtml(trackingMsg));
                }

                // The badge is hidden for every row except SETUP_DRIVER with pending tasks; the
                // VEHICLE_MANAGEMENT check below can then show it again for that row alone.
                if (menuEntries.get(position).equals(MenuEntry.SETUP_DRIVER) && badgeCount > 0) {
                    holder.getBadgeView().setVisibility(View.VISIBLE);
                    holder.getBadgeView().setText(String.valueOf(badgeCount));
                } else {
                    holder.getBadgeView().setVisibility(View.GONE);
                }

                // vehicleBadgeCount is filled in by getMenuIconDrawable, which runs before the
                // drawer can be opened.
                if (menuEntries.get(position).equals(MenuEntry.VEHICLE_MANAGEMENT)) {
                    holder.getBadgeView().setVisibility(vehicleBadgeCount > 0 ? View.VISIBLE : View.GONE);
                    holder.getBadgeView().setText(String.valueOf(vehicleBadgeCount));
                }

                holder.getTitleView().setCompoundDrawablesWithIntrinsicBounds(menuEntries.get(position).iconRes, 0, 0, 0);
                return convertView;
            }
        };
        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The image loader is a process-wide singleton, so it is configured only by the first
        // screen that needs it.
        if(! ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration configImage = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader.getInstance().init(configImage);
        }

        final ImageView logoView = toolbar.getRootView().findViewById(R.id.imageLogo);

        // Every state falls back to the bundled logo_menu image, so the toolbar logo is never
        // blank while loading, on failure or when no menu_logo is stored.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_menu)
                .showImageForEmptyUri(R.drawable.logo_menu)
                .showImageOnFail(R.drawable.logo_menu)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoader.getInstance().displayImage(prefs.getString("menu_logo", ""), logoView, options);

        // Initialize the AppCompatSupport toggle
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                // The title and logo swap places as the drawer settles, and the menu button turns
                // back into the hamburger icon, with its badge rebuilt from current data.
                MainActivity.this.toolbar.getRootView().findViewById(R.id.tvTitle).setVisibility(View.VISIBLE);
                logoView.setVisibility(View.GONE);
                menuButton.setImageDrawable(getMenuIconDrawable());
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                MainActivity.this.toolbar.getRootView().findViewById(R.id.tvTitle).setVisibility(View.GONE);
                logoView.setVisibility(View.VISIBLE);
                // While the drawer is open the menu button shows a close icon; its click listener
                // closes the drawer in that state.
                menuButton.setImageResource(R.drawable.ic_menu_close);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The built-in hamburger indicator is turned off because the toolbar's own btnMenu button
        // opens and closes the drawer.
        drawerToggle.setDrawerIndicatorEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.END))
                    drawerLayout.closeDrawer(Gravity.END);
                else
                    drawerLayout.openDrawer(Gravity.END);
            }
        });

        // This receiver is registered in onResume and unregistered in onPause, so its broadcasts
        // reach handleBroadcast only while the screen is in the foreground.
        titleBarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        };

        titleBarFilter = new IntentFilter();
        addReceiverActions(titleBarFilter);

        Bootstrap.init(this);

        // The automatic log upload runs on every creation; sendLogs itself skips the upload when
        // the last one was under 24 hours ago.
        requestStoragePermission(SEND_LOGS_AUTO_REQUEST);
    }

    /**
     * If both storage permissions are already held the upload starts at once; otherwise the
     * request code travels through the permission dialog and onRequestPermissionsResult resumes
     * the upload.
     */
    private void requestStoragePermission(int code) {
        if (PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE})) {
            sendLogs(code);
        } else {
            PermissionHelper.requestPermissions(this, code,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Any permission left ungranted ends the flow without uploading; the original request code
        // is passed on, so a manual request still forces the upload and shows its toasts.
        if (requestCode == SEND_LOGS_AUTO_REQUEST || requestCode == SEND_LOGS_MANUAL_REQUEST) {
            for (int grantResult : grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED) return;
            sendLogs(requestCode);
        }
    }

    private void initPreferences(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Builds the drawer rows in display order from RoleUtils and preferences. For example, a
     * driver using a smartphone with feedback on and sharing off gets PROFILE,
     * NOTIFICATION_SETTINGS, TRIPS_NOT_MINE, TRIP_TAG, SUPPORT, TRACKING_STATE, APP_SETTINGS,
     * LOGOUT, RESET.
     */
    private void buildMenuEntries() {

        menuEntries = new ArrayList<>();
        String role = prefs.getString("role","");
        String deviceType = DeviceUtils.getDeviceType(this);

        // Manager rows are gated on RoleUtils, while USER_MANAGEMENT and ADD_DEVICE below are
        // gated on the stored role string being exactly "owner".
        if (RoleUtils.isManager())
            menuEntries.add(MenuEntry.HOME);

        if (RoleUtils.isDriver())
            menuEntries.add(MenuEntry.PROFILE);

        if (RoleUtils.isManager()) {
            menuEntries.add(MenuEntry.SETUP_DRIVER);
            menuEntries.add(MenuEntry.GROUP_MANAGEMENT);
            menuEntries.add(MenuEntry.VEHICLE_MANAGEMENT);
        }

        if (role.equals("owner")) {
            menuEntries.add(MenuEntry.USER_MANAGEMENT);

            // ADD_DEVICE appears only when creating orders is allowed and no external order link
            // is stored.
            if (prefs.getBoolean("account_order_create", false)
                    && prefs.getString("account_order_create_link", "").isEmpty()) {
                menuEntries.add(MenuEntry.ADD_DEVICE);
            }
        }

        menuEntries.add(MenuEntry.NOTIFICATION_SETTINGS);

        if (RoleUtils.isDriver()) {
            if (deviceType.equals("smartphone"))
                menuEntries.add(MenuEntry.TRIPS_NOT_MINE);

            if(prefs.getBoolean("findMechanicEnabled", false))
                menuEntries.add(MenuEntry.FINDAMECHANIC);
        }
        if (RoleUtils.isDriver())
            menuEntries.add(MenuEntry.TRIP_TAG);

        // Unlike the other flags, feedback defaults to true, so SUPPORT shows unless it is turned
        // off explicitly.
        if(prefs.getBoolean("feedback",true))
            menuEntries.add(MenuEntry.SUPPORT);

        if (deviceType.equals("smartphone"))
            menuEntries.add(MenuEntry.TRACKING_STATE);

        menuEntries.add(MenuEntry.APP_SETTINGS);

        if (prefs.getBoolean("social_share_enabled", false) && !TextUtils.isEmpty(prefs.getString("social_url", "")))
            menuEntries.add(MenuEntry.SHARE);

        // LOGOUT and RESET are always appended last, so they sit at the bottom of the drawer.
        menuEntries.add(MenuEntry.LOGOUT);

        menuEntries.add(MenuEntry.RESET);
    }

    /**
     * Switches the manifest-declared AirplaneModeReceiver on or off at the package level;
     * DONT_KILL_APP keeps the running process alive while the setting changes.
     */
    private void setAirplaneReceiverEnabled(Boolean state) {
        ComponentName receiver = new ComponentName(UBIApplication.getAppContext(), AirplaneModeReceiver.class);
        PackageManager pm = UBIApplication.getAppContext().getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                state ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onStart() {
        // The spice manager survives onStop, so it is started only when it is not already running,
        // for example after onDestroy of an earlier instance.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }

        // The counter is bumped before binding so the matching onStop decrement in
        // unbindDataService pairs with this start.
        ++startCount;
        bindDataService();
        // A NullPointerException thrown from the framework's onStart is logged instead of crashing
        // the activity.
        try {
            super.onStart();
        } catch (NullPointerException e) {
            Log.e(MainActivity.class.getSimpleName(), Log.getStackTraceString(e));
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only when the start counter reaches zero; see unbindDataService.
        unbindDataService();

        // A background broadcast goes out on every stop, including moves from one screen of the
        // app to another.
        sendBackgroundBroadcast();
    }

    @Override
    protected void onDestroy() {
        // shouldStop lets the manager finish before stopping, unlike stop, which ends it at once.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    private void sendBackgroundBroadcast() {
        Intent intent = new Intent("com.obromex.ENTER_BACKGROUND");
        sendBroadcast(intent);
    }

    private void setUpToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar may be absent from a layout, so the action-bar setup is guarded; title text
        // colour comes from preferences, defaulting to "#f15b2a".
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // setUpToolbar can run from setToolbarTitle before onCreate has loaded preferences, so
            // it loads them itself when needed.
            if (prefs == null)
                initPreferences();
            toolbar.setTitleTextColor(Color.parseColor(prefs.getString("title_bar_text_color", "#f15b2a")));
            toolbar.setContentInsetsAbsolute(0, 0);
        }
        if(titleView == null)
            titleView = toolbar.getRootView().findViewById(R.id.tvTitle);
    }

    public void setToolbarTitle(String title){
        // Sets up the toolbar first when a subclass sets a title early; a null title leaves the
        // current text in place.
        if (toolbar == null)
            setUpToolbar();
        if (title != null)
            titleView.setText(title);
    }

    public void setToolbarBackgroundColor(int color){
        toolbar.setBackgroundColor(color);
    }

    public void setToolbarTitleColor(int color){
        titleView.setTextColor(color);
    }

    public void setToolbarBackground(Drawable drawable){
        toolbar.setBackground(drawable);
    }

    void setUpButtonVisible(boolean visible) {
        if (visible) {
            upButton.setVisibility(View.VISIBLE);
        } else {
            upButton.setVisibility(View.GONE);
        }
    }

    void showMenuButton() {
        menuButton.setVisibility(View.VISIBLE);
    }

    void onUpClicked() {
        // Pops this activity's fragment back stack first; only when nothing was popped does it
        // navigate to the parent activity declared for this screen.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    void applyTitleBarStyle() {
        // A stored background image is loaded asynchronously and replaces the toolbar background
        // when it arrives; if the load fails, the stored colour is used instead, as in the branch
        // without an image.
        if (!prefs.getString("title_bar_bg_image", "").equals("")) {
            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoader.getInstance().loadImage(prefs.getString("title_bar_bg_image", ""), imageOptions, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    setToolbarBackground(new BitmapDrawable(getResources(), loadedImage));
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setToolbarBackgroundColor(Color.parseColor(prefs.getString("title_bar_bg_color", "#000000")));
                }
            });
        }
        else {
            setToolbarBackgroundColor(Color.parseColor(prefs.getString("title_bar_bg_color", "#000000")));
            System.out.println("action bar color: " + "#000000");
        }

        // Color.parseColor throws on a malformed preference value; the catch keeps a bad colour
        // from stopping the rest of onResume.
        try {
            setToolbarTitleColor(Color.parseColor(prefs.getString("title_bar_text_color", "#f15b2a")));

            // The up, menu, close and map icons are tinted with title_bar_buttons_color, default
            // "#697078", through a SRC_ATOP colour filter.
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_left).setColorFilter(Color.parseColor(prefs.getString("title_bar_buttons_color", "#697078")), PorterDuff.Mode.SRC_ATOP);
            ContextCompat.getDrawable(this, R.drawable.ic_menu).setColorFilter(Color.parseColor(prefs.getString("title_bar_buttons_color", "#697078")), PorterDuff.Mode.SRC_ATOP);
            ContextCompat.getDrawable(this, R.drawable.ic_menu_close).setColorFilter(Color.parseColor(prefs.getString("title_bar_buttons_color", "#697078")), PorterDuff.Mode.SRC_ATOP);
            ContextCompat.getDrawable(this, R.drawable.ic_map).setColorFilter(Color.parseColor(prefs.getString("title_bar_buttons_color", "#697078")), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshBanners() {
        // Redraws the banner container from the current list; add, remove and clear all call this
        // after changing the list.
        MessageBanner.showBanners(this, getLayoutInflater(), bannerContainer, banners);
    }

    /**
     * Stores the vehicle id for crash reports and sends the vehicle to the service when the binder
     * exists, otherwise keeps it in pendingVehicle; a null vehicle changes nothing.
     */
    void setCrashDataVehicle(Vehicle vehicle) {
        if (vehicle != null) {
            prefs.edit().putLong("crash_data_vehicle_id", vehicle.getId()).apply();
            if (dataServiceBinder != null) {
                dataServiceBinder.setVehicle(vehicle);
                pendingVehicle = null;
            } else
                pendingVehicle = vehicle;
        }
    }

    /**
     * Unlike setCrashDataVehicle, this also starts a bind when no binder exists, so the pending id
     * is delivered from onServiceConnected.
     */
    void setCrashDataVehicleId(long vehicleId) {
        prefs.edit().putLong("crash_data_vehicle_id", vehicleId).apply();
        if (dataServiceBinder != null) {
            dataServiceBinder.setVehicleId(vehicleId);
        } else {
            pendingVehicleId = vehicleId;
            // bindDataService does nothing if a bind is already requested; the pending id then
            // waits for that connection.
            bindDataService();
        }
    }

    /**
     * Prefers the binder's vehicle and caches it in pendingVehicle; when neither has one, an empty
     * Vehicle is returned, so callers never get null.
     */
    public Vehicle getActiveVehicle() {
        if (dataServiceBinder != null) {
            pendingVehicle = dataServiceBinder.getVehicle();
            return pendingVehicle != null ? pendingVehicle : new Vehicle();
        }
        return pendingVehicle != null ? pendingVehicle : new Vehicle();
    }

    void addBanner(MessageBanner banner) {
        // Adding a banner that is already shown does nothing and causes no redraw.
        if (!banners.contains(banner)) {
            banners.add(banner);
            refreshBanners();
        }
    }

    private void removeBanner(MessageBanner banner) {
        if (banners.contains(banner)) {
            banners.remove(banner);
            refreshBanners();
        }
    }

    void clearBanners() {
        banners.clear();
        refreshBanners();
    }

    private void updateBanners() {
        refreshSettingsBanner();
        refreshInTripBanner();
    }

    private void refreshSettingsBanner() {
        updateSettingsBanner(false);
    }

    /**
     * Shows the red banner for hard problems with tracking, location, permissions or connectivity,
     * and flashes the yellow one for five seconds when a recommended setting is off and a warning
     * is pending, or when delay is true. Both open SettingsIssuesActivity. Only drivers get these
     * banners; the low-power banner is updated for every role.
     */
    void updateSettingsBanner(boolean delay) {
        final Intent intent = new Intent(this, SettingsIssuesActivity.class);

        // One intent object is shared by both click listeners; it is created on each call but
        // captured only when a banner is first built.
        if (redSettingsBanner == null) {
            redSettingsBanner = new MessageBanner(
                R.color.btn_red_dark_red,
                getString(R.string.MainActivity_banner_settings_recommended_issue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.trackEvent(MainActivity.this, "Red banner(disabled tracking/settings) click");
                        startActivity(intent);
                    }
                }
            );
        }

        if (yellowSettingsBanner == null) {
            yellowSettingsBanner = new MessageBanner(
                R.color.yellow,
                getString(R.string.MainActivity_banner_settings_recommended_issue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                }
            );
        }

        // The yellow background needs dark text; the text colour is set again on every call.
        yellowSettingsBanner.setTextColor(R.color.black);

        if (RoleUtils.isDriver()) {
            if (ColorUtils.hasTrackingIssue(this) || ColorUtils.hasLocationIssue(this) || ColorUtils.hasPermissionIssue(this) || ColorUtils.hasConnectivityIssue(this)) {
                addBanner(redSettingsBanner);
            } else if (ColorUtils.hasRecommendedSettingIssue(this) && ((UBIApplication) getApplication()).isSettingsWarningPending() || delay) {
                showBannerTemporarily(yellowSettingsBanner, 5000);
            } else {
                // The red banner is removed only in this branch; while the yellow banner is
                // showing, an earlier red banner stays until a later update reaches this branch.
                removeBanner(redSettingsBanner);
            }
        }

        updateLowPowerBanner();
    }

    void updateLowPowerBanner() {
        if(lowPowerBanner == null){
            // This banner has no click action, so it is informational only.
            lowPowerBanner = new MessageBanner(
                R.color.btn_red_dark_red,
                getString(R.string.notification_low_power),
                null
            );
        }
        // Power-save mode can be read only from Lollipop on; on older versions the banner is never
        // added or removed here.
        if(android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(powerManager.isPowerSaveMode())
                addBanner(lowPowerBanner);
            else
                removeBanner(lowPowerBanner);
        }
    }

    private void showBannerTemporarily(final MessageBanner banner, int delay) {
        // Each call starts its own Timer thread; the task cancels that timer after running once so
        // the thread ends.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on a background thread, and removing a banner touches views, so
                // the removal is posted to the UI thread.
                runOnUiThread(() -> removeBanner(banner));
                timer.cancel();
            }
        };
        addBanner(banner);
        timer.schedule(task, delay);
    }

    private void refreshInTripBanner() {
        if(prefs.getString("deviceType","").equals("smartphone")) {
            // A new banner object is built on each call, so whether add and remove find an earlier
            // one depends on how MessageBanner compares instances.
            MessageBanner inTripBanner = new MessageBanner(
                R.color.score_green_dark,
                getString(R.string.MainActivity_banner_stop_trip),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The trip state is checked again at click time, since the banner may be
                        // stale when tapped.
                        if (prefs.getBoolean("inTripNow", false) && DeviceUtils.getDeviceType(MainActivity.this).equals("smartphone")) {
                            Intent intent = new Intent(MainActivity.this, InTripActivity.class);
                            startActivity(intent);
                            finishIfNotLoggedIn();
                        }
                    }
                }
            );

            // With a trip in progress, the green stop-trip banner stays until a later refresh
            // finds inTripNow false.
            if (prefs.getBoolean("inTripNow", false)) {
                addBanner(inTripBanner);
            } else {
                removeBanner(inTripBanner);
            }
        }
    }

    private void launchInTripScreenIfNeeded(){
        // Opens the in-trip screen only for smartphone tracking during a trip, and only if that
        // screen has not marked itself as shown; the extra tells it that the app opened it.
        if (this.prefs.getBoolean("inTripNow",false) && DeviceUtils.getDeviceType(this).equals("smartphone") && !this.prefs.getBoolean("intripscreenshown",false)) {
            Intent intent = new Intent(this, InTripActivity.class);
            intent.putExtra("openedfromapp",true);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing auth key means no valid session, so logout runs before the rest of the resume
        // work.
        if (prefs.getString("auth_key", "").equals(""))
            ColorUtils.logout(this, true, false);

        ColorUtils.checkSession(prefs, this, "onResume");

        menuButton.setImageDrawable(getMenuIconDrawable());

        launchInTripScreenIfNeeded();

        // Registered here and unregistered in onPause, so title-bar broadcasts are handled only
        // while the screen is in the foreground.
        registerReceiver(titleBarReceiver, titleBarFilter);
        // Clears the drawer highlight on each resume; a subclass calling selectMenuEntry
        // afterwards sets it again.
        clearMenuSelection();

        applyTitleBarStyle();

        initCrashReporting();
        updateBanners();

        ((UBIApplication) getApplication()).onScreenResumed();

        // The same receiver is registered once per action with separate filters; the single
        // unregisterReceiver in onPause removes all of these registrations together.
        registerReceiver(powerStateReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        registerReceiver(powerStateReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        registerReceiver(powerStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(powerStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged rather than allowed to crash the pause.
        try {
            unregisterReceiver(titleBarReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(MainActivity.class.getSimpleName(), Log.getStackTraceString(e));
        }
        super.onPause();

        // A vehicle that was set before the binder connected is passed on here so it reaches the
        // service before the screen leaves the foreground.
        if (this.pendingVehicle != null && dataServiceBinder != null) {
            dataServiceBinder.setVehicle(this.pendingVehicle);
            this.pendingVehicle = null;
        }

        ((UBIApplication) getApplication()).onScreenPaused();

        try {
            unregisterReceiver(powerStateReceiver);
        } catch (IllegalArgumentException ex) {
            Log.e(MainActivity.class.getSimpleName(), Log.getStackTraceString(ex));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item toggles the drawer; false is still returned, so other handlers also see
        // the item.
        if (item != null && item.getItemId() == android.R.id.home) {
            // Handle click on the menu item
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }
        }
        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3900 only redraws the drawer rows. 1313 is the code used for
        // SettingsIssuesActivity from the APP_SETTINGS entry; when that returns RESULT_OK this
        // screen finishes.
        if (requestCode == 3900) {
            menuAdapter.notifyDataSetChanged();
        } else if (requestCode == 1313) {
            if (resultCode == Activity.RESULT_OK)
                finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void addReceiverActions(IntentFilter intentFilter) {
        // These actions feed handleBroadcast through titleBarReceiver.
        intentFilter.addAction("com.obromex.updateVehicles");
        intentFilter.addAction("com.obromex.logout");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction("com.obromex.tracking.state");
        intentFilter.addAction("com.obromex.BACKGROUND_APP_REFRESH_STATE");
    }

    void handleBroadcast(Intent intent) {
        String action = intent.getAction();

        // The cases fall through on purpose: a vehicle update also refreshes the rows and banners,
        // a tracking-state change refreshes rows and banners, and Bluetooth or location changes
        // refresh only the banners.
        switch (action) {
            // The in-trip screen is checked first because a vehicle update can mark a trip as in
            // progress.
            case "com.obromex.updateVehicles":
                launchInTripScreenIfNeeded();
            case "com.obromex.tracking.state":
                menuAdapter.notifyDataSetChanged();
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                updateBanners();
                break;
            // The logout action is the last case, so no break is needed after it.
            case "com.obromex.logout":
                ColorUtils.logout(this, true, false);
        }
    }

    /**
     * Redraws the list of issues when the current screen is SettingsIssuesActivity; on any other
     * screen it does nothing.
     */
    private void refreshSettingsIfNeeded() {
        // refresh new list of issues on current open settings screen
        if (this instanceof SettingsIssuesActivity) {
            ((SettingsIssuesActivity) this).refreshIssues();
        }
    }

    void selectMenuEntry(MenuEntry name) {

        // If the entry is not in this user's menu, selectedMenuIndex keeps its previous value.
        for (int i=0; i<menuEntries.size(); i++) {
            if (menuEntries.get(i).equals(name)) {
                selectedMenuIndex = i;
                break;
            }
        }
        drawerList.setItemChecked(selectedMenuIndex, true);
    }

    void clearMenuSelection() {
        // Every row is unchecked by position because ListView keeps the checked state apart from
        // the adapter.
        selectedMenuIndex = -1;
        for (int i=0, len=menuEntries.size(); i<len; i++) {
            drawerList.setItemChecked(i, false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle is synced again once the restored state is applied, after the menu highlight
        // is cleared.
        super.onPostCreate(savedInstanceState);
        // Let the drawerToggle do its setup
        clearMenuSelection();
        drawerToggle.syncState();
    }

    // AppCompat hands the MENU key to the toolbar action bar, which consumes it; send it to onKeyDown instead.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Routing the event through event.dispatch delivers it to this activity's onKeyDown and
        // onKeyUp.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
            return event.dispatch(this, getWindow().getDecorView().getKeyDispatcherState(), this);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The MENU key toggles the end drawer and is always consumed.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, without leaving the screen.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
        } else {
            // At the task root, UBIApplication.openHome may handle back itself; only when it
            // returns false does the default finish run.
            if (!isTaskRoot()) {
                super.onBackPressed();
            } else {
                if(UBIApplication.openHome(this))
                    return;
                super.onBackPressed();
            }
        }
    }

    /**
     * Dispatches drawer taps by the entry at the tapped position in menuEntries, then closes the
     * drawer.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is checked against menuEntries, which can be shorter than the adapter's
            // backing array of all entries.
            if (position < menuEntries.size()) {
                switch (menuEntries.get(position)) {
                    case PROFILE:
                        AnalyticsTracker.trackEvent(MainActivity.this, "PROFILE item click");
                        finishIfNotLoggedIn();
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        // Re-checking the current screen's row undoes the ListView's check on the
                        // tapped row, since tapping only launches a new screen.
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case TRIPS_NOT_MINE:
                        AnalyticsTracker.trackEvent(MainActivity.this, "NOT MY TRIPS item click");
                        finishIfNotLoggedIn();
                        startActivity(new Intent(MainActivity.this, TripsNotMineActivity.class));
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case FINDAMECHANIC:
                        AnalyticsTracker.trackEvent(MainActivity.this, "FIND MECHANIC item click");
                        finishIfNotLoggedIn();
                        startActivity(new Intent(MainActivity.this, FindMechanicActivity.class));
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case NOTIFICATION_SETTINGS:
                        AnalyticsTracker.trackEvent(MainActivity.this, "NOTIFICATIONS item click");
                        finishIfNotLoggedIn();
                        // The role here is read from the application preferences with "restricted"
                        // as the default; only "driver" gets the singular notification screen.
                        String role = UBIApplication.getPreferences().getString("role", "restricted");
                        if ("driver".equals(role)) {
                            MainActivity.this.startActivity(new Intent(MainActivity.this, NotificationSettingActivity.class));
                        } else {
                            MainActivity.this.startActivity(new Intent(MainActivity.this, NotificationSettingsActivity.class));
                        }
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case USER_MANAGEMENT:
                        AnalyticsTracker.trackEvent(MainActivity.this, "USERS item click");
                        finishIfNotLoggedIn();
                        startActivity(new Intent(MainActivity.this, UserActivity.class));
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case VEHICLE_MANAGEMENT:
                        AnalyticsTracker.trackEvent(MainActivity.this, "VEHICLES / DRIVERS item click");
                        finishIfNotLoggedIn();
                        // finishIfNotLoggedIn runs twice on this path; the second call may finish
                        // an activity that is already finishing.
                        Intent vehicleIntent = new Intent(MainActivity.this, AssignVehicleDriverActivity.class);
                        finishIfNotLoggedIn();
                        startActivity(vehicleIntent);
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case GROUP_MANAGEMENT:
                        AnalyticsTracker.trackEvent(MainActivity.this, "GROUPS item click");
                        finishIfNotLoggedIn();
                        startActivity(new Intent(MainActivity.this, GroupManagementActivity.class));
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case ADD_DEVICE:
                        AnalyticsTracker.trackEvent(MainActivity.this, "ADD DEVICE item click");
                        finishIfNotLoggedIn();
                        startActivity(new Intent(MainActivity.this, AddDeviceActivity.class));
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case TRIP_TAG:
                        AnalyticsTracker.trackEvent(MainActivity.this, "TRIP LOGS item click");
                        finishIfNotLoggedIn();
                        startActivity(new Intent(MainActivity.this, TripLogActivity.class));
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case TRACKING_STATE:
                        AnalyticsTracker.trackEvent(MainActivity.this, "Tracking Turn On");
                        // The toggle reports back through a callback, which redraws the tracking
                        // row label and refreshes an open settings-issues list.
                        DeviceUtils.toggleTracking(getSupportFragmentManager(), MainActivity.this, (observable, data) -> {
                            menuAdapter.notifyDataSetChanged();
                            refreshSettingsIfNeeded();
                        });
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case TEXT_REPLY:
                        startActivity(new Intent(MainActivity.this, CallingSettingActivity.class));
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case APP_SETTINGS:
                        AnalyticsTracker.trackEvent(MainActivity.this, "SETTINGS item click");
                        finishIfNotLoggedIn();
                        // Started for a result under request 1313; onActivityResult finishes this
                        // screen when that activity returns RESULT_OK.
                        startActivityForResult(new Intent(MainActivity.this, SettingsIssuesActivity.class), 1313);
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case SUPPORT:
                        AnalyticsTracker.trackEvent(MainActivity.this, "SUPPORT item click");
                        // The support address comes from preferences, falling back to the bundled
                        // resource string, and is shown in the dialog text.
                        final String supportEmail = UBIApplication.getPreferences().getString("support_email", getString(R.string.send_mail_support_email));
                        final TypefacedTextView textView = new TypefacedTextView(MainActivity.this, null);
                        textView.setText(String.format(getString(R.string.email_support_popup), supportEmail));
                        textView.setTypeface(getResources().getString(R.string.font_light));
                        // 24 dp of horizontal padding is converted to pixels for the display; on a
                        // density of 2.0 that is 48 px on each side.
                        textView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()),
                                0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()), 0);
                        // Sending analytics event.
                        AnalyticsTracker.trackScreen(MainActivity.this, "Support Screen");
                        // On confirm: the log zip is queued for upload through
                        // UploadLogsIntentService, then an email chooser opens addressed to
                        // support, with the user's first and last name in the subject.
                        DialogUtils.showViewDialog(getSupportFragmentManager(), (dialog, which) -> {
                            SharedPreferences pref = UBIApplication.getPreferences();
                            String name = pref.getString("first_name", "") + " " + pref.getString("last_name", "");
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            AnalyticsTracker.trackEvent(MainActivity.this, "Send button click");
                            Intent i = new Intent(MainActivity.this, UploadLogsIntentService.class);
                            i.putExtra(UploadLogsIntentService.EXTRA_FILE_PATH, FileUtils.getLogDirectory() + "/ModusLog.zip");
                            startService(i);
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_support_subject), name));
                            try {
                                // createChooser throws ActivityNotFoundException when no app can
                                // send the message; the user then gets a toast instead of a crash.
                                startActivity(Intent.createChooser(intent,
                                        getString(R.string.send_mail_dialog)));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(MainActivity.this,
                                        getString(R.string.send_mail_dialog_no_clients),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, getString(R.string.email_support_popup_title), getString(R.string.send), getString(R.string.dismiss), MainActivity.this, textView);
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case LOGOUT:
                        AnalyticsTracker.trackEvent(MainActivity.this, "LOGOUT item click");
                        String dialogHeading    = MainActivity.this.getString(R.string.logout);
                        String dialogBtn        = MainActivity.this.getString(R.string.logout);
                        String dialogMessage    = MainActivity.this.getString(R.string.logout_confirmation_question_non_driver);

                        // Only a confirmed logout disables the airplane-mode receiver and runs
                        // logout; dismissing the dialog changes nothing.
                        DialogUtils.showConfirmDialog(getSupportFragmentManager(), (dialog, which) -> {
                            setAirplaneReceiverEnabled(false);
                            ColorUtils.logout(MainActivity.this, true, false);
                        }, dialogHeading, dialogBtn, MainActivity.this, dialogMessage);
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case RESET:
                        AnalyticsTracker.trackEvent(MainActivity.this, "RESET item click");
                        ColorUtils.confirmReset(getSupportFragmentManager(), MainActivity.this);
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case HOME:
                        AnalyticsTracker.trackEvent(MainActivity.this, "HOME item click");
                        // openHome runs before the finish check, so the home screen is already
                        // launched if this activity then finishes.
                        UBIApplication.openHome(MainActivity.this);
                        finishIfNotLoggedIn();
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        break;
                    case SHARE:
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the stored social text, a space, then the social URL
                        // that buildMenuEntries requires to be non-empty for this entry.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, prefs.getString("social_text","") + " " + prefs.getString("social_url",""));
                        sharingIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                        break;
                    case DEBUG_LOGS: {
                        AnalyticsTracker.trackEvent(MainActivity.this, "LOGS item click");
                        // Uses the manual request code, so the upload ignores the 24-hour limit
                        // and shows a toast with the result.
                        requestStoragePermission(SEND_LOGS_MANUAL_REQUEST);
                        break;
                    }
                    case SETUP_DRIVER: {
                        drawerList.setItemChecked(selectedMenuIndex, true);
                        AnalyticsTracker.trackEvent(MainActivity.this, "INVITE DRIVERS item click");
                        finishIfNotLoggedIn();
                        Intent intent = new Intent(MainActivity.this, SetupDriversActivity.class);
                        intent.putExtra("isDriver", true);
                        startActivity(intent);
                        break;
                    }
                }
                // The drawer is closed after every handled tap, including entries that only open a
                // dialog.
                drawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Each entry pairs a label string with a left-hand icon; the adapter reads both when drawing a
     * row.
     */
    public enum MenuEntry {
        HOME(R.string.MENU_HOME, 0, R.drawable.modus_icon_white),
        PROFILE(R.string.MENU_PROFILE, 1, R.drawable.profile),
        FINDAMECHANIC(R.string.MENU_FIND_MECHANIC, 3, R.drawable.mechanic),
        NOTIFICATION_SETTINGS(R.string.MENU_NOTIFICATIONS, 4, R.drawable.ic_right_menu_notification),
        TRIP_TAG(R.string.MENU_TRIP_LOGS, 5, R.drawable.triptagging),
        SUPPORT(R.string.MENU_SUPPORT, 8, R.drawable.feedback),
        LOGOUT(R.string.MENU_LOGOUT, 9, R.drawable.logout),
        RESET(R.string.MENU_RESET, 10, R.drawable.reset),
        TRACKING_STATE(R.string.MENU_TRACKING, 13, R.drawable.tracking_on_off),
        TEXT_REPLY(R.string.MENU_TEXT_REPLY, 14, R.drawable.call_agent),
        TRIPS_NOT_MINE(R.string.MENU_NOT_MY_TRIPS, 15, R.drawable.ic_tab_trips_active),
        APP_SETTINGS(R.string.MENU_APP_SETTING, 16, R.drawable.ic_settings_cog),
        USER_MANAGEMENT(R.string.MENU_SYSTEM_USERS, 17, R.drawable.ic_right_menu_system_users),
        VEHICLE_MANAGEMENT(R.string.MENU_VEHICLE_DRIVERS, 18, R.drawable.ic_right_menu_car_circle),
        GROUP_MANAGEMENT(R.string.MENU_GROUPS, 19, R.drawable.ic_right_menu_groups),
        SETUP_DRIVER(R.string.MENU_SETUP_TASKS, 20, R.drawable.ic_right_menu_tasks),
        SHARE(R.string.MENU_SHARE, 21, android.R.drawable.ic_menu_share),
        DEBUG_LOGS(R.string.MENU_SEND_LOGS, 22, R.drawable.ic_tab_trips_active),
        ADD_DEVICE(R.string.MENU_ADD_DEVICES, 23, R.drawable.ic_right_menu_add_new_device);

        private int labelRes;
        private final int iconRes;

        MenuEntry(int labelRes, int id, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }

    private void initializeDefaults() {
    }

    /**
     * The bind uses BIND_AUTO_CREATE, so the service is created if it is not running; the result
     * arrives in onServiceConnected.
     */
    private void bindDataService() {
        if (!serviceBindRequested) {
            Intent bindIntent = new Intent(this, DataService.class);
            bindService(bindIntent, this, BIND_AUTO_CREATE);
            Log.i("BindingService", "dataService");
            serviceBindRequested = true;
        }
    }

    private void unbindDataService() {
        // The counter is decremented on every stop, but unbinding happens only once it reaches
        // zero and the service is actually bound, which also allows a later bind.
        if (--startCount <= 0) {
            if (serviceBound) {
                unbindService(this);
                serviceBound = false;
                serviceBindRequested = false;
            }
        }
    }

    /**
     * Vehicle-alert count from getMenuIconDrawable, shown on the VEHICLE_MANAGEMENT row.
     */
    private int vehicleBadgeCount;

    /**
     * For owner and dispatch roles this recomputes both badge counts from the stored vehicles,
     * sets the launcher icon badge to the setup-task count, and returns a hamburger icon showing
     * their sum; other roles get the plain icon and leave both counts unchanged.
     */
    protected Drawable getMenuIconDrawable() {
        String role = prefs.getString("role", "");
        if (role.equals("owner") || role.equals("dispatch")) {
            ArrayList<Vehicle> vehicles = new ArrayList<>();
            vehicles.addAll(UBIApplication.getDataStore().getVehicles());

            // setting drivers badge count
            badgeCount = RoleUtils.countPendingSetupTasks(vehicles);
            // ShortcutBadger sets the launcher badge; a count of 0 clears it.
            if (badgeCount > 0) {
                me.leolin.shortcutbadger.ShortcutBadger.applyCount(UBIApplication.getAppContext(), badgeCount);
            } else {
                me.leolin.shortcutbadger.ShortcutBadger.applyCount(UBIApplication.getAppContext(), 0);
            }

            vehicleBadgeCount = RoleUtils.countVehicleAlerts(vehicles);

            // The badge shows the sum of both counts, so 2 pending setup tasks and 1 vehicle alert
            // show 3.
            if (badgeCount > 0 || vehicleBadgeCount > 0) {
                return buildBadgeIcon(badgeCount + vehicleBadgeCount);
            }
            return ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_menu);

        } else {
            return ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_menu);
        }
    }

    /**
     * Reuses the BadgeDrawable layer from the hamburger_badger resource for counts under 10; for
     * larger counts, or if that layer is not a BadgeDrawable, a new one is created.
     */
    private Drawable buildBadgeIcon(final int count) {
        LayerDrawable icon = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.hamburger_badger);
        Drawable itemBadgeDrawable = icon.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable badge;

        if (itemBadgeDrawable != null && itemBadgeDrawable instanceof BadgeDrawable && count < 10) {
            badge = (BadgeDrawable) itemBadgeDrawable;
        } else {
            badge = new BadgeDrawable(this, 2.0f, R.color.menu_red);
        }
        badge.setCount(count);

        // The layer drawable is mutated before its badge layer is replaced, so other drawables
        // loaded from the same resource keep their own layers.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
        return icon;
    }

    /**
     * Marks the service bound, stores the binder in the static field, then passes on any vehicle
     * or vehicle id that was set before the connection.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceBound = true;
        dataServiceBinder = (DataService.DataServiceBinder) service;
        if (pendingVehicle != null) {
            dataServiceBinder.setVehicle(pendingVehicle);
            pendingVehicle = null;
        }

        // The id is delivered after any pending vehicle object, so when both are waiting the id is
        // applied last.
        if (pendingVehicleId != 0) {
            dataServiceBinder.setVehicleId(pendingVehicleId);
            pendingVehicleId = 0;
        }

        Log.i("Service BOUND", name.flattenToString());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binder reference is kept after a disconnect; only serviceBound is cleared.
        serviceBound = false;
        Log.i("Service UnBOuND", name.flattenToShortString());
    }

    /**
     * Finishes this activity unless UBIApplication.shouldStayOpen returns true; callers still
     * start their next activity afterwards.
     */
    private void finishIfNotLoggedIn() {
        if (!UBIApplication.shouldStayOpen(this))
            MainActivity.this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // As in onPause, a waiting vehicle is passed to the binder before state is saved.
        if (this.pendingVehicle != null && dataServiceBinder != null) {
            dataServiceBinder.setVehicle(this.pendingVehicle);
            this.pendingVehicle = null;
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers the HockeyApp crash handler on each resume; reports upload automatically and carry
     * the recent-screen history, the crash-data vehicle id and account details.
     */
    private void initCrashReporting() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {

            @Override
            public String getDescription() {
                try {
                    String screens = "";
                    // The stored set is copied into a TreeSet, so the screens are sorted as
                    // strings.
                    TreeSet<String> screenHistory = new TreeSet<>(prefs.getStringSet("crash_data_recent_screens", new TreeSet<String>()));

                    // Takes the last element each time, so the lines come out in descending string
                    // order; a set of "a" and "b" gives "b\na\n".
                    while (screenHistory.size() > 0) {
                        screens += screenHistory.last() + "\n";
                        screenHistory.remove(screenHistory.last());
                    }
                    // The vehicle id defaults to -1 when none has been stored.
                    String logs = "Current Vehicle =" + prefs.getLong("crash_data_vehicle_id", -1) + "\n" + screens;
                    // The screen history is removed after being read, so the next report starts
                    // from an empty list.
                    prefs.edit().remove("crash_data_recent_screens").apply();
                    return logs;
                } catch (Exception e) {
                    // Any failure while building the description is reported in its place as the
                    // stack trace text, prefixed with "Crash!: ".
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    PrintStream printStream = new PrintStream(outputStream);
                    e.printStackTrace(printStream);
                    printStream.close();
                    return "Crash!: " + outputStream.toString();
                }
            }

            @Override
            public String getUserID() {
                // Sends three lines: account, role and URL, with "-" for each value not stored.
                return prefs.getString("logged_in_account", "-") + "\n" + prefs.getString("role", "-") + "\n" + prefs.getString("url", "-");
            }

            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }

        });
    }

    /**
     * Automatic calls upload only when the last attempt was more than 86,400,000 ms (24 hours)
     * ago; a last send 25 hours ago gives 90,000,000 ms and uploads.
     */
    private void sendLogs(Integer requestCode) {
        final Boolean showToasts = requestCode == SEND_LOGS_MANUAL_REQUEST; // force log sending by debug button
        // A last_files_send that was never stored reads as 0, so the first automatic call always
        // uploads.
        boolean needsSend = System.currentTimeMillis() - prefs.getLong("last_files_send", 0) > 86400000L;
        if (needsSend || showToasts) {
            spiceManager.execute(
                    new LogUploadRequest(FileUtils.getLogDirectory() + "/ModusLog.zip"),
                    new RequestListener() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // Failure also stamps the time, so an automatic upload that failed
                            // waits a full day before trying again.
                            prefs.edit().putLong("last_files_send", System.currentTimeMillis()).apply();
                            if (showToasts)
                                Toast.makeText(getApplicationContext(), R.string.send_logs_failure_toast, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onRequestSuccess(Object result) {
                            prefs.edit().putLong("last_files_send", System.currentTimeMillis()).apply();
                            if (showToasts)
                                Toast.makeText(getApplicationContext(), R.string.send_logs_success_toast, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Subclasses call this after vehicle data changes to rebuild the badged menu icon and redraw
     * the rows; the list of entries itself is not rebuilt.
     */
    protected void refreshMenu() {
        menuButton.setImageDrawable(getMenuIconDrawable());
        menuAdapter.notifyDataSetChanged();
    }

}
