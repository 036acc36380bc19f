/*
 * Holds an advert author's email, phone and city, filled from JSON and carried inside an Advert's
 * parcel. The three strings are read back in the order they are written.
 */
package com.projects.twyn.yannapoche.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How to reach the author of an advert.
 */
public class Contact implements Parcelable {
    private String email;
    private String phone;
    private String city;

    /**
     * The read order (email, phone, city) must match writeToParcel.
     */
    protected Contact(Parcel in) {
        email = in.readString();
        phone = in.readString();
        city = in.readString();
    }

    /**
     * Advert's Parcel constructor reaches this creator through readParcelable when it rebuilds the
     * nested contact.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(city);
    }
}
