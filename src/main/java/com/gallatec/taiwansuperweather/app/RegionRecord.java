/*
 * Holds one region row given as a string array of code, full name and reference, in that order.
 */
package com.gallatec.taiwansuperweather.app;

import java.util.Locale;

public class RegionRecord implements Region {
    public final String city;
    public final String district;
    public final String code;
    public final String reference;
    public final String fullName;

    /**
     * The city is the first three characters of the full name and the district is the rest. For
     * example, a six-character name splits three and three. A name shorter than three characters
     * throws from substring.
     */
    public RegionRecord(String[] fields) {
        code = fields[0];
        fullName = fields[1];
        reference = fields[2];
        city = fullName.substring(0, 3);
        district = fullName.substring(3);
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public String getDisplayName() {
        // Joins city and district with one space.
        return String.format(Locale.TAIWAN, "%s %s", city, district);
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String toString() {
        return fullName;
    }
}
