package com.gallatec.taiwansuperweather.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Widget settings stored as a version int followed by fixed-order fields. A value of -1 or an
 * empty string means unset.
 */
public class WidgetSettings {
    public boolean enabled;
    public int cityId;
    public int districtId;
    public String cityName;
    public String districtName;
    public int alertLevel;
    public int iconStyle;
    public String cityCode;
    public String districtCode;
    public int colorTheme;
    public int fontSize;
    public String lastUpdate;
    public String lastUpdateText;

    public WidgetSettings() {
        enabled = false;
        cityId = -1;
        districtId = -1;
        cityName = "";
        districtName = "";
        alertLevel = -1;
        iconStyle = -1;
        cityCode = "";
        districtCode = "";
        colorTheme = 0;
        fontSize = 0;
        lastUpdate = "";
        lastUpdateText = "";
    }

    /**
     * A missing file leaves the current values. A version other than 3 is read past without
     * changes. Fields must be read in exactly the order save writes them.
     */
    public void load(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        FileInputStream fileIn = new FileInputStream(file);
        ObjectInputStream in = new ObjectInputStream(fileIn);
        int version = in.readInt();
        if (version == 3) {
            enabled = in.readBoolean();
            colorTheme = in.readInt();
            fontSize = in.readInt();
            cityId = in.readInt();
            districtId = in.readInt();

            cityName = in.readUTF();
            districtName = in.readUTF();
            alertLevel = in.readInt();
            iconStyle = in.readInt();
            cityCode = in.readUTF();
            districtCode = in.readUTF();

            lastUpdate = in.readUTF();
            lastUpdateText = in.readUTF();
        }
        in.close();
        fileIn.close();
    }

    public void save(File file) throws IOException {
        // false truncates any existing file.
        FileOutputStream fileOut = new FileOutputStream(file, false);
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        // Change this together with the check in load when fields are added or reordered.
        int version = 3;
        out.writeInt(version);
        out.writeBoolean(enabled);
        out.writeInt(colorTheme);
        out.writeInt(fontSize);
        out.writeInt(cityId);
        out.writeInt(districtId);

        // writeUTF rejects null, so nulls are saved as "" and load returns "" rather than null.
        out.writeUTF(cityName == null ? "" : cityName);
        out.writeUTF(districtName == null ? "" : districtName);
        out.writeInt(alertLevel);
        out.writeInt(iconStyle);
        out.writeUTF(cityCode == null ? "" : cityCode);
        out.writeUTF(districtCode == null ? "" : districtCode);

        out.writeUTF(lastUpdate == null ? "" : lastUpdate);
        out.writeUTF(lastUpdateText == null ? "" : lastUpdateText);
        out.flush();
        out.close();
        fileOut.close();
    }
}
