/*
 * Keeps the server's version string and turns it into a float that can be compared.
 */
package com.telbetor.zentao.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's config. Its version number keeps version order: "4.6" gives 4.6, and each part
 * after the minor one adds two digits, so "5.3.1.1" gives 5.30101.
 */
public class ZentaoConfig {
    private final String version;

    public ZentaoConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public float getVersionNumber() {
        // Only runs of digits are taken, so separators and suffixes are ignored; a null version or
        // one with no digits gives 0.
        Matcher matcher = Pattern.compile("\\d+").matcher(version == null ? "" : version);
        StringBuilder number = new StringBuilder();
        for (int part = 0; matcher.find(); part++) {
            String digits = matcher.group();
            if (part == 0) {
                // parseInt drops leading zeros of the major part, so "04.6" also gives 4.6; a
                // major part too large for an int throws NumberFormatException.
                number.append(Integer.parseInt(digits)).append('.');
            } else if (part == 1) {
                number.append(digits);
            } else {
                number.append(digits.length() < 2 ? "0" + digits : digits);
            }
        }
        // Trace of "4.5.1": "4." then "5" then "01" makes "4.501", and with a zero appended it
        // parses to 4.501.
        return number.length() == 0 ? 0 : Float.parseFloat(number + "0");
    }
}
