/*
 * Holds a scope's name and description. Gson fills them from the JSON keys in `@SerializedName`,
 * and the `Parcel` methods carry them across Android components in a fixed order.
 */
package com.ixvoza.idsdk.id.network.reqbody;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One scope of an authorization request, as the server lists it in the authorization details.
 */
public final class Scopes implements Parcelable {
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;

    /**
     * Reads in the same order `writeToParcel` writes, name then description; changing one order
     * without the other swaps the fields. Gson can build instances without calling a constructor.
     */
    private Scopes(Parcel in) {
        name = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Scopes> CREATOR = new Creator<Scopes>() {
        @Override
        public Scopes createFromParcel(Parcel in) {
            return new Scopes(in);
        }

        @Override
        public Scopes[] newArray(int size) {
            return new Scopes[size];
        }
    };
}
