/*
 * Holds one trip as parsed from JSON and turns its raw coordinate lists into map types. Route and
 * speeding stretches arrive as [latitude, longitude] arrays. getRoute, getSpeedingRoutes and
 * getMonitorSpeedingRoutes convert them through toLatLngs and toPolylines, building new lists on
 * every call. getEventIcon maps a point's type string to its drawable. TripPoint holds a single
 * start, stop or event point, and its equality ignores which copy of the trip it came from.
 */
package com.obromex.dd.networking.model;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.ubi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One trip of a unit. Times are epoch milliseconds; distance is in km, speeds in km/h, fuel in
 * litres and idle time in seconds. Route coordinates are [latitude, longitude] pairs.
 */
public class Trip {

    /** Types of trip points. */
    public interface EventType {
        /**
         * START and STOP have no case in getEventIcon and get the generic marker, as does any type
         * added here without a case there.
         */
        String START = "start";
        String STOP = "stop";
        String SPEEDING = "speeding";
        String MONITOR_SPEEDING = "monitor_speeding";
        String HARD_BRAKING = "hard_braking";
        String HARD_ACCELERATION = "hard_acceleration";
        String HARD_CORNERING = "hard_cornering";
        String IDLING = "idling";
        String DAILY_MILEAGE = "daily_mileage";
        String DRIVING_TIME = "driving_time";
    }

    private long id;
    private long vehicleId;
    /**
     * 0 for an untagged trip.
     */
    private int tagId;
    private long start;
    private long end;
    private double distance;
    private long idleTime;
    private int eventsCount;
    private double maxSpeed;
    private double averageSpeed;
    private float fuel;
    private boolean speedHidden;
    /** "normal", "unusual" or "impossible". */
    private String tripType = "normal";
    private boolean notMine;
    private List<TripPoint> points = new ArrayList<>();
    private List<double[]> route = new ArrayList<>();
    private List<List<double[]>> speedingRoutes = new ArrayList<>();
    private List<List<double[]>> monitorSpeedingRoutes = new ArrayList<>();
    private List<RouteNotMatched> routesNotMatched = new ArrayList<>();
    /** Keys of the FeedbackItems this trip earned. */
    private List<String> feedback = new ArrayList<>();

    /** The marker / dialog icon for a point type. */
    public static int getEventIcon(String type) {
        // A switch on a null String throws NullPointerException, so a null type is answered with
        // the generic marker first.
        if (type == null) {
            return R.drawable.marker_event_other;
        }
        // For example, "hard_braking" gives marker_event_braking, while "start", "stop" and any
        // unknown text fall to the default.
        switch (type) {
            case EventType.SPEEDING:
                return R.drawable.marker_event_speeding;
            case EventType.MONITOR_SPEEDING:
                return R.drawable.ic_speed_monitor_map;
            case EventType.HARD_BRAKING:
                return R.drawable.marker_event_braking;
            case EventType.HARD_ACCELERATION:
                return R.drawable.marker_event_acceleration;
            case EventType.HARD_CORNERING:
                return R.drawable.marker_event_cornering;
            case EventType.IDLING:
                return R.drawable.marker_event_idling;
            case EventType.DAILY_MILEAGE:
                return R.drawable.marker_event_mileage;
            case EventType.DRIVING_TIME:
                return R.drawable.marker_event_driving_time;
            default:
                return R.drawable.marker_event_other;
        }
    }

    /**
     * Package-private so that BoundaryItem can share it. c[0] is read as latitude and c[1] as
     * longitude, and any further elements are ignored. For example, [[19.4, -99.1]] becomes one
     * LatLng(19.4, -99.1), and a null input gives an empty list.
     */
    static ArrayList<LatLng> toLatLngs(List<double[]> coordinates) {
        ArrayList<LatLng> list = new ArrayList<>();
        if (coordinates != null) {
            for (double[] c : coordinates) {
                list.add(new LatLng(c[0], c[1]));
            }
        }
        return list;
    }

    /**
     * Each stretch becomes its own polyline, so separate speeding stretches are not joined on the
     * map. Null routes give an empty list, and a null stretch gives an empty polyline.
     */
    private static List<ArrayList<LatLng>> toPolylines(List<List<double[]>> routes) {
        List<ArrayList<LatLng>> list = new ArrayList<>();
        if (routes != null) {
            for (List<double[]> r : routes) {
                list.add(toLatLngs(r));
            }
        }
        return list;
    }

    public long getId() {
        return id;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    /**
     * A start of 0, the value when JSON omits it, gives the epoch date.
     */
    public Date getStartDate() {
        return new Date(start);
    }

    public Date getEndDate() {
        return new Date(end);
    }

    public double getDistance() {
        return distance;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public int getEventsCount() {
        return eventsCount;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public float getFuel() {
        return fuel;
    }

    public boolean isSpeedHidden() {
        return speedHidden;
    }

    /**
     * If parsing leaves the field null, this still yields "normal".
     */
    public String getTripType() {
        return tripType != null ? tripType : "normal";
    }

    public boolean isNotMine() {
        return notMine;
    }

    public void setNotMine(boolean notMine) {
        this.notMine = notMine;
    }

    /**
     * A null list yields a fresh empty one that is not stored, so adding to it does not change the
     * trip.
     */
    public List<TripPoint> getPoints() {
        return points != null ? points : new ArrayList<>();
    }

    public void setPoints(List<TripPoint> points) {
        this.points = points;
    }

    /**
     * Converted anew on each call, so edits to the returned list never reach the trip.
     */
    public List<LatLng> getRoute() {
        return toLatLngs(route);
    }

    public List<ArrayList<LatLng>> getSpeedingRoutes() {
        return toPolylines(speedingRoutes);
    }

    public List<ArrayList<LatLng>> getMonitorSpeedingRoutes() {
        return toPolylines(monitorSpeedingRoutes);
    }

    public List<RouteNotMatched> getRoutesNotMatched() {
        return routesNotMatched;
    }

    public List<String> getFeedback() {
        return feedback;
    }

    /**
     * A point of a trip: a start, stop or driving event. speed is in km/h; value is the event's
     * own measure (the limit for speeding, km for daily mileage, minutes for driving time).
     */
    public static class TripPoint {
        private long tripId;
        private String type;
        private double latitude;
        private double longitude;
        private long time;
        private String title;
        private String address;
        private double speed;
        private double value;

        public long getTripId() {
            return tripId;
        }

        public void setTripId(long tripId) {
            this.tripId = tripId;
        }

        public String getType() {
            return type;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public LatLng getLatLng() {
            return new LatLng(latitude, longitude);
        }

        public Date getTime() {
            return new Date(time);
        }

        public String getTitle() {
            return title;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public double getSpeed() {
            return speed;
        }

        public double getValue() {
            return value;
        }

        /** The same point of a trip, from whichever copy of the trip (server answer or store). */
        @Override
        public boolean equals(Object o) {
            // Only time, position and type are compared, so copies that differ in tripId, title,
            // address, speed or value still match. Latitude and longitude compare as exact
            // doubles.
            if (!(o instanceof TripPoint)) return false;
            TripPoint p = (TripPoint) o;
            return time == p.time && latitude == p.latitude && longitude == p.longitude && Objects.equals(type, p.type);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields as equals, so equal points from either copy hash alike
            // in sets and maps.
            return Objects.hash(type, time, latitude, longitude);
        }
    }
}
