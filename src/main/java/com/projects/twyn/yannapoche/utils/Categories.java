package com.projects.twyn.yannapoche.utils;

import android.content.Context;

import com.projects.twyn.yannapoche.R;

/**
 * Maps the API's category keys to their labels.
 */
public class Categories {

    /**
     * The label of a category key; a key without a label is shown as it is.
     */
    public static String translate(Context context, String category) {
        switch (category) {
            case "car":
                return context.getString(R.string.category_car);
            case "car_pooling":
                return context.getString(R.string.category_car_pooling);
            case "lost":
                return context.getString(R.string.category_lost);
            case "property":
                return context.getString(R.string.category_property);
            case "service":
                return context.getString(R.string.category_service);
            default:
                return category;
        }
    }
}
