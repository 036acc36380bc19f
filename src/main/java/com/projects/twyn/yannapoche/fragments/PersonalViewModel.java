package com.projects.twyn.yannapoche.fragments;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.projects.twyn.yannapoche.payloads.AdvertResponse;
import com.projects.twyn.yannapoche.retrofit.interfaces.ApiClient;
import com.projects.twyn.yannapoche.retrofit.interfaces.ApiInterface;
import com.projects.twyn.yannapoche.utils.ConnectivityManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the latest advert page and the loading state for one personal list. Each fragment gets its
 * own instance, and the category it passes chooses the list.
 */
public class PersonalViewModel extends ViewModel {
    private MutableLiveData<AdvertResponse> adverts;
    private MutableLiveData<Boolean> isLoading;

    /**
     * Only the first call starts a load; its category and page are used once, and later calls
     * return the existing LiveData whatever their arguments. Offline it sends nothing and ends
     * loading, so that a later refresh fills the same LiveData.
     */
    public LiveData<AdvertResponse> getAdverts(Context context, String category, int page) {
        if (adverts == null) {
            adverts = new MutableLiveData<>();
            if (ConnectivityManager.checkInternetConnection(context)) {
                loadAdverts(context, category, page);
            } else {
                isLoading.setValue(false);
            }
        }
        return adverts;
    }

    /**
     * Starts as true so the spinner shows before the first response. It must be called before
     * getAdverts, loadAdverts or searchAdverts, which dereference this field.
     */
    public LiveData<Boolean> isLoading() {
        if (isLoading == null) {
            isLoading = new MutableLiveData<>();
            isLoading.setValue(true);
        }
        return isLoading;
    }

    public void loadAdverts(Context context, String category, int page) {
        // setValue must run on the main thread; Retrofit on Android delivers enqueue callbacks
        // there, so the callbacks below may call it too.
        isLoading.setValue(true);
        ApiClient.getClient(context).create(ApiInterface.class)
                .getAdverts("users", "personal", category, page)
                .enqueue(new Callback<AdvertResponse>() {
                    @Override
                    public void onResponse(Call<AdvertResponse> call, Response<AdvertResponse> response) {
                        isLoading.setValue(false);
                        // Non-2xx responses and failures leave the last page in place, so
                        // observers see no change apart from loading becoming false.
                        if (response.isSuccessful()) {
                            // The body may be null; the fragment observers check for null before
                            // using it.
                            adverts.setValue(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<AdvertResponse> call, Throwable t) {
                        isLoading.setValue(false);
                    }
                });
    }

    /**
     * Same flow as loadAdverts, but against the search endpoint. Results share the adverts
     * LiveData, so observers cannot tell search pages from plain pages.
     */
    public void searchAdverts(Context context, String query, String category, int page) {
        isLoading.setValue(true);
        ApiClient.getClient(context).create(ApiInterface.class)
                .search(query, "personal", category, page)
                .enqueue(new Callback<AdvertResponse>() {
                    @Override
                    public void onResponse(Call<AdvertResponse> call, Response<AdvertResponse> response) {
                        isLoading.setValue(false);
                        if (response.isSuccessful()) {
                            adverts.setValue(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<AdvertResponse> call, Throwable t) {
                        isLoading.setValue(false);
                    }
                });
    }
}
