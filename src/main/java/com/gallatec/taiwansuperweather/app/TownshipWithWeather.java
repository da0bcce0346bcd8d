/*
 * Represents one township in the weather list: its place names, label, rank, photo, latest weather
 * with update time and alerts, plus a bitmap and its thumbnail kept behind soft references under a
 * key. setWeather drops the cached bitmaps when the new weather's photo key differs from the
 * cached key, and setIcon stores a new bitmap and derives the thumbnail from it. The bitmap fields
 * are transient and not parceled; the constructors and the Parcel constructor all start them empty
 * with the key "null".
 */
package com.gallatec.taiwansuperweather.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;

import app.images.BitmapScaler;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Locale;

public class TownshipWithWeather
  implements WeatherHolder, Parcelable, Serializable {
  public String county;
  public String township;
  public int rank;
  public Photo photo;
  public Weather weather;
  public Alert[] alerts;

  public Date updateTime;

  public String description;
  public boolean current;

  public transient String bitmapKey;
  public transient SoftReference<Bitmap> originalBitmap;
  public transient SoftReference<Bitmap> thumbnail;

  public TownshipWithWeather(String county, String township) {
    // The default label is county and township separated by one space, and the entry is not marked
    // current.
    this(county, township,
      String.format(Locale.TAIWAN, "%s %s", county, township), false);
  }

  public TownshipWithWeather(String county, String township, String description, boolean current) {
    this.county = county;
    this.township = township;

    alerts = null;
    // Integer.MIN_VALUE marks a rank that has not been set.
    rank = Integer.MIN_VALUE;

    bitmapKey = "null"/*special initial bitmapKey*/;
    originalBitmap = new SoftReference<>(null);
    thumbnail = new SoftReference<>(null);

    this.description = description;
    this.current = current;
  }

  public TownshipWithWeather(Region region) {
    // The entry is marked current only when the region is a ParsedCodes instance.
    this(region.getCity(), region.getDistrict(),
      region.getDisplayName(), region instanceof ParsedCodes);
  }

  @Override
  public void setWeather(final Weather weather, Date updateTime) {
    this.weather = weather;
    this.updateTime = updateTime;
    // weather and its photo must be non-null here; a changed photo key clears both bitmaps and
    // resets the key so the old image is not kept for the new weather.
    if (!bitmapKey.equals(weather.photo.key))
      setIcon(null, null, "null");
  }

  @Override
  public Weather getWeather() {return weather;}

  @Override
  public void setAlerts(Alert[] alerts) {this.alerts = alerts;}

  @Override
  public Alert[] getAlerts() {return alerts;}

  @Override
  public String getLabel() {return description;}

  /**
   * The weather's photo wins once weather is set; the photo field is used only before that.
   */
  public Photo getPhoto() {return weather != null ? weather.photo : photo;}

  @Override
  public void setIcon(Resources res, Bitmap bitmap, String bitmapKey) {
    // Work is skipped only when the key matches and neither soft reference has been cleared by the
    // garbage collector; otherwise the bitmaps are rebuilt even for the same key.
    if (this.bitmapKey.equals(bitmapKey) && originalBitmap.get() != null && thumbnail.get() != null)
      return;

    this.bitmapKey = bitmapKey;
    originalBitmap = new SoftReference<>(bitmap);
    // With a null bitmap res may be null, but a non-null bitmap needs res to convert the thumbnail
    // size.
    if (bitmap == null) {
      thumbnail = new SoftReference<>(null);
      return;
    }

    final int THUMBNAIL_WIDTH = 224, THUMBNAIL_HEIGHT = 148;
    // The 224×148 dp size is converted to pixels and rounded, so at density 2.0 it becomes
    // 448×296, and that size is passed to BitmapScaler.centerCrop.
    int thw = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
      THUMBNAIL_WIDTH, res.getDisplayMetrics()) + 0.5F);
    int thh = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
      THUMBNAIL_HEIGHT, res.getDisplayMetrics()) + 0.5F);

    thumbnail = new SoftReference<>(BitmapScaler.centerCrop(bitmap, thw, thh));
  }

  @Override
  public String toString() {
    return county + township;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.county);
    dest.writeString(this.township);
    dest.writeInt(this.rank);
    dest.writeParcelable(this.photo, flags);
    dest.writeParcelable(this.weather, flags);
    dest.writeTypedArray(this.alerts, flags);
    // A null updateTime is written as 0, and the Parcel constructor reads 0 back as null.
    dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
    dest.writeString(this.description);
    dest.writeByte(this.current ? (byte) 1 : (byte) 0);
  }

  protected TownshipWithWeather(Parcel in) {
    // Reads follow the write order in writeToParcel exactly; the bitmap fields are not in the
    // parcel and start empty.
    this.county = in.readString();
    this.township = in.readString();
    this.rank = in.readInt();
    this.photo = in.readParcelable(Photo.class.getClassLoader());
    this.weather = in.readParcelable(Weather.class.getClassLoader());
    this.alerts = in.createTypedArray(Alert.CREATOR);
    long tmpUpdateTime = in.readLong();
    this.updateTime = tmpUpdateTime == 0 ? null : new Date(tmpUpdateTime);
    this.bitmapKey = "null";
    this.originalBitmap = new SoftReference<>(null);
    this.thumbnail = new SoftReference<>(null);
    this.description = in.readString();
    this.current = in.readByte() != 0;
  }

  public static final Parcelable.Creator<TownshipWithWeather> CREATOR = new Parcelable.Creator<TownshipWithWeather>() {
    @Override
    public TownshipWithWeather createFromParcel(Parcel source) {return new TownshipWithWeather(source);}

    @Override
    public TownshipWithWeather[] newArray(int size) {return new TownshipWithWeather[size];}
  };
}
