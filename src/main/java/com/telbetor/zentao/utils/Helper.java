/*
 * Static helpers for null checks, the display text of enum values and date strings.
 */
package com.telbetor.zentao.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Helper {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static <T> T ifNullThen(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * The text of an enum value: the string resource "enum_<Enum class>_<name>" when the app has
     * one, otherwise the value's name.
     */
    public static String getEnumText(Context context, Enum value) {
        String name = "enum_" + value.getDeclaringClass().getSimpleName() + "_" + value.name();
        // getIdentifier returns 0 when no such string exists, which selects the name fallback.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : value.name();
    }

    /**
     * A null date gives an empty string.
     */
    public static String formatDate(Date date, String pattern) {
        // Locale.US keeps the digits ASCII, and a new formatter per call means no SimpleDateFormat
        // is shared between threads.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static boolean isInSameDay(Date date1, Date date2) {
        // Compares the day strings in the default time zone: two null dates both give "" and count
        // as the same day, while one null gives false.
        return formatDate(date1, "yyyyMMdd").equals(formatDate(date2, "yyyyMMdd"));
    }
}
