/*
 * Holds the advert screen's state across configuration changes: a loading flag and the last server
 * reply, both exposed as LiveData. markAdvert and deleteAdvert each raise the flag and send one
 * Retrofit call. On a response they clear the flag and publish either the body or the error body
 * parsed with Gson. The getters create the LiveData lazily, so getLoading and getApiResponse must
 * be called before either request method.
 */
package com.projects.twyn.yannapoche.activities;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.projects.twyn.yannapoche.payloads.ApiResponse;
import com.projects.twyn.yannapoche.retrofit.interfaces.ApiClient;
import com.projects.twyn.yannapoche.retrofit.interfaces.ApiInterface;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewAdvertViewModel extends ViewModel {

    private MutableLiveData<Boolean> isLoading;
    private MutableLiveData<ApiResponse> apiResponse;

    public ViewAdvertViewModel() {
    }

    /**
     * Every call resets the flag to false, even while a request is still running.
     */
    public LiveData<Boolean> getLoading() {
        if (isLoading == null) {
            isLoading = new MutableLiveData<>();
        }
        isLoading.setValue(false);
        return isLoading;
    }

    public LiveData<ApiResponse> getApiResponse() {
        if (apiResponse == null) {
            apiResponse = new MutableLiveData<>();
        }
        return apiResponse;
    }

    /**
     * Must run on the main thread because setValue is used. Retrofit on Android delivers callbacks
     * on the main thread, which lets them use setValue as well.
     */
    public void markAdvert(Context context, String id) {
        isLoading.setValue(true);
        ApiInterface apiInterface = ApiClient.getClient(context).create(ApiInterface.class);
        Call<ApiResponse> call = apiInterface.mark(id);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                isLoading.setValue(false);
                if (response.isSuccessful()) {
                    apiResponse.setValue(response.body());
                } else {
                    try {
                        // A failed HTTP status usually carries a JSON body, which is decoded into
                        // the same ApiResponse type so the activity can toast its error field; a
                        // body that is not JSON publishes nothing, as a network failure does.
                        ApiResponse errorResponse = new Gson().fromJson(response.errorBody().string(), ApiResponse.class);
                        apiResponse.setValue(errorResponse);
                    } catch (IOException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // A network failure only clears the flag; no reply is published, so no toast
                // appears.
                isLoading.setValue(false);
            }
        });
    }

    /**
     * Same flow as markAdvert, using the delete endpoint instead.
     */
    public void deleteAdvert(Context context, String id) {
        isLoading.setValue(true);
        ApiInterface apiInterface = ApiClient.getClient(context).create(ApiInterface.class);
        Call<ApiResponse> call = apiInterface.delete(id);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                isLoading.setValue(false);

                if (response.isSuccessful()) {
                    apiResponse.setValue(response.body());
                } else {
                    try {
                        ApiResponse errorResponse = new Gson().fromJson(response.errorBody().string(), ApiResponse.class);
                        apiResponse.setValue(errorResponse);
                    } catch (IOException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                isLoading.setValue(false);
            }
        });
    }
}
