package com.obromex.ubi.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obromex.dd.networking.ServerClient;
import com.obromex.dd.networking.model.CategoriesStateSpec;
import com.obromex.dd.networking.model.DriverInfo;
import com.obromex.dd.networking.model.FeedbackItem;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripTag;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.RecallsResponse;
import com.obromex.ubi.DeviceStateEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's local store: one table of (kind, id, json) rows, each row one object as Gson JSON.
 * Kinds hold one object per id (vehicle, trip, tag, driver, recalls, ...) or, under id
 * 0, one whole list (feedback, categories_&lt;filter&gt;).
 */
public class AppDataStore extends SQLiteOpenHelper {
    private static final String TAG = "AppDataStore";
    private static final String TABLE = "store";

    private final ExecutorService eventSender = Executors.newSingleThreadExecutor();

    public AppDataStore(Context context) {
        super(context, "ubi_store.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (kind TEXT NOT NULL, id INTEGER NOT NULL, "
                + "json TEXT NOT NULL, PRIMARY KEY (kind, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    // Generic rows

    /** Stores value as the row (kind, id), replacing any earlier one. */
    public void put(String kind, long id, Object value) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("id", id);
        values.put("json", ServerClient.GSON.toJson(value));
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The row (kind, id) parsed as type, or null when there is none. */
    public <T> T get(String kind, long id, Type type) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"json"}, "kind = ? AND id = ?",
                new String[]{kind, String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? ServerClient.GSON.fromJson(c.getString(0), type) : null;
        }
    }

    /** Every row of kind, in id order. */
    public <T> List<T> list(String kind, Class<T> type) {
        List<T> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"json"}, "kind = ?",
                new String[]{kind}, null, null, "id")) {
            while (c.moveToNext()) {
                result.add(ServerClient.GSON.fromJson(c.getString(0), type));
            }
        }
        return result;
    }

    /** Removes every row of kind; with a null kind, everything. */
    public void clear(String kind) {
        if (kind == null) {
            getWritableDatabase().delete(TABLE, null, null);
        } else {
            getWritableDatabase().delete(TABLE, "kind = ?", new String[]{kind});
        }
    }

    // Vehicles

    public List<Vehicle> getVehicles() {
        return list("vehicle", Vehicle.class);
    }

    public void saveVehicle(Vehicle vehicle) {
        put("vehicle", vehicle.getId(), vehicle);
    }

    public Vehicle getVehicle(long id) {
        return get("vehicle", id, Vehicle.class);
    }

    /** False for a unit that is not stored. */
    public boolean isInTrip(long vehicleId) {
        Vehicle vehicle = getVehicle(vehicleId);
        return vehicle != null && vehicle.isInTrip();
    }

    // Trips

    public void saveTrip(Trip trip) {
        put("trip", trip.getId(), trip);
    }

    public void saveTrips(List<Trip> trips) {
        for (Trip trip : trips) {
            saveTrip(trip);
        }
    }

    public Trip getTrip(long id) {
        return get("trip", id, Trip.class);
    }

    /** Replaces the points of a stored trip; points of a trip that is not stored are not kept. */
    public void saveTripPoints(long tripId, List<Trip.TripPoint> points) {
        Trip trip = getTrip(tripId);
        if (trip != null) {
            trip.setPoints(points);
            saveTrip(trip);
        }
    }

    // Per-unit data

    public DriverInfo getDriverInfo(long vehicleId) {
        return get("driver", vehicleId, DriverInfo.class);
    }

    public void saveDriverInfo(long vehicleId, DriverInfo driverInfo) {
        put("driver", vehicleId, driverInfo);
    }

    public RecallsResponse.Recalls getRecalls(long vehicleId) {
        return get("recalls", vehicleId, RecallsResponse.Recalls.class);
    }

    public void saveRecalls(long vehicleId, RecallsResponse.Recalls recalls) {
        put("recalls", vehicleId, recalls);
    }

    // Account-wide lists

    public TripTag getTag(int id) {
        return get("tag", id, TripTag.class);
    }

    /** Every stored tag, in id order. */
    public List<TripTag> getTags() {
        return list("tag", TripTag.class);
    }

    /** Replaces the whole tag list, in one transaction. */
    public void saveTags(List<TripTag> tags) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            clear("tag");
            for (TripTag tag : tags) {
                put("tag", tag.getId(), tag);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Empty when none are stored. */
    public ArrayList<FeedbackItem> getFeedbackItems() {
        ArrayList<FeedbackItem> items = get("feedback", 0, new TypeToken<ArrayList<FeedbackItem>>() {}.getType());
        return items != null ? items : new ArrayList<>();
    }

    public void saveFeedbackItems(List<FeedbackItem> items) {
        put("feedback", 0, items);
    }

    /** The trip-log counts stored for a TripLogFilter key; empty when none are stored. */
    public ArrayList<CategoriesStateSpec> getCategoriesStates(String filter) {
        ArrayList<CategoriesStateSpec> states = get("categories_" + filter, 0,
                new TypeToken<ArrayList<CategoriesStateSpec>>() {}.getType());
        return states != null ? states : new ArrayList<>();
    }

    public void saveCategoriesStates(String filter, List<CategoriesStateSpec> states) {
        put("categories_" + filter, 0, states);
    }

    // Device events

    /**
     * Posts the event to the server on a background thread. A failure is only logged: the event
     * describes a moment that has passed.
     */
    public void sendDeviceEvent(DeviceStateEvent event, long accountId) {
        eventSender.execute(() -> {
            try {
                ServerClient.call("POST", "/accounts/" + accountId + "/events", event, JsonObject.class);
            } catch (Exception e) {
                Log.w(TAG, "Device event " + event.getState() + " not sent: " + e);
            }
        });
    }
}
