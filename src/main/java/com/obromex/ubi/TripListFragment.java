/*
 * Lists a vehicle's trips, fetched afresh on each resume, and shows an empty-state text when there
 * are none. onResume picks the vehicle id and sends a trips request through the host
 * MainActivity's spice manager. The listener feeds showTrips, which refills the shared list that
 * TripAdapter reads. The host must be a MainActivity.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.requests.TripsRequest;
import com.obromex.dd.networking.responses.TripsResponse;
import com.obromex.ubi.utils.ErrorHandler;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The active vehicle's trips from the server, each row with date and distance; a tap opens
 * TripDetailActivity. With the "showNotMineTrips" argument it lists the trips flagged not mine
 * (TripsNotMineActivity), otherwise it is DriverActivity's trips tab.
 */
public class TripListFragment extends Fragment {

    /**
     * Read by TripAdapter. Only showTrips changes it, and each change is followed by a notify.
     */
    private final List<Trip> trips = new ArrayList<>();
    private final TripAdapter adapter = new TripAdapter();
    private TextView emptyView;
    /**
     * Chosen in onResume and read again when a row is tapped.
     */
    private long vehicleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_list, container, false);
        RecyclerView list = view.findViewById(R.id.rvTrips);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.tvNoTrips);
        return view;
    }

    /**
     * Reloads on every resume, so a trip flagged in TripDetailActivity moves lists on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // The "_id" argument when given, else the active vehicle, else the session's vehicle.
        vehicleId = getArguments() != null ? getArguments().getLong("_id", 0) : 0;
        if (vehicleId == 0)
            vehicleId = activity.getActiveVehicle().getId();
        if (vehicleId == 0)
            vehicleId = UBIApplication.getPreferences().getLong("vehicle_id", 0);
        // Without arguments this is the normal trips list, not the flagged one.
        boolean notMine = getArguments() != null && getArguments().getBoolean("showNotMineTrips", false);

        activity.spiceManager.execute(new TripsRequest(vehicleId, notMine), new RequestListener<TripsResponse>() {
            @Override
            public void onRequestSuccess(TripsResponse response) {
                // An answer can arrive after the fragment has left its activity. Returning early
                // avoids a null getActivity and dead views.
                if (!isAdded()) return;
                // An empty error message means success, as for the other responses.
                if (TextUtils.isEmpty(response.getError().getMessage())) {
                    showTrips(response.getTrips());
                } else {
                    Toast.makeText(getActivity(), response.getError().getMessage(), Toast.LENGTH_LONG).show();
                    // An error message clears the old rows and shows the empty text.
                    showTrips(null);
                }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                if (!isAdded()) return;
                ErrorHandler.handle(e, getActivity(), "");
                // A failed request also empties the list, so rows from an earlier load do not stay
                // on screen.
                showTrips(null);
            }
        });
    }

    /**
     * Null stands for no trips. The list is emptied either way, and the empty text shows when
     * nothing remains.
     */
    private void showTrips(List<Trip> result) {
        trips.clear();
        if (result != null)
            trips.addAll(result);
        // A full refresh is used because the whole list may have changed.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(trips.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner class, so it reads the fragment's trips directly and uses the fragment's getString
     * and startActivity.
     */
    private class TripAdapter extends RecyclerView.Adapter<TripHolder> {
        @Override
        public TripHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TripHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip, parent, false));
        }

        @Override
        public void onBindViewHolder(TripHolder holder, int position) {
            final Trip trip = trips.get(position);
            // Builds a new medium-date, short-time formatter for each row, in the device's default
            // locale.
            holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(trip.getStartDate()));
            // Trips hold kilometres; imperial units show miles.
            boolean metric = UnitUtils.isMetric();
            double distance = metric ? trip.getDistance() : UnitUtils.kilometersToMiles(trip.getDistance());
            holder.distance.setText(UnitUtils.getDecimalFormat().format(distance) + " "
                    + getString(metric ? R.string.km : R.string.mile));
            // The listener is set again on each bind, so a recycled row opens the trip it now
            // shows.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), TripDetailActivity.class);
                // vehicleId is read when the row is tapped, so the detail screen gets the id
                // chosen at the latest resume.
                intent.putExtra("_id", vehicleId);
                intent.putExtra("tripId", trip.getId());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return trips.size();
        }
    }

    /**
     * Keeps a row's two text views so that binding does not search the view tree again.
     */
    private static class TripHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView distance;

        TripHolder(View view) {
            super(view);
            date = view.findViewById(R.id.tvTripDate);
            distance = view.findViewById(R.id.tvTripDistance);
        }
    }
}
