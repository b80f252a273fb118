/*
 * Shows the recalls of one vehicle in a swipeable list split into a current and a history section.
 * The vehicle id comes from saved state or the launching intent, and a vehicle lookup fills the
 * name and photo header. Pull-to-refresh and onResume drive loadRecalls, which tries the network
 * and then the cache. populateRecalls flattens the result into the items list that the adapter
 * reads directly, mixing String section labels with Recall objects. Tapping a row opens
 * RecallActivity, and a swiped non-history row exposes a delete button that sends a delete request
 * and then reloads the list.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.obromex.dd.local.requests.CachedRecallsRequest;
import com.obromex.dd.local.requests.VehicleByIdRequest;
import com.obromex.dd.networking.requests.DeleteRecallRequest;
import com.obromex.dd.networking.requests.RecallsRequest;
import com.obromex.dd.networking.responses.RecallsResponse;
import com.obromex.dd.networking.model.Recall;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.customviews.DividerItemDecoration;
import com.obromex.ubi.utils.DimenUtils;
import com.obromex.ubi.utils.ErrorHandler;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

public class RecallsListActivity extends MainActivity {
    /**
     * Stays 0 when neither saved state nor the intent carries "_id", because getLongExtra falls
     * back to 0; every recall request and the RecallActivity launch use this value.
     */
    private long vehicleId = 0;
    private BGARefreshLayoutWithHolder refreshLayout;
    /**
     * Adapter positions index straight into this list, which populateRecalls rebuilds on each
     * successful load; it starts empty so the adapter can report zero rows before the first load.
     */
    private ArrayList<Object> items;
    private RecallsAdapter adapter;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_recalls_list);
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.title_recall_notice));
        items = new ArrayList<>();

        // Saved state is checked first so a recreated activity keeps the same vehicle; "_id" is
        // the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            vehicleId = savedInstanceState.getLong("_id");
        } else if (getIntent() != null) {
            vehicleId = getIntent().getLongExtra("_id", 0);
        }
        findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);
        refreshLayout = findViewById(R.id.lRefresh);
        RecyclerView lRecalls = findViewById(R.id.rvRecalls);
        lRecalls.setLayoutManager(new LinearLayoutManager(this));
        lRecalls.addItemDecoration(new DividerItemDecoration(this, R.color.white, 1));
        adapter = new RecallsAdapter();
        emptyView = findViewById(R.id.tvNoData);
        lRecalls.setAdapter(adapter);

        // A failed lookup does nothing, so the name and photo views keep their layout defaults.
        spiceManager.execute(new VehicleByIdRequest(vehicleId), new RequestListener<Vehicle>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Vehicle vehicle) {
                showVehicle(vehicle);
            }

            // The vehicle is passed to setCrashDataVehicle, but the name and photo are then read
            // from getActiveVehicle(), not from the vehicle argument.
            private void showVehicle(Vehicle vehicle) {
                setCrashDataVehicle(vehicle);
                TextView tvName = findViewById(R.id.tvName);
                tvName.setText(getActiveVehicle().getName());
                ImageView ivVehicleImage = findViewById(R.id.imagePhoto);
                DimenUtils.loadVehicleImage(ivVehicleImage, getActiveVehicle().getPhotoUrl());
            }
        });

        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
                loadRecalls();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
                // Returning false turns down load-more, so the list has no paging and each refresh
                // replaces the whole list.
                return false;
            }
        });
    }

    /**
     * Tries the network first and falls back to the cached recalls for the same vehicle. Every
     * outcome (network, cache, or both failing) calls refreshLayout.endRefreshing() once.
     */
    private void loadRecalls() {
        // The indicator is also started here because loadRecalls is called from a delete success
        // as well as from the refresh delegate.
        refreshLayout.beginRefreshing();
        spiceManager.execute(new RecallsRequest(vehicleId),
                new RequestListener<RecallsResponse>() {

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // Fall back to the locally stored recalls
                        spiceManager.execute(new CachedRecallsRequest(vehicleId), new RequestListener<RecallsResponse>() {

                            @Override
                            public void onRequestFailure(SpiceException e) {
                                refreshLayout.endRefreshing();
                            }

                            @Override
                            public void onRequestSuccess(RecallsResponse recallsResponse) {
                                onRecallsLoaded(recallsResponse);
                            }
                        });
                    }

                    @Override
                    public void onRequestSuccess(RecallsResponse recallsResponse) {
                        onRecallsLoaded(recallsResponse);
                    }

                    // The network path and the cache path both finish here, so both results are
                    // rendered the same way.
                    public void onRecallsLoaded(RecallsResponse recallsResponse) {
                        populateRecalls(recallsResponse);
                        refreshLayout.endRefreshing();
                    }
                });
    }

    /**
     * When getRecalls() is null nothing changes: items, the adapter and the empty view keep their
     * previous state. For example, two current recalls and one history recall give items =
     * ["current", r1, r2, "history", r3], which is five rows. A null or empty section adds no
     * header.
     */
    private void populateRecalls(RecallsResponse recallsResponse) {
        if (recallsResponse.getRecalls() != null) {
            items.clear();
            if (recallsResponse.getRecalls().getCurrent() != null && recallsResponse.getRecalls().getCurrent().size() > 0) {
                items.add("current");
                items.addAll(recallsResponse.getRecalls().getCurrent());
            }
            if (recallsResponse.getRecalls().getHistory() != null && recallsResponse.getRecalls().getHistory().size() > 0) {
                items.add("history");
                items.addAll(recallsResponse.getRecalls().getHistory());
            }
            // The adapter is notified before the empty-view check, so the list redraws with the
            // new items whatever that check decides.
            adapter.notifyDataSetChanged();
            // The no-recalls message shows only when both sections are null or empty, because no
            // header is added in that case.
            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getString(R.string.Recalls_no_current_recalls_message));
            } else if (recallsResponse.getRecalls().getCurrent() != null
                    && recallsResponse.getRecalls().getCurrent().size() > 0) {
                emptyView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the list is reloaded when returning from RecallActivity.
        refreshLayout.beginRefreshing();
        AnalyticsTracker.trackScreen(this, "Factory Recalls Screen");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides the reverse way of the forward transition used when a recall is opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the same "_id" key that onCreate reads back.
        outState.putLong("_id", vehicleId);
        super.onSaveInstanceState(outState);
    }

    /**
     * The view type is chosen from the element type in items, and SwipeLayout handles the
     * swipe-to-reveal behaviour of each row.
     */
    class RecallsAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
        final int itemViewType = 0;
        final int headerViewType = 1;
        final LayoutInflater inflater;

        private RecallsAdapter() {
            super();
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Headers and recalls use different layouts, and only the item layout holds the
            // SwipeLayout and the delete button.
            if (viewType == headerViewType) {
                final View v = inflater.inflate(R.layout.recall_list_header, parent, false);
                return new HeaderViewHolder(v);
            }
            final View v = inflater.inflate(R.layout.recall_list_item, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The casts rely on the holder having been created for the same view type that
            // getItemViewType returns for this position.
            if (getItemViewType(position) == headerViewType) {
                bindHeader((HeaderViewHolder) holder, position);
            } else {
                bindItem((ItemViewHolder) holder, position);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Section headers are stored as plain strings among the recalls
            if (items.get(position) instanceof String) {
                return headerViewType;
            } else {
                return itemViewType;
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every position reports the same SwipeLayout id, found in the item layout.
            return R.id.lSwipe;
        }

        private void bindItem(final ItemViewHolder holder, final int position) {
            // The cast holds because this method is reached only when the element is not a String.
            final Recall recall = (Recall) items.get(position);
            holder.code.setText(recall.getCode());
            holder.description.setText(recall.getDescription());

            // Holders are recycled, so a row left swiped open by an earlier binding is closed
            // before reuse.
            holder.swipeLayout.close();
            // History recalls cannot be swiped, which hides the delete button for them; the check
            // uses the recall's own status string, not its section.
            if (recall.getStatus().equals("history")) {
                holder.swipeLayout.setSwipeEnabled(false);
            } else {
                holder.swipeLayout.setSwipeEnabled(true);
            }

            // The recall itself goes in as an extra, together with the vehicle id, so
            // RecallActivity gets its data without another lookup.
            holder.content.setOnClickListener(v -> {
                Intent intent = new Intent(RecallsListActivity.this, RecallActivity.class);
                intent.putExtra("_id", vehicleId);
                intent.putExtra("recallInfo", recall);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });

            holder.deleteButton.setOnClickListener(v -> {
                // The button stays disabled while the request is pending, which blocks repeated
                // deletes; both outcomes enable it again.
                holder.deleteButton.setEnabled(false);
                // The request takes the vehicle id from getActiveVehicle(), not from the vehicleId
                // field.
                spiceManager.execute(new DeleteRecallRequest(getActiveVehicle().getVehicleId(), recall.getId()),
                        new RequestListener<String>() {

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                holder.deleteButton.setEnabled(true);
                                ErrorHandler.handle(spiceException, RecallsListActivity.this ,"");
                            }

                            @Override
                            public void onRequestSuccess(String response) {
                                onDeleteSuccess(response);
                            }

                            // The recall is removed locally by object match, and loadRecalls
                            // also reloads the list, which rebuilds items when it completes.
                            public void onDeleteSuccess(String response) {
                                loadRecalls();
                                holder.deleteButton.setEnabled(true);
                                items.remove(recall);
                                notifyDataSetChanged();
                            }
                        });
            });
        }

        private void bindHeader(final HeaderViewHolder holder, final int position) {
            // Only the "current" label gets the current styling; any other header string is
            // rendered as the history section.
            if (items.get(position).equals("current")) {
                holder.header.setBackgroundColor(ContextCompat.getColor(RecallsListActivity.this, R.color.RecallsList_header));
                holder.title.setText(getString(R.string.Recalls_header_current));
            } else {
                holder.header.setBackgroundColor(ContextCompat.getColor(RecallsListActivity.this, R.color.blue));
                holder.title.setText(getString(R.string.Recalls_header_history));
            }
        }
    }

    /**
     * Holds the title and the container whose background bindHeader colours for each section.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View header;

        private HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvTitle);
            header = view.findViewById(R.id.llRecallHeader);
        }
    }

    /**
     * Looks up each row view once in the constructor, so bindItem can reach them without searching
     * on every bind.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView code;
        final TextView description;
        final Button deleteButton;
        final View content;
        final SwipeLayout swipeLayout;

        private ItemViewHolder(View view) {
            super(view);
            content = view.findViewById(R.id.lContent);
            code = view.findViewById(R.id.tvCode);
            description = view.findViewById(R.id.tvDescription);
            deleteButton = view.findViewById(R.id.btnDelete);
            swipeLayout = view.findViewById(R.id.lSwipe);
        }
    }

}
