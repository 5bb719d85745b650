/*
 * Checks three things. An action keeps its id, entity id and data after being passed to a screen
 * as JSON. DAO queries return the signed-in user's items. Signing in as another account changes
 * what load finds, while forms still work.
 */
package com.telbetor.zentao;

import android.content.Intent;
import android.database.Cursor;

import com.telbetor.zentao.activities.ZentaoFormActivity;
import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.EntityAction;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.Project;
import com.telbetor.zentao.data.TaskColumn;
import com.telbetor.zentao.data.Todo;
import com.telbetor.zentao.data.TodoColumn;
import com.telbetor.zentao.network.ZentaoAPI;
import com.telbetor.zentao.utils.ZentaoActionHandler;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DataTest extends ServerTestBase {

    @Test
    public void formActionJSONCarriesEntityIdAndData() throws Exception {
        // The record mixes a string and a nested LinkedHashMap, so the round trip is checked for
        // both kinds of value.
        HashMap<String, Object> record = new HashMap<>();
        record.put("date", "2026-12-15");
        record.put("params", new LinkedHashMap<>(Map.of("module", "effort")));
        // From a context that is not an Activity the screen starts in a new task.
        ZentaoActionHandler.handle(new EntityAction(EntityType.Task, ActionType.editRecordTime, null, null).toActionWithContext(app).setEntityId(7).setData(record));

        // The handler passes the action to ZentaoFormActivity as a JSON string under ARG_ACTION.
        // Rebuilding from that string must keep the id, the entity id and the data, with params
        // still a LinkedHashMap.
        Intent intent = shadowOf(app).getNextStartedActivity();
        EntityActionWithContext rebuilt = new EntityActionWithContext(new JSONObject(intent.getStringExtra(ZentaoFormActivity.ARG_ACTION)), app);
        assertEquals("Task.editRecordTime", rebuilt.getId());
        assertEquals(7, rebuilt.getEntityId());
        assertEquals("2026-12-15", rebuilt.getData("date"));
        assertTrue(rebuilt.getData("params") instanceof LinkedHashMap);
    }

    @Test
    public void daoHoldsTheSignedInUsersItems() {
        Todo todo = (Todo) load(EntityType.Todo, 1);
        assertEquals("Plan the sprint", todo.getAsString(TodoColumn.name));
        assertEquals(Todo.Types.custom, todo.getTodoType());

        DAO dao = new DAO(app);
        // Each row of the going tab's cursor becomes a Project, and the names are joined with ';',
        // so the assertion also fixes their order.
        Cursor cursor = dao.query(Project.PageTab.going, app.getUser());
        StringBuilder going = new StringBuilder();
        while (cursor.moveToNext()) {
            going.append(new Project(cursor).getDisplayName()).append(';');
        }
        dao.close();
        // Project 3 is closed; both others have admin in their team.
        assertEquals("Shop Relaunch;Mobile App;", going.toString());
    }

    @Test
    public void aSecondAccountsSignInLeavesItsItemsAloneWithWhatTheirFormsRead() throws Exception {
        assertTrue(ZentaoAPI.login(app, address, "tester", "testpass").getResult());
        assertNull(load(EntityType.Todo, 1));
        // Task 1 is in project 1, whose team does not hold tester.
        ZentaoFormActivity assign = startScreen(ZentaoFormActivity.class, action(EntityType.Task, ActionType.assignTo, 1));
        // The assign form still lists dev1, and the submit ends with no message and stores dev1.
        pick(assign, "assignedTo", "Dan Developer");
        assertNull(submit(assign));
        assertEquals("dev1", load(EntityType.Task, 1).getAsString(TaskColumn.assignedTo));
    }
}
