/*
 * Declares the Retrofit calls the app makes. Each returns a Call that runs only when executed or
 * enqueued, and every path is resolved against the client's base URL.
 */
package com.projects.twyn.yannapoche.retrofit.interfaces;

import com.projects.twyn.yannapoche.payloads.AdvertFileResponse;
import com.projects.twyn.yannapoche.payloads.AdvertResponse;
import com.projects.twyn.yannapoche.payloads.ApiResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The advert API. Lists and searches are paged from 1; a null category is left out of the query
 * and means every category.
 */
public interface ApiInterface {

    /**
     * The scope becomes the first path segment. For example, scope "x" with page 2 requests
     * x/adverts?type=...&category=...&page=2, and Retrofit leaves out a null type just as it does
     * a null category.
     */
    @GET("{scope}/adverts")
    Call<AdvertResponse> getAdverts(@Path("scope") String scope, @Query("type") String type,
                                    @Query("category") String category, @Query("page") int page);

    /**
     * Takes the same filters and page as getAdverts plus the query text, but has no scope segment.
     */
    @GET("adverts/search")
    Call<AdvertResponse> search(@Query("query") String query, @Query("type") String type,
                                @Query("category") String category, @Query("page") int page);

    @GET("adverts/{id}/files")
    Call<AdvertFileResponse> getAdvertFiles(@Path("id") String id);

    /**
     * Both mark and delete answer with an ApiResponse carrying either a message or an error.
     */
    @POST("adverts/{id}/mark")
    Call<ApiResponse> mark(@Path("id") String id);

    @DELETE("adverts/{id}")
    Call<ApiResponse> delete(@Path("id") String id);
}
