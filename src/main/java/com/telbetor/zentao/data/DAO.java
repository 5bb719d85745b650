/*
 * Opens "zentao.db" at version 1 with an entity table keyed by type, id and account, and a member
 * table keyed by account. The query methods return cursors over the data column, which callers
 * hand to DataEntityFactory to be read and closed. save and saveMembers wipe their table and
 * rewrite it from a server JSONArray. The type column stores EntityType names, so the queries
 * match on type.name().
 */
package com.telbetor.zentao.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telbetor.zentao.utils.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The local copy of the signed-in user's items and the members, over SQLite. Each item row keeps
 * the item's fields as JSON, tagged with its type, id, status and the account it was pulled for.
 */
public class DAO extends SQLiteOpenHelper {
    /**
     * Column holding an item's full JSON, the one Entity parses.
     */
    public static final String COLUMN_DATA = "data";

    public DAO(Context context) {
        super(context, "zentao.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entity (type TEXT NOT NULL, id INTEGER NOT NULL, account TEXT NOT NULL, status TEXT, data TEXT NOT NULL, PRIMARY KEY (type, id, account))");
        db.execSQL("CREATE TABLE member (account TEXT PRIMARY KEY, realname TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Matches on type and id only, not on account, so a row saved for any account is found.
     */
    public Cursor query(EntityType type, int id) {
        return getReadableDatabase().rawQuery("SELECT data FROM entity WHERE type = ? AND id = ?",
                new String[]{type.name(), String.valueOf(id)});
    }

    /**
     * The tab argument is not used; the filter is fixed to the user's projects, ordered by id. A
     * project whose status is "done", "closed" or "suspended" is left out, while any other status,
     * including an empty one, is listed.
     */
    public Cursor query(Project.PageTab tab, User user) {
        return getReadableDatabase().rawQuery("SELECT data FROM entity WHERE type = ? AND account = ? AND status NOT IN (?, ?, ?) ORDER BY id",
                new String[]{EntityType.Project.name(), user.getAccount(), "done", "closed", "suspended"});
    }

    /**
     * Same for products, where only status "closed" is left out.
     */
    public Cursor query(Product.PageTab tab, User user) {
        return getReadableDatabase().rawQuery("SELECT data FROM entity WHERE type = ? AND account = ? AND status != ? ORDER BY id",
                new String[]{EntityType.Product.name(), user.getAccount(), "closed"});
    }

    public ArrayList<Member> getMembers() {
        ArrayList<Member> members = new ArrayList<>();
        // The cursor is read fully and closed here, so callers get a plain list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT account, realname FROM member ORDER BY account", null);
        while (cursor.moveToNext()) {
            members.add(new Member(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return members;
    }

    /**
     * Replaces the items of one type, whoever they were pulled for, with the user's.
     */
    public void save(User user, EntityType type, JSONArray items) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletion goes by type alone, so rows of that type saved for another account are removed
        // too.
        db.delete("entity", "type = ?", new String[]{type.name()});
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("type", type.name());
            // optInt gives 0 for a missing or non-numeric id.
            values.put("id", item.optInt("id"));
            values.put("account", user.getAccount());
            // optString stores an empty string for a missing status, never SQL NULL, so the NOT IN
            // and != filters still keep such rows.
            values.put("status", item.optString("status"));
            // The whole item is kept as JSON, so fields without their own column stay readable
            // through Entity.
            values.put(COLUMN_DATA, item.toString());
            db.insert("entity", null, values);
        }
    }

    public void saveMembers(JSONArray members) {
        SQLiteDatabase db = getWritableDatabase();
        // Members are replaced wholesale on every save.
        db.delete("member", null, null);
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("account", member.optString("account"));
            values.put("realname", member.optString("realname"));
            db.insert("member", null, values);
        }
    }
}
