/*
 * Holds widget settings and stores them in a versioned binary file: an on or off flag, two units,
 * two hour and minute pairs each with a county and township, and an alert county and township.
 * save writes version 3 and then the fields in a fixed order, and load reads them back in that
 * same order, so the two methods must change together. Both use object streams, which write and
 * expect a stream header, so the file cannot be read with plain data streams.
 */
package com.gallatec.taiwansuperweather.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class WidgetSettings {
    public boolean enabled;
    public int hour1;
    public int minute1;
    public String county1;
    public String township1;
    public int hour2;
    public int minute2;
    public String county2;
    public String township2;
    public int temperatureUnit;
    public int windSpeedUnit;
    public String alertCounty;
    public String alertTownship;

    /**
     * These defaults remain when load finds no file or an unknown version.
     */
    public WidgetSettings() {
        enabled = false;
        hour1 = -1;
        minute1 = -1;
        county1 = "";
        township1 = "";
        hour2 = -1;
        minute2 = -1;
        county2 = "";
        township2 = "";
        temperatureUnit = 0;
        windSpeedUnit = 0;
        alertCounty = "";
        alertTownship = "";
    }

    public void load(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        FileInputStream fileIn = new FileInputStream(file);
        ObjectInputStream in = new ObjectInputStream(fileIn);
        // Any version other than 3 leaves every field unchanged. A file that ends early makes the
        // next read throw EOFException, an IOException.
        int version = in.readInt();
        if (version == 3) {
            enabled = in.readBoolean();
            temperatureUnit = in.readInt();
            windSpeedUnit = in.readInt();
            hour1 = in.readInt();
            minute1 = in.readInt();

            county1 = in.readUTF();
            township1 = in.readUTF();
            hour2 = in.readInt();
            minute2 = in.readInt();
            county2 = in.readUTF();
            township2 = in.readUTF();

            alertCounty = in.readUTF();
            alertTownship = in.readUTF();
        }
        in.close();
        fileIn.close();
    }

    public void save(File file) throws IOException {
        // Passing false replaces the file's earlier contents rather than appending.
        FileOutputStream fileOut = new FileOutputStream(file, false);
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        int version = 3;
        out.writeInt(version);
        out.writeBoolean(enabled);
        out.writeInt(temperatureUnit);
        out.writeInt(windSpeedUnit);
        out.writeInt(hour1);
        out.writeInt(minute1);

        // writeUTF rejects null, so a null string is saved as empty and loads back as "".
        out.writeUTF(county1 == null ? "" : county1);
        out.writeUTF(township1 == null ? "" : township1);
        out.writeInt(hour2);
        out.writeInt(minute2);
        out.writeUTF(county2 == null ? "" : county2);
        out.writeUTF(township2 == null ? "" : township2);

        out.writeUTF(alertCounty == null ? "" : alertCounty);
        out.writeUTF(alertTownship == null ? "" : alertTownship);
        out.flush();
        out.close();
        fileOut.close();
    }
}
