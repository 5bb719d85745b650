/*
 * Wraps an item's JSON from the DAO data column and reads its fields by key. The typed getters
 * take any enum whose name is the key. Missing keys, JSON nulls and empty strings read as null for
 * numbers and dates.
 */
package com.telbetor.zentao.data;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An item of the server as the DAO keeps it: its fields, read by column.
 */
public class Entity {
    /**
     * Parsed once in the constructor; subclasses read further fields from it directly.
     */
    protected final JSONObject values;

    public Entity(Cursor cursor) {
        try {
            // The cursor must already be on a row, and invalid JSON in the column becomes an
            // IllegalStateException.
            values = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(DAO.COLUMN_DATA)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    protected String get(String key) {
        // Both a missing key and JSON null give null. Other values come back in string form, so
        // the number 3 gives "3".
        return values.isNull(key) ? null : values.optString(key);
    }

    public String getAsString(Enum column) {
        return get(column.name());
    }

    public Integer getAsInteger(Enum column) {
        String value = getAsString(column);
        // An empty string counts as absent, and a non-integer text such as "1.5" throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    public Float getAsFloat(Enum column) {
        String value = getAsString(column);
        return value == null || value.isEmpty() ? null : Float.valueOf(value);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; an empty or unreadable date, such as
     * "0000-00-00", gives null.
     */
    public Date getAsDate(Enum column) {
        return parseDate(getAsString(column), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
    }

    protected static Date parseDate(String value, String... patterns) {
        if (value != null) {
            for (String pattern : patterns) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Patterns are tried in order and the first that parses wins. Strict parsing makes
                // a value that is not a real date fail every pattern instead of being rolled into
                // another date.
                format.setLenient(false);
                try {
                    return format.parse(value);
                } catch (ParseException ignored) {
                }
            }
        }
        return null;
    }

    public Integer idValue() {
        // A missing or null id reaches Integer.valueOf as null and throws NumberFormatException.
        return Integer.valueOf(get("id"));
    }

    public int keyValue() {
        return idValue();
    }

    public String idString() {
        return String.valueOf(idValue());
    }

    public String getDisplayName() {
        // The presence of the "name" key decides which field is used, even when its value is null;
        // otherwise "title" is read.
        return values.has("name") ? get("name") : get("title");
    }
}
