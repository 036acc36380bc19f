/*
 * Shows personal "lost" adverts in a list that grows as it is scrolled to its end and reloads on a
 * pull or a new search. PersonalViewModel makes the network calls. This fragment observes the view
 * model's loading flag, which drives the spinner and holds back paging, and its latest page, whose
 * adverts are appended unless their id is already listed. The searching flag and the saved query
 * decide whether a reload or a further page uses the plain list or the search. onCreateView must
 * run before onActivityCreated, because the observers write into the list and adapter it builds.
 */
package com.projects.twyn.yannapoche.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.activities.ViewAdvertActivity;
import com.projects.twyn.yannapoche.adapters.AdvertAdapter;
import com.projects.twyn.yannapoche.models.Advert;
import com.projects.twyn.yannapoche.utils.ConnectivityManager;
import com.projects.twyn.yannapoche.utils.Event;
import com.projects.twyn.yannapoche.utils.EventBus;
import com.projects.twyn.yannapoche.utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the adverts of the "lost" category, fed page by page from PersonalViewModel and
 * filtered by search queries that arrive on the event bus.
 */
public class LostFragment extends Fragment {

    /**
     * Set once in onCreate and used for every view-model call, toast, adapter and intent in this
     * class.
     */
    private Context context;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refresh;
    private AdvertAdapter adapter;
    private List<Advert> adverts;
    private PersonalViewModel viewModel;

    /**
     * Mirrors the view model's loading flag and also gates paging: onScrolled asks for no page
     * while it is true, and sets it itself right after a request so that a burst of scroll events
     * sends only one.
     */
    private boolean isLoading = false;
    /**
     * Page last received, replaced by each response's page; loadMore asks for the one after it.
     */
    private int currentPage = 1;
    /**
     * Taken from each response; while it is false, loadMore sends nothing.
     */
    private boolean hasNext = false;

    /**
     * True while the list shows search results, from applyQuery until a pull to refresh, so that
     * scroll pages go on with the search.
     */
    private boolean searching = false;
    /**
     * Text of the last query from the bus, reused by loadMore so later search pages match the
     * first.
     */
    private String query = "";

    /**
     * Takes no arguments, so every instance starts on page 1 of the plain list.
     */
    public static LostFragment newInstance() { return new LostFragment(); }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lost_fragment, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);
        refresh = v.findViewById(R.id.refresh);
        // Builds the list and adapter before the observers in onActivityCreated can write into
        // them.
        initAdverts();
        initSwipeRefresh();
        subscribeToBus();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(PersonalViewModel.class);
        // Offline, the observers are still attached but no page is asked for, so a refresh once the
        // connection is back fills the list.
        if (!ConnectivityManager.checkInternetConnection(context)) {
            showToast(getString(R.string.internet));
        }
        // isLoading() is called before getAdverts because getAdverts, when offline, sets the
        // loading LiveData that only isLoading() creates.
        viewModel.isLoading().observe(this, loading -> {
            if (loading != null) {
                isLoading = loading;
                refresh.setRefreshing(isLoading);
            }
        });
        // The category and page matter only on the view model's first call; later calls return the
        // LiveData already there, which replays its last page to this new observer.
        viewModel.getAdverts(context, "lost", currentPage).observe(this, response -> {
            if (response != null && response.getAdverts() != null) {
                // Taking the server's page keeps currentPage right after a refresh, which asks for
                // page 1 whatever currentPage held.
                currentPage = response.getPage();
                hasNext = response.isHasNextPage();
                insertAdverts(response.getAdverts());
            }
        });
    }

    private void initSwipeRefresh() {
        refresh.setOnRefreshListener(() -> {
            // A pull ends a search: page 1 of the plain list comes again.
            searching = false;
            refresh();
        });
    }

    private void subscribeToBus() {
        EventBus.subscribe(5, this, item -> {
            // Only an Event of subject 127 that carries data reaches applyQuery; anything else on
            // channel 5 is dropped.
            if (item instanceof Event && ((Event) item).getData() != null && ((Event) item).getSubject() == 127) {
                applyQuery(((Event) item).getData());
            }
        });
    }

    private void applyQuery(Object item) {
        if (item instanceof String) {
            query = (String)item;
            EventBus.publish(6, new Event(128, "Close"));
            // Each query reloads the list with its own search.
            searching = true;
            refresh();
        }
    }

    private void refresh() {
        if (ConnectivityManager.checkInternetConnection(context)) {
            // Emptied before the request, since insertAdverts drops adverts whose id is already
            // listed and would otherwise drop the fresh page 1.
            adverts.clear();
            adapter.notifyDataSetChanged();
            if (!searching) {
                // Always page 1; the response then sets currentPage back, for example from 4 to 1.
                viewModel.loadAdverts(context, "lost", 1);
            } else {
                viewModel.searchAdverts(context, query, "lost", 1);
            }
        } else {
            // Stops the spinner the pull started, since no request will end it.
            refresh.setRefreshing(false);
            showToast(getString(R.string.internet));
            // Nothing reloads, so scroll pages go on with the plain list.
            searching = false;
        }
    }

    private void showToast(String message) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); }

    /**
     * Sets up the list, the tap handler and scroll paging; it runs from onCreateView before any
     * data arrives.
     */
    private void initAdverts() {
        adverts = new ArrayList<>();
        adapter = new AdvertAdapter(context, adverts);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, ViewAdvertActivity.class);
                // position is used directly as an index into adverts, so the row tapped chooses
                // the advert handed to ViewAdvertActivity.
                intent.putExtra(ViewAdvertActivity.ADVERT_EXTRA, adverts.get(position));
                startActivity(intent);
            }

            // Long presses do nothing.
            @Override
            public void onItemLongClick(View view, int position) { }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                // Fires when the last visible row is the last advert, for example row 19 of 20
                // adverts.
                if (!isLoading && layoutManager != null && layoutManager.findLastVisibleItemPosition() == adverts.size() - 1) {
                    loadMore();
                    // Set after loadMore so further scroll events are skipped until the view
                    // model's next loading value arrives.
                    isLoading = true;
                }
            }
        });
    }

    private void insertAdverts(List<Advert> adverts) {
        // The parameter shadows the field, hence this.adverts below. With ids 1 and 2 shown and a
        // page holding 2 and 3, only 3 is appended.
        List<Advert> newAdverts = new ArrayList<>();
        for (Advert a : adverts) {
            if (!contains(a)) {
                newAdverts.add(a);
            }
        }
        // An empty page, or one holding only duplicates, leaves the list and adapter untouched.
        if (newAdverts.size() > 0) {
            this.adverts.addAll(newAdverts);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear scan comparing ids with equals, so each listed advert needs a non-null id.
     */
    private boolean contains(Advert item) {
        for (Advert a : adverts) {
            if (a.getId().equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    private void loadMore() {
        if (hasNext) {
            if (!searching) {
                // Pre-increment: with currentPage 2 this asks for page 3 and stores 3 before the
                // reply comes.
                viewModel.loadAdverts(context, "lost", ++currentPage);
            } else {
                viewModel.searchAdverts(context, query, "lost", ++currentPage);
            }
        }
    }
}
