/*
 * Shows a task's time records from the server under an add button, and turns taps into actions
 * handled by ZentaoActionHandler. load fetches the task's efforts off the main thread and refills
 * the records list and the shown lines together, so a list position always indexes the matching
 * JSONObject. load runs on create, after a confirmed delete, and whenever a started screen returns
 * RESULT_OK.
 */
package com.telbetor.zentao.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telbetor.zentao.R;
import com.telbetor.zentao.ZentaoApplication;
import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.EntityAction;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.network.ZentaoAPI;
import com.telbetor.zentao.utils.CustomAsyncTask;
import com.telbetor.zentao.utils.OperateResult;
import com.telbetor.zentao.utils.ZentaoActionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Lists a task's time records from the server and starts their actions: add, edit (a tap on a
 * record) and delete (a long tap, after its confirm text).
 */
public class TaskTimeActivity extends Activity {
    /**
     * The task id from the intent, 0 when missing. It is used in the title and in every request
     * and action built here.
     */
    private int taskId;
    private ListView listView;
    /**
     * Parsed records in display order. Each load clears and refills it, so a position from the
     * list view indexes straight into it.
     */
    private final ArrayList<JSONObject> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskId = getIntent().getIntExtra("com.telbetor.zentao.ID", 0);
        setTitle(getString(R.string.text_add_task_record_time) + " #" + taskId);

        Button addButton = new Button(this);
        addButton.setText(R.string.text_add_task_record_time);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new record is an action on the task itself, so its entity id is the task id.
                ZentaoActionHandler.handle(createAction(ActionType.addRecordTime).setEntityId(taskId));
            }
        });

        listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped record's date, consumed, left and work are copied as strings into the
                // action's data. Unlike the add and delete actions, the entity id here is the
                // record's own id, not the task's.
                JSONObject record = records.get(position);
                HashMap<String, Object> data = new HashMap<>();
                for (String key : new String[]{"date", "consumed", "left", "work"}) {
                    data.put(key, record.optString(key));
                }
                ZentaoActionHandler.handle(createAction(ActionType.editRecordTime).setEntityId(record.optInt("id")).setData(data));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final JSONObject record = records.get(position);
                // The delete carries its own request params (module effort, method delete,
                // effortID) under the "params" key, while the action's entity id stays the task
                // id.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("module", "effort");
                params.put("method", "delete");
                params.put("effortID", record.optString("id"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("params", params);
                final EntityActionWithContext action = createAction(ActionType.deleteRecordTime).setEntityId(taskId).setData(data);
                // The confirm text is stored on the action and then read back from it for the
                // dialog message.
                action.setConfirm(getString(R.string.message_confirm_delete_record));
                new AlertDialog.Builder(TaskTimeActivity.this)
                        .setMessage(action.getConfirm())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ZentaoActionHandler.handle(action, new CustomAsyncTask.OnPostExecuteHandler<OperateResult<Boolean>>() {
                                    @Override
                                    public void onPostExecute(OperateResult<Boolean> result) {
                                        // The list reloads when the handler finishes whether or
                                        // not the delete succeeded, since the result is not
                                        // inspected.
                                        load();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Returning true consumes the long tap, so the plain tap listener does not also
                // fire.
                return true;
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(addButton);
        layout.addView(listView);
        setContentView(layout);
        // First fetch. The list stays empty until it returns.
        load();
    }

    /**
     * Every action built here is on EntityType.Task with null third and fourth arguments. Callers
     * then set the entity id and the data on the returned action.
     */
    private EntityActionWithContext createAction(ActionType actionType) {
        return new EntityAction(EntityType.Task, actionType, null, null).toActionWithContext(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored, so any started screen that returns RESULT_OK triggers a
        // reload.
        if (resultCode == RESULT_OK) {
            load();
        }
    }

    private void load() {
        final String url = ZentaoAPI.concatUrl(new LinkedHashMap<String, String>() {{
            put("module", "task");
            put("method", "getEfforts");
            put("taskID", String.valueOf(taskId));
        }}, ((ZentaoApplication) getApplication()).getUser());
        new CustomAsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return ZentaoAPI.getData(url);
            }

            @Override
            protected void onPostExecute(Object result) {
                // records is cleared before the result is checked, so a non-array result empties
                // both the records and the list.
                records.clear();
                ArrayList<String> lines = new ArrayList<>();
                if (result instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) result).length(); i++) {
                        JSONObject record = ((JSONArray) result).optJSONObject(i);
                        records.add(record);
                        // Example: consumed "2", left "3" and work "review" give "<date> 2h, 3h
                        // left: review".
                        lines.add(record.optString("date") + " " + record.optString("consumed") + "h, "
                                + record.optString("left") + "h left: " + record.optString("work"));
                    }
                }
                listView.setAdapter(new ArrayAdapter<>(TaskTimeActivity.this, android.R.layout.simple_list_item_1, lines));
            }
        }.execute();
    }
}
