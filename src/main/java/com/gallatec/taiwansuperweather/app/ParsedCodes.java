package com.gallatec.taiwansuperweather.app;

/**
 * codes needs at least four entries, and codeA needs at least three characters, or the constructor
 * throws. Example: codeA "ABC12" gives a prefix of "ABC" and a suffix of "12".
 */
public class ParsedCodes implements Region {
    public final String codePrefix;
    public final String codeSuffix;
    public final String codeA;
    public final String codeB;
    public final String codeC;
    public final String codeD;
    public ParsedCodes(String[] codes) {
        this.codeA = codes[0];
        this.codeB = codes[1];
        this.codeC = codes[2];
        this.codeD = codes[3];
        this.codePrefix = this.codeA.substring(0, 3);
        this.codeSuffix = this.codeA.substring(3);
    }
    @Override
    public String getCity() {
        return codePrefix;
    }
    @Override
    public String getDistrict() {
        return codeSuffix;
    }
    @Override
    public String toString() {
        return codeC;
    }
    @Override
    public String getDisplayName() {
        return codeB;
    }
    @Override
    public String getFullName() {
        return codeC;
    }
}
