/*
 * Holds one rainfall probability entry, the probability text and an integer time, read from JSON
 * and passed between components as a Parcelable.
 */
package com.gallatec.taiwansuperweather.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RainfallProb implements Parcelable, Serializable {
  public String probability;
  public int time;

  public RainfallProb(JSONObject json) {
    try {
      probability = json.getString("prob");
      time = json.getInt("time");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.probability);
    dest.writeInt(this.time);
  }

  protected RainfallProb(Parcel in) {
    // Reads must follow the order of writeToParcel: probability, then time.
    this.probability = in.readString();
    this.time = in.readInt();
  }

  public static final Parcelable.Creator<RainfallProb> CREATOR = new Parcelable.Creator<RainfallProb>() {
    @Override
    public RainfallProb createFromParcel(Parcel source) {return new RainfallProb(source);}

    @Override
    public RainfallProb[] newArray(int size) {return new RainfallProb[size];}
  };
}
