/*
 * WeatherDescriptor pairs a text description with four drawable resource ids, and it can be passed
 * as a Parcelable or as a serialized object. The three-argument constructor delegates to the
 * five-argument one, reusing icon as alternateIcon and dayIcon as nightIcon, so lookups for day
 * and night both resolve to a drawable. writeToParcel and the Parcel constructor must handle the
 * same five fields in the same order.
 */
package com.gallatec.taiwansuperweather.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A weather description with its drawables: icon and alternateIcon are the big day and night
 * icons, dayIcon and nightIcon the small ones. A weather without a night look uses its day icons.
 */
public class WeatherDescriptor implements Parcelable, Serializable {
    public String description;
    public int icon;
    public int dayIcon;
    public int alternateIcon;
    public int nightIcon;

    public WeatherDescriptor(String description, int icon, int dayIcon) {
        // Example: new WeatherDescriptor(d, 7, 3) stores icon 7, dayIcon 3, alternateIcon 7 and
        // nightIcon 3, so code asking for the night icons gets the day ones.
        this(description, icon, dayIcon, icon, dayIcon);
    }

    public WeatherDescriptor(String description, int icon, int dayIcon, int alternateIcon, int nightIcon) {
        this.description = description;
        this.icon = icon;
        this.dayIcon = dayIcon;
        this.alternateIcon = alternateIcon;
        this.nightIcon = nightIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match WeatherDescriptor(Parcel).
        dest.writeString(description);
        dest.writeInt(icon);
        dest.writeInt(dayIcon);
        dest.writeInt(alternateIcon);
        dest.writeInt(nightIcon);
    }

    protected WeatherDescriptor(Parcel in) {
        description = in.readString();
        icon = in.readInt();
        dayIcon = in.readInt();
        alternateIcon = in.readInt();
        nightIcon = in.readInt();
    }

    public static final Creator<WeatherDescriptor> CREATOR = new Creator<WeatherDescriptor>() {
        @Override
        public WeatherDescriptor createFromParcel(Parcel in) {
            return new WeatherDescriptor(in);
        }

        @Override
        public WeatherDescriptor[] newArray(int size) {
            return new WeatherDescriptor[size];
        }
    };
}
