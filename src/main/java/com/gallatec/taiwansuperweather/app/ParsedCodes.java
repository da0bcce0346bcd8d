package com.gallatec.taiwansuperweather.app;

/**
 * codes needs at least four entries, and regionName needs at least three characters, or the constructor
 * throws. Example: regionName "ABC12" gives a prefix of "ABC" and a suffix of "12".
 */
public class ParsedCodes implements Region {
    public final String city;
    public final String district;
    public final String regionName;
    public final String name;
    public final String fullName;
    public final String keywords;
    public ParsedCodes(String[] codes) {
        this.regionName = codes[0];
        this.name = codes[1];
        this.fullName = codes[2];
        this.keywords = codes[3];
        this.city = this.regionName.substring(0, 3);
        this.district = this.regionName.substring(3);
    }
    @Override
    public String getCity() {
        return city;
    }
    @Override
    public String getDistrict() {
        return district;
    }
    @Override
    public String toString() {
        return fullName;
    }
    @Override
    public String getDisplayName() {
        return name;
    }
    @Override
    public String getFullName() {
        return fullName;
    }
}
