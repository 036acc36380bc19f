package com.projects.twyn.yannapoche.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.projects.twyn.yannapoche.models.User;

/**
 * The signed-in user's session, as the sign-in stored it: the shared preferences file "session"
 * holds the profile as JSON under the key "profile". No profile means a guest.
 */
public class SessionManager {
    private static final String PREFERENCES = "session";
    private static final String PROFILE = "profile";
    private static SessionManager instance;

    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return preferences.contains(PROFILE);
    }

    public User getProfile() {
        return new Gson().fromJson(preferences.getString(PROFILE, null), User.class);
    }
}
