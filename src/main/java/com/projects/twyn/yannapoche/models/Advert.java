/*
 * Gson fills the fields from API JSON, and the same object flattens itself into a Parcel and back.
 * The Parcel constructor must read exactly what writeToParcel writes, field by field in the same
 * order. Contact, User and the AdvertFile list travel inside that same parcel.
 */
package com.projects.twyn.yannapoche.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An advert as the API sends it. Its files come from a separate call, so an advert whose files were
 * never fetched has an empty list. Parcelable, so that the lists can hand it to ViewAdvertActivity.
 */
public class Advert implements Parcelable {
    private String id;
    private String title;
    private String description;
    private double price;
    private String category;
    private String type;
    private String status;
    private String comment;
    private boolean marked;
    private String createdAt;
    private Contact contact;
    private User user;
    /**
     * Starts empty, so an advert whose files were never set still has a list; setAdvertFiles
     * replaces it wholesale.
     */
    private List<AdvertFile> advertFiles = new ArrayList<>();

    /**
     * Gson calls this no-argument constructor, so the advertFiles initialiser runs for adverts
     * built from JSON.
     */
    public Advert() {
    }

    /**
     * The order here must match writeToParcel exactly; a field added to one side and not the other
     * shifts every later read.
     */
    protected Advert(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        price = in.readDouble();
        category = in.readString();
        type = in.readString();
        status = in.readString();
        comment = in.readString();
        // The boolean travels as one byte: 1 for true, 0 for false.
        marked = in.readByte() != 0;
        createdAt = in.readString();
        // The class loaders let the nested parcelables be found. A null contact or user comes back
        // as null.
        contact = in.readParcelable(Contact.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        // readTypedList fills the list the field already holds rather than creating a new one.
        in.readTypedList(advertFiles, AdvertFile.CREATOR);
    }

    public static final Creator<Advert> CREATOR = new Creator<Advert>() {
        @Override
        public Advert createFromParcel(Parcel in) {
            return new Advert(in);
        }

        @Override
        public Advert[] newArray(int size) {
            return new Advert[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public boolean isMarked() {
        return marked;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Contact getContact() {
        return contact;
    }

    public User getUser() {
        return user;
    }

    public List<AdvertFile> getAdvertFiles() {
        // Returns the list itself, not a copy, so changes to it change the advert.
        return advertFiles;
    }

    public void setAdvertFiles(List<AdvertFile> advertFiles) {
        this.advertFiles = advertFiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeDouble(price);
        dest.writeString(category);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeString(comment);
        dest.writeByte((byte) (marked ? 1 : 0));
        dest.writeString(createdAt);
        dest.writeParcelable(contact, flags);
        dest.writeParcelable(user, flags);
        // writeTypedList writes the count and then each file, which readTypedList reads back the
        // same way.
        dest.writeTypedList(advertFiles);
    }
}
