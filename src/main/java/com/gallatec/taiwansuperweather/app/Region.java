/*
 * Lets callers read a place's names without depending on how a region record stores them.
 */
package com.gallatec.taiwansuperweather.app;

public interface Region {
    String getFullName();
    String getDistrict();
    String getDisplayName();
    String getCity();
}
