/*
 * Shows a scrolling list of adverts, fetched a page at a time through PersonalViewModel with null
 * passed as the filter argument in every call, and opens ViewAdvertActivity for a tapped row. Each
 * response reaching the LiveData observer is merged by advert id into the one list that
 * AdvertAdapter draws. Scrolling to the last row asks for the next page, a pull reloads page one,
 * and a String from the event bus switches to search mode. The fields isLoading, currentPage,
 * hasNext, searching and query are shared by these paths and decide which request goes out next.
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

public class AllFragment extends Fragment {
    /**
     * Taken once in onCreate and reused for toasts, connectivity checks, the adapter, the click
     * intent and every view-model call.
     */
    private Context context;
    private PersonalViewModel viewModel;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refresh;
    private AdvertAdapter adapter;
    /**
     * The adapter was built on this exact instance, so it is only changed in place with clear and
     * addAll followed by notifyDataSetChanged, never reassigned.
     */
    private List<Advert> adverts;
    /**
     * Keeps the scroll listener to one page request at a time; the listener sets it, and the view
     * model's loading LiveData overwrites it.
     */
    private boolean isLoading = false;
    /**
     * Page number from the last response; loadMore raises it before asking, so after a response
     * for page 2 the next scroll requests page 3.
     */
    private int currentPage = 1;
    /**
     * Copied from each response; while it is false, loadMore sends nothing.
     */
    private boolean hasNext = false;
    /**
     * True while the list shows search results, from applyQuery until a pull to refresh, so that
     * scroll pages go on with the search.
     */
    private boolean searching = false;
    /**
     * Last search string from the bus, reused by loadMore so later pages stay in the same search.
     */
    private String query = "";

    public static AllFragment newInstance() {
        return new AllFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        refresh = view.findViewById(R.id.refresh);
        // initAdverts runs first because the swipe and bus callbacks clear and refill the list and
        // adapter it creates.
        initAdverts();
        initSwipeRefresh();
        subscribeToBus();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it must exist
        // before any refresh or scroll can reach loadAdverts or searchAdverts.
        viewModel = ViewModelProviders.of(this).get(PersonalViewModel.class);
        // Offline, the observers are still attached but no page is asked for, so a refresh once the
        // connection is back fills the list.
        if(!ConnectivityManager.checkInternetConnection(context)){
            showToast(getString(R.string.internet));
        }
        // This observer is what clears isLoading after the scroll listener set it, and it keeps
        // the swipe spinner in step with the view model.
        viewModel.isLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean data) {
                if(data != null) {
                    isLoading = data;
                    refresh.setRefreshing(isLoading);
                }
            }
        });
        // Only responses delivered here enter the list; a null response or a null advert list is
        // skipped and leaves currentPage and hasNext unchanged.
        viewModel.getAdverts(context, null, currentPage).observe(this, new Observer<AdvertResponse>() {
            @Override
            public void onChanged(@Nullable AdvertResponse data) {
                if(data != null && data.getAdverts() != null) {
                    // The page in the response replaces the value loadMore pre-incremented, so the
                    // server's count wins.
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
     * The value EventBus.subscribe returns is dropped, which the CheckResult suppression silences;
     * on channel 5 only an Event with non-null data and subject 127 reaches applyQuery.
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
        // A payload that is not a String is ignored and leaves the query and mode as they were.
        if(data instanceof String){
            query = (String) data;
            EventBus.publish(6, new Event(128, "Close"));
            // Each query reloads the list with its own search.
            searching = true;
            refresh();
        }
    }

    private void refresh(){
        // Offline, the list is kept as it is and the spinner a pull turned on is stopped.
        if(!ConnectivityManager.checkInternetConnection(context)) {
            refresh.setRefreshing(false);
            showToast(getString(R.string.internet));
            // Nothing reloads, so scroll pages go on with the plain list.
            searching = false;
            return;
        }
        // Clearing first matters because insertAdverts drops ids already present, so page 1
        // reloaded onto the old list would add nothing; currentPage is not reset here but comes
        // from the next response.
        adverts.clear();
        adapter.notifyDataSetChanged();
        if(! searching)
            viewModel.loadAdverts(context, null, 1);
        else
            viewModel.searchAdverts(context, query, null, 1);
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
                    // The position indexes adverts directly, so rows must match the list order one
                    // to one.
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
                // Fires when the last row is visible, for example position 9 with 10 adverts; with
                // an empty list findLastVisibleItemPosition gives -1, equal to 0 - 1, so it passes
                // too. isLoading is set even when loadMore sent nothing.
                if(!isLoading && (linearLayoutManager != null) && linearLayoutManager.findLastVisibleItemPosition() == adverts.size() - 1) {
                    loadMore();
                    isLoading = true;
                }
            }
        });
    }

    private void insertAdverts(List<Advert> adverts){
        // Only the list already shown is checked, so with ids 1 and 2 shown, a batch of 2 and 3
        // adds just 3, while two adverts sharing an id in one batch are both kept. The parameter
        // hides the field, hence this.adverts.
        List<Advert> newAdverts = new ArrayList<>();
        for(Advert advert : adverts)
            if(!contains(advert))
                newAdverts.add(advert);
        if (newAdverts.size() > 0) {
            this.adverts.addAll(newAdverts);
            adapter.notifyDataSetChanged();
        }
    }

    private boolean contains(Advert advert){
        // Linear scan on getId() with equals, so one insert costs list size times batch size
        // comparisons.
        for(Advert ad : adverts){
            if(ad.getId().equals(advert.getId()))
                return true;
        }
        return false;
    }

    private void loadMore(){
        // Mode is read at call time, so a scroll after applyQuery asks for the next search page
        // rather than the plain list.
        if(hasNext) {
            if(!searching)
                viewModel.loadAdverts(context, null, ++currentPage);
            else
                viewModel.searchAdverts(context, query,null, ++currentPage);
        }
    }
}
