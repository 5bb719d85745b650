/*
 * Drives ZentaoActionHandler.handle with actions from the base class's action helper. Each test
 * checks the returned OperateResult and the item's fields as serverItem reads them afterwards. The
 * tests cover one-tap status changes, the extra fields some changes set, the asynchronous path
 * with its broadcast, refusals by code and message, and a rejected sign-in. The ids used refer to
 * items set up outside this class.
 */
package com.telbetor.zentao;

import android.content.Intent;

import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.EntityAction;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.TodoColumn;
import com.telbetor.zentao.network.ZentaoAPI;
import com.telbetor.zentao.utils.CustomAsyncTask;
import com.telbetor.zentao.utils.Helper;
import com.telbetor.zentao.utils.OperateResult;
import com.telbetor.zentao.utils.ZentaoActionHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActionHandlerTest extends ServerTestBase {

    private String status(EntityType type, int id) {
        return serverItem(type, id).getAsString(TodoColumn.status);
    }

    @Test
    public void oneTapChangesChangeTheItemsStatus() {
        // These three results are not checked; the status assertions below show that each change
        // took effect.
        ZentaoActionHandler.handle(action(EntityType.Todo, ActionType.finish, 1));
        ZentaoActionHandler.handle(action(EntityType.Task, ActionType.close, 1));
        ZentaoActionHandler.handle(action(EntityType.Bug, ActionType.close, 1));
        assertEquals("done", status(EntityType.Todo, 1));
        assertEquals("closed", status(EntityType.Task, 1));
        assertEquals("closed", status(EntityType.Bug, 1));

        // The steps run in order on project 2 because each one starts from the status the previous
        // one left: start to doing, suspend to suspended, activate back to doing, then close.
        String[][] steps = {{"start", "doing"}, {"suspend", "suspended"}, {"activate", "doing"}, {"close", "closed"}};
        for (String[] step : steps) {
            // ActionType.valueOf throws IllegalArgumentException if a step's name has no matching
            // constant.
            assertTrue(ZentaoActionHandler.handle(action(EntityType.Project, ActionType.valueOf(step[0]), 2)).getResult());
            assertEquals(step[1], status(EntityType.Project, 2));
        }
    }

    @Test
    public void startTodoMakesItDoingToday() {
        assertTrue(ZentaoActionHandler.handle(action(EntityType.Todo, ActionType.start, 1)).getResult());
        assertEquals("doing", status(EntityType.Todo, 1));
        assertEquals(Helper.formatDate(new Date(), "yyyy-MM-dd"), serverItem(EntityType.Todo, 1).getAsString(TodoColumn.date));
    }

    @Test
    public void cancelDoneTodoWithOrWithoutTheEntity() {
        // Todo 2 is done and begins at midnight, which goes out as 0001.
        assertTrue(ZentaoActionHandler.handle(action(EntityType.Todo, ActionType.cancelDone, 2)).getResult());
        assertEquals("wait", status(EntityType.Todo, 2));
        assertEquals("0001", serverItem(EntityType.Todo, 2).getAsString(TodoColumn.begin));

        ZentaoActionHandler.handle(action(EntityType.Todo, ActionType.finish, 2));
        EntityActionWithContext withoutEntity = new EntityAction(EntityType.Todo, ActionType.cancelDone, null, null).toActionWithContext(host).setEntityId(2);
        assertTrue(ZentaoActionHandler.handle(withoutEntity).getResult());
        assertEquals("wait", status(EntityType.Todo, 2));
        assertEquals("0130", serverItem(EntityType.Todo, 2).getAsString(TodoColumn.end));
    }

    @Test
    public void asyncHandleBroadcastsThenCallsBack() throws Exception {
        List<OperateResult<Boolean>> results = new ArrayList<>();
        // The overload with a handler runs asynchronously: the result arrives in the callback, and
        // waitFor is given the condition that it has arrived.
        ZentaoActionHandler.handle(action(EntityType.Todo, ActionType.finish, 1), new CustomAsyncTask.OnPostExecuteHandler<OperateResult<Boolean>>() {
            @Override
            public void onPostExecute(OperateResult<Boolean> result) {
                results.add(result);
            }
        });
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !results.isEmpty();
            }
        });

        assertTrue(results.get(0).getResult());
        // get(0) relies on this being the test's first broadcast. Its extras carry the code, the
        // entity type and id, the result, the action id and an empty message.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ZentaoActionHandler.MESSAGE_OUT_ACTION_COMPLETE, broadcast.getAction());
        assertEquals(0, broadcast.getIntExtra("code", -1));
        assertEquals("Todo", broadcast.getStringExtra("entityType"));
        assertEquals(1, broadcast.getIntExtra("entityId", -1));
        assertTrue(broadcast.getBooleanExtra("result", false));
        assertEquals("Todo.finish", broadcast.getStringExtra("action"));
        assertEquals("", broadcast.getStringExtra("message"));
    }

    @Test
    public void refusals() throws Exception {
        // An action built with a null context is refused with code 10, and the result's data is
        // that very action object.
        EntityActionWithContext noContext = new EntityAction(EntityType.Todo, ActionType.finish, null, null).toActionWithContext(null);
        OperateResult<Boolean> result = ZentaoActionHandler.handle(noContext);
        assertEquals(10, result.getCode());
        assertSame(noContext, result.getData());
        assertEquals(11, ZentaoActionHandler.handle(action(EntityType.Todo, ActionType.review, 1)).getCode());

        // The server refuses a change to an item it does not hold: code 9, result false.
        result = ZentaoActionHandler.handle(new EntityAction(EntityType.Bug, ActionType.close, null, null).toActionWithContext(host).setEntityId(999));
        assertFalse(result.getResult());
        assertEquals(9, result.getCode());
        assertEquals("No bug #999", result.getMessage());

        // Restarts the server at 4.5.1, which getVersionNumber turns into 4.501. History and team
        // then both answer with the 4.6 requirement message and open no screen.
        startServer("4.5.1");
        String required = app.getString(R.string.message_required_4_6);
        assertEquals(required, ZentaoActionHandler.handle(action(EntityType.Task, ActionType.history, 1)).getMessage());
        assertEquals(required, ZentaoActionHandler.handle(action(EntityType.Project, ActionType.team, 1)).getMessage());
        assertTrue(shadowOf(host).getNextStartedActivity() == null);
    }

    @Test
    public void wrongPasswordIsRefusedAndSavesNothing() {
        // A rejected login returns false with the server's message, and app.getUser() still holds
        // admin, so the failed attempt left the stored user unchanged.
        OperateResult<Boolean> result = ZentaoAPI.login(app, address, "dev1", "wrong");
        assertFalse(result.getResult());
        assertEquals("Wrong account or password", result.getMessage());
        assertEquals("admin", app.getUser().getAccount());
    }
}
