/*
 * Reads an entry type and id from the launching intent and builds a getHistory request for them
 * with the signed-in user. It fetches the result off the main thread and fills a plain list with
 * one line per history entry. The list view is shown empty at once and gets its adapter only when
 * the request returns.
 */
package com.telbetor.zentao.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telbetor.zentao.ZentaoApplication;
import com.telbetor.zentao.network.ZentaoAPI;
import com.telbetor.zentao.utils.CustomAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists an item's history from the server: date, actor, action and comment of each entry.
 */
public class HistoryListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String type = getIntent().getStringExtra("com.telbetor.zentao.ENTRY_TYPE");
        // The id defaults to 0 when the intent carries none, and the request is still sent with id
        // "0".
        final int id = getIntent().getIntExtra("com.telbetor.zentao.ID", 0);
        setTitle(type + " #" + id);
        final ListView listView = new ListView(this);
        setContentView(listView);

        // The LinkedHashMap keeps the parameters in the order they are put: module, method, type,
        // id.
        final String url = ZentaoAPI.concatUrl(new LinkedHashMap<String, String>() {{
            put("module", "api");
            put("method", "getHistory");
            put("type", type);
            put("id", String.valueOf(id));
        }}, ((ZentaoApplication) getApplication()).getUser());
        new CustomAsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return ZentaoAPI.getData(url);
            }

            @Override
            protected void onPostExecute(Object history) {
                ArrayList<String> lines = new ArrayList<>();
                // Any result that is not a JSONArray leaves lines empty, so the screen shows an
                // empty list.
                if (history instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) history).length(); i++) {
                        JSONObject entry = ((JSONArray) history).optJSONObject(i);
                        String comment = entry.optString("comment");
                        // Fields are joined by spaces, and the colon part appears only with a
                        // comment. For example, actor "a", action "edited" and comment "ok" give
                        // "<date> a edited: ok", while an empty comment gives "<date> a edited".
                        lines.add(entry.optString("date") + " " + entry.optString("actor") + " " + entry.optString("action")
                                + (comment.isEmpty() ? "" : ": " + comment));
                    }
                }
                listView.setAdapter(new ArrayAdapter<>(HistoryListActivity.this, android.R.layout.simple_list_item_1, lines));
            }
        }.execute();
    }
}
