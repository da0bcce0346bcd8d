/*
 * Photo holds a place's background photo read from a JSON object, and it can be passed between
 * components as a Parcelable or through Java serialization. The JSON constructor requires url and
 * copies it into key, so a photo built from JSON always has its URL as its cache key.
 * writeToParcel and the Parcel constructor must handle the four strings in the same order.
 */
package com.gallatec.taiwansuperweather.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background photo of a place, from the "photo" object of the server response. key is the
 * photo URL: the holders cache their bitmaps under it (WeatherHolder.setIcon is called with url).
 */
public class Photo implements Parcelable, Serializable {
    public String url;
    public String key;
    public String photographer;
    public String description;

    /**
     * A photo without "url" cannot be shown, so it throws like the other required keys.
     */
    public Photo(JSONObject json) throws JSONException {
        url = json.getString("url");
        key = url;
        // optString returns an empty string rather than null when photographer or description is
        // absent, so the optional fields always hold text after JSON parsing.
        photographer = json.optString("photographer");
        description = json.optString("description");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Photo(Parcel).
        dest.writeString(url);
        dest.writeString(key);
        dest.writeString(photographer);
        dest.writeString(description);
    }

    protected Photo(Parcel in) {
        url = in.readString();
        key = in.readString();
        photographer = in.readString();
        description = in.readString();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
