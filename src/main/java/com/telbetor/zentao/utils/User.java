/*
 * Holds the sign-in fields and what the server returned, and moves them to and from
 * SharedPreferences under fixed keys. The preferences constructor reverses save: the config
 * survives only as its version string, and the custom lists survive as their JSON text.
 * getFieldCustomDataList turns one of those lists into an ordered map for the forms.
 */
package com.telbetor.zentao.utils;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The signed-in user: the server's address, account and password, then what signing in brings
 * (real name, session, the server's config and the custom lists).
 */
public class User {
    private final String address, account, password;
    private String name, session;
    private ZentaoConfig zentaoConfig;
    /**
     * Starts as an empty object so lookups work before any data is set or when the stored JSON is
     * bad; setCustomData(null) would make lookups and save throw.
     */
    private JSONObject customData = new JSONObject();

    public User(String address, String account, String password) {
        this.address = address;
        this.account = account;
        this.password = password;
    }

    public User(SharedPreferences preferences) {
        // Missing keys give null fields; the field initialiser has already run inside this(...),
        // so customData is empty before the parse below.
        this(preferences.getString("address", null), preferences.getString("account", null), preferences.getString("password", null));
        name = preferences.getString("name", null);
        session = preferences.getString("session", null);
        String version = preferences.getString("version", null);
        // When no version is stored there is no config, and getZentaoConfig returns null until one
        // is set.
        zentaoConfig = version != null ? new ZentaoConfig(version) : null;
        try {
            customData = new JSONObject(preferences.getString("customData", "{}"));
        } catch (JSONException e) {
            // Bad stored JSON is only printed, and customData stays the empty object.
            e.printStackTrace();
        }
    }

    public void save(SharedPreferences preferences) {
        // apply writes in the background, and a null value acts as a removal, so a user without a
        // name, session or config reloads with nulls.
        preferences.edit()
                .putString("address", address)
                .putString("account", account)
                .putString("password", password)
                .putString("name", name)
                .putString("session", session)
                .putString("version", zentaoConfig != null ? zentaoConfig.getVersion() : null)
                .putString("customData", customData.toString())
                .apply();
    }

    public String getAddress() {
        return address;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public ZentaoConfig getZentaoConfig() {
        return zentaoConfig;
    }

    public void setZentaoConfig(ZentaoConfig zentaoConfig) {
        this.zentaoConfig = zentaoConfig;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public LinkedHashMap<String, String> getFieldCustomDataList(ICustomDataType customDataType) {
        return getFieldCustomDataList(customDataType.module(), customDataType.field());
    }

    /**
     * A new map of the list's keys and labels in the server's order; empty when there is none.
     */
    public LinkedHashMap<String, String> getFieldCustomDataList(String module, String field) {
        LinkedHashMap<String, String> list = new LinkedHashMap<>();
        JSONObject moduleData = customData.optJSONObject(module);
        // optJSONObject gives null both for a missing key and for a non-object value, so either
        // case returns an empty map.
        JSONObject fieldData = moduleData != null ? moduleData.optJSONObject(field) : null;
        if (fieldData != null) {
            for (Iterator<String> keys = fieldData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns non-string values into text. For example,
                // {"bug":{"priList":{"1":"a","2":"b"}}} with module bug and field priList gives
                // {1=a, 2=b}.
                list.put(key, fieldData.optString(key));
            }
        }
        return list;
    }
}
