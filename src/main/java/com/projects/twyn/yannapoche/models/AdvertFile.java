package com.projects.twyn.yannapoche.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of an advert, as the API lists it: where to fetch it, and its type ("primary" for
 * the picture shown in the lists).
 */
public class AdvertFile implements Parcelable {
    private String url;
    private String type;

    protected AdvertFile(Parcel in) {
        url = in.readString();
        type = in.readString();
    }

    public static final Creator<AdvertFile> CREATOR = new Creator<AdvertFile>() {
        @Override
        public AdvertFile createFromParcel(Parcel in) {
            return new AdvertFile(in);
        }

        @Override
        public AdvertFile[] newArray(int size) {
            return new AdvertFile[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(type);
    }
}
