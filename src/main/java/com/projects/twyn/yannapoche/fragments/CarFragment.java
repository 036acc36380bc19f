/*
 * Lists adverts fetched page by page through PersonalViewModel with the string "car" passed in
 * every view-model call, and opens ViewAdvertActivity for a tapped row. Responses reaching the
 * LiveData observer are merged by advert id into the single list behind AdvertAdapter. Reaching
 * the last row asks for the next page, a pull reloads page one, and a String arriving on the event
 * bus turns on search mode. The fields isLoading, currentPage, hasNext, searching and query are
 * shared across these paths and choose the next request.
 */
package com.projects.twyn.yannapoche.fragments;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Observer;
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
import com.projects.twyn.yannapoche.payloads.AdvertResponse;
import com.projects.twyn.yannapoche.utils.ConnectivityManager;
import com.projects.twyn.yannapoche.utils.Event;
import com.projects.twyn.yannapoche.utils.EventBus;
import com.projects.twyn.yannapoche.utils.RecyclerItemClickListener;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class CarFragment extends Fragment {
    /**
     * Set once in onCreate; used afterwards by toasts, connectivity checks, the adapter, the click
     * intent and each view-model call.
     */
    private Context context;
    private PersonalViewModel viewModel;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refresh;
    private AdvertAdapter adapter;
    /**
     * AdvertAdapter holds this same instance, so the list is only cleared or appended in place,
     * each change followed by notifyDataSetChanged.
     */
    private List<Advert> adverts;
    /**
     * Limits the scroll listener to one page request at a time; set by the listener and
     * overwritten by the view model's loading LiveData.
     */
    private boolean isLoading = false;
    /**
     * Last page the server reported; loadMore increments it before the call, so a response for
     * page 4 makes the next scroll ask for page 5.
     */
    private int currentPage = 1;
    /**
     * Taken from each response; false means loadMore makes no request.
     */
    private boolean hasNext = false;
    /**
     * True while the list shows search results, from applyQuery until a pull to refresh, so that
     * scroll pages go on with the search.
     */
    private boolean searching = false;
    /**
     * Kept so loadMore can ask for later pages of the same search.
     */
    private String query = "";

    public static CarFragment newInstance() {
        return new CarFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.car_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        refresh = view.findViewById(R.id.refresh);
        // Must run before initSwipeRefresh and subscribeToBus, whose callbacks work on the list
        // and adapter it builds.
        initAdverts();
        initSwipeRefresh();
        subscribeToBus();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment by ViewModelProviders.of(this); refresh and loadMore rely on it
        // being set here.
        viewModel = ViewModelProviders.of(this).get(PersonalViewModel.class);
        // Offline, the observers are still attached but no page is asked for, so a refresh once the
        // connection is back fills the list.
        if(!ConnectivityManager.checkInternetConnection(context)){
            showToast(getString(R.string.internet));
        }
        // The only path that puts isLoading back to false after a scroll set it; it also drives
        // the swipe spinner.
        viewModel.isLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean data) {
                if(data != null) {
                    isLoading = data;
                    refresh.setRefreshing(isLoading);
                }
            }
        });
        // Responses with null data or a null advert list are skipped, leaving currentPage and
        // hasNext untouched.
        viewModel.getAdverts(context, "car", currentPage).observe(this, new Observer<AdvertResponse>() {
            @Override
            public void onChanged(@Nullable AdvertResponse data) {
                if(data != null && data.getAdverts() != null) {
                    // The server's page number overrides the value loadMore raised ahead of the
                    // response.
                    currentPage = data.getPage();
                    hasNext = data.isHasNextPage();
                    insertAdverts(data.getAdverts());
                }
            }
        });
    }

    private void initSwipeRefresh(){
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull ends a search: page 1 of the plain list comes again.
                searching = false;
                refresh();
            }
        });
    }

    /**
     * EventBus.subscribe's return value is dropped, hence the CheckResult suppression; of the
     * events on channel 5, only an Event with non-null data and subject 127 is passed to
     * applyQuery.
     */
    @SuppressLint("CheckResult")
    private void subscribeToBus(){
        EventBus.subscribe(5, this, new Consumer<Object>() {
            @Override
            public void accept(Object object) throws Exception {
                if(object instanceof Event){
                    Event event = (Event)object;
                    if(event.getData() != null && event.getSubject() != 0){
                        if(event.getSubject() == 127)
                            applyQuery(event.getData());
                    }
                }
            }
        });
    }

    private void applyQuery(Object data){
        // Any payload other than a String is ignored, so the query and mode stay as they were.
        if(data instanceof String){
            query = (String) data;
            EventBus.publish(6, new Event(128, "Close"));
            // Each query reloads the list with its own search.
            searching = true;
            refresh();
        }
    }

    private void refresh(){
        // Offline, the current list stays on screen and the spinner started by a pull is switched
        // off.
        if(!ConnectivityManager.checkInternetConnection(context)) {
            refresh.setRefreshing(false);
            showToast(getString(R.string.internet));
            // Nothing reloads, so scroll pages go on with the plain list.
            searching = false;
            return;
        }
        // The list must be empty before page 1 comes back, since insertAdverts skips ids already
        // present; currentPage is left for the response to set.
        adverts.clear();
        adapter.notifyDataSetChanged();
        if(! searching)
            viewModel.loadAdverts(context, "car", 1);
        else
            viewModel.searchAdverts(context, query, "car", 1);
    }

    private void showToast(String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private void initAdverts(){
        adverts = new ArrayList<>();
        adapter = new AdvertAdapter(context, adverts);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context,
            new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(context, ViewAdvertActivity.class);
                    // The touched position indexes adverts directly, so adapter rows must follow
                    // list order one to one.
                    intent.putExtra(ViewAdvertActivity.ADVERT_EXTRA, adverts.get(position));
                    startActivity(intent);
                }

                @Override
                public void onItemLongClick(View view, int position) { }
            })
        );
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Triggers when the last row shows, such as position 19 with 20 adverts; an empty
                // list gives -1 from findLastVisibleItemPosition, matching 0 - 1, so it triggers
                // as well. isLoading is set whether or not loadMore sent anything.
                if(!isLoading && (linearLayoutManager != null) && linearLayoutManager.findLastVisibleItemPosition() == adverts.size() - 1) {
                    loadMore();
                    isLoading = true;
                }
            }
        });
    }

    private void insertAdverts(List<Advert> adverts){
        // Only adverts already listed are checked: with ids 5 and 6 shown, a batch of 6 and 7 adds
        // only 7, and repeats inside one batch are all kept. this.adverts is needed because the
        // parameter hides the field.
        List<Advert> newAdverts = new ArrayList<>();
        for(Advert advert : adverts)
            if(!contains(advert)) {
                newAdverts.add(advert);
            }
        if (newAdverts.size() > 0) {
            this.adverts.addAll(newAdverts);
            adapter.notifyDataSetChanged();
        }
    }

    private boolean contains(Advert advert){
        // Compares getId() with equals across the whole list, so cost grows with list size times
        // batch size.
        for(Advert ad : adverts){
            if(ad.getId().equals(advert.getId()))
                return true;
        }
        return false;
    }

    private void loadMore(){
        // searching is read at call time, so after applyQuery scrolling continues the search with
        // the same query.
        if(hasNext) {
            if(!searching)
                viewModel.loadAdverts(context, "car", ++currentPage);
            else
                viewModel.searchAdverts(context, query,"car", ++currentPage);
        }
    }
}
