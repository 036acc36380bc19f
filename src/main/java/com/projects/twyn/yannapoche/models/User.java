package com.projects.twyn.yannapoche.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of the app: the owner of an advert, or the signed-in profile kept by SessionManager.
 * Enterprise users have an enterprise name.
 */
public class User implements Parcelable {
    private String id;
    private String enterpriseName;

    protected User(Parcel in) {
        id = in.readString();
        enterpriseName = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(enterpriseName);
    }
}
