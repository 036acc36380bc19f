package com.projects.twyn.yannapoche.retrofit.interfaces;

import android.content.Context;

import com.projects.twyn.yannapoche.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit of the app, on the base URL of the api_base_url setting.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getClient(Context context) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
