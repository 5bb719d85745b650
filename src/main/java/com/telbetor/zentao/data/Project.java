/*
 * A locally stored project that also turns its JSON "team" array into a list of plain maps, one
 * per member, for screens such as ProjectTeamActivity.
 */
package com.telbetor.zentao.data;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Project extends Entity {

    /**
     * The projects' list tabs: going holds the projects that are not done, closed or suspended.
     */
    public enum PageTab {
        going
    }

    public Project(Cursor cursor) {
        super(cursor);
    }

    /**
     * The team members, each a map with at least account and realname; null when the project
     * has no team field.
     */
    public ArrayList<HashMap<String, Object>> getTeam() {
        JSONArray team = values.optJSONArray("team");
        // optJSONArray gives null both for a missing team and for a team that is not an array.
        if (team == null) {
            return null;
        }
        ArrayList<HashMap<String, Object>> members = new ArrayList<>();
        for (int i = 0; i < team.length(); i++) {
            JSONObject member = team.optJSONObject(i);
            HashMap<String, Object> map = new HashMap<>();
            // Every key of the member object is copied with its value as the JSON holds it, so
            // nested objects stay JSONObjects and a JSON null stays JSONObject.NULL.
            for (Iterator<String> keys = member.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, member.opt(key));
            }
            members.add(map);
        }
        return members;
    }
}
