package com.telbetor.zentao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telbetor.zentao.R;
import com.telbetor.zentao.activities.HistoryListActivity;
import com.telbetor.zentao.activities.ProjectTeamActivity;
import com.telbetor.zentao.activities.TaskTimeActivity;
import com.telbetor.zentao.activities.ZentaoFormActivity;
import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.DataEntityFactory;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.Todo;
import com.telbetor.zentao.data.TodoColumn;
import com.telbetor.zentao.network.ZentaoAPI;
import com.orhanobut.logger.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ZentaoActionHandler {

    public ZentaoActionHandler() {
    }

    /**
     * Synchronous dispatch that returns each handler's result unchanged. With no usable context it
     * returns code 10 with the action attached, and an unrecognised id returns code 11, so no
     * handler runs in either case.
     */
    public static OperateResult<Boolean> handle(final EntityActionWithContext action) {

        OperateResult<Boolean> response;

        if (action.isContextAvaliable()) {
            switch (action.getId()) {
                case "Todo.history":
                case "Task.history":
                case "Story.history":
                case "Bug.history":
                case "Project.history":
                case "Product.history": {
                    // History requires Zentao 4.6 or later
                    ZentaoConfig config = action.getUser().getZentaoConfig();
                    // A null config skips the version check and opens history. A config reporting
                    // 4.5, for example, fails with the localized message and code -1 instead.
                    response = (config != null && config.getVersionNumber() < 4.6f)
                            ? new OperateResult<>(false, action.getContext().getString(R.string.message_required_4_6), -1)
                            : ZentaoActionHandler.handleHistoryAction(action);
                    break;
                }
                case "Todo.comment":
                    response = ZentaoActionHandler.handleCommentAction(action);
                    break;
                case "Todo.finish":
                    response = ZentaoActionHandler.handleCommonAction(action);
                    break;
                case "Todo.start":
                    response = ZentaoActionHandler.handleStartTodoAction(action);
                    break;
                case "Todo.cancelDone":
                    response = ZentaoActionHandler.handleCancelDoneTodoAction(action);
                    break;
                // Actions that need user input open ZentaoFormActivity, so the result here only
                // means the form was launched.
                case "Todo.edit":
                case "Todo.create":
                    response = ZentaoActionHandler.handleActionWithForm(action);
                    break;
                case "Task.comment":
                    response = ZentaoActionHandler.handleCommentAction(action);
                    break;
                case "Task.recordTime":
                    response = ZentaoActionHandler.handleTaskRecordTimeAction(action);
                    break;
                case "Task.finish":
                case "Task.assignTo":
                case "Task.edit":
                case "Task.create":
                case "Task.activate":
                case "Task.addRecordTime":
                case "Task.editRecordTime":
                    response = ZentaoActionHandler.handleActionWithForm(action);
                    break;
                case "Story.comment":
                    response = ZentaoActionHandler.handleCommentAction(action);
                    break;
                case "Story.change":
                case "Story.edit":
                case "Story.create":
                case "Story.close":
                case "Story.review":
                    response = ZentaoActionHandler.handleActionWithForm(action);
                    break;
                case "Bug.comment":
                    response = ZentaoActionHandler.handleCommentAction(action);
                    break;
                case "Bug.resolve":
                case "Bug.confirmbug":
                case "Bug.assignTo":
                case "Bug.edit":
                case "Bug.create":
                    response = ZentaoActionHandler.handleActionWithForm(action);
                    break;
                // Shares the history check's rule: with a config reporting below 4.6 the team
                // screen is not opened.
                case "Project.team":
                    // As with history, a missing config skips the version check; this failure
                    // result carries the action, unlike the history check.
                    response = (action.getUser().getZentaoConfig() != null && action.getUser().getZentaoConfig().getVersionNumber() < 4.6f)
                            ? new OperateResult<>(false, action.getContext().getString(R.string.message_required_4_6), -1).setData(action)
                            : ZentaoActionHandler.handleProjectTeamAction(action);
                    break;
                case "Project.putoff":
                    response = ZentaoActionHandler.handleActionWithForm(action);
                    break;
                case "Project.comment":
                    response = ZentaoActionHandler.handleCommentAction(action);
                    break;
                case "Product.comment":
                    response = ZentaoActionHandler.handleCommentAction(action);
                    break;
                // These actions post directly with the default params and an empty comment, and no
                // screen is shown.
                case "Task.close":
                case "Task.deleteRecordTime":
                case "Bug.close":
                case "Project.start":
                case "Project.suspend":
                case "Project.close":
                case "Project.activate":
                    response = ZentaoActionHandler.handleCommonAction(action);
                    break;
                // Unknown ids fail with code 11 and carry the action so the caller can tell which
                // one was rejected.
                default:
                    response = new OperateResult<>(false, 11).setData(action);
            }
        } else {
            response = new OperateResult<>(false, 10).setData(action);
        }

        return response;
    }

    /**
     * Action string of the broadcast sent by the async handle. Receivers read the extras code,
     * entityType, entityId, message, result and action.
     */
    public static final String MESSAGE_OUT_ACTION_COMPLETE = "com.telbetor.zentao.MESSAGE_OUT_ACTION_COMPLETE";

    /**
     * Runs handle(action) off the calling thread, then reports the outcome both by broadcast and
     * through onComplete, which may be null.
     */
    public static void handle(final EntityActionWithContext action, final CustomAsyncTask.OnPostExecuteHandler<OperateResult<Boolean>> onComplete) {
        new CustomAsyncTask<EntityActionWithContext, Integer, OperateResult<Boolean>>() {

            private EntityActionWithContext action;

            @Override
            protected OperateResult<Boolean> doInBackground(EntityActionWithContext... params) {
                // Keeps the action in a field because onPostExecute receives only the result and
                // needs the action's context and ids.
                action = params[0];
                return ZentaoActionHandler.handle(action);
            }

            @Override
            protected void onPostExecute(OperateResult<Boolean> result) {
                Context context = action.getContext();

                // Without a context the broadcast is skipped, but the callback below still runs.
                if (context != null) {
                    Intent outIntent = new Intent(ZentaoActionHandler.MESSAGE_OUT_ACTION_COMPLETE)
                            .putExtra("code", result.getCode())
                            .putExtra("entityType", action.getEntityType().name())
                            .putExtra("entityId", action.getEntityId())
                            .putExtra("message", result.getMessage())
                            .putExtra("result", result.getResult())
                            .putExtra("action", action.getId());
                    context.sendBroadcast(outIntent);
                }

                if (onComplete != null) {
                    onComplete.onPostExecute(result);
                }
            }
        }.execute(action);
    }

    /**
     * Posts one action. Params passed in are used as given. Otherwise a LinkedHashMap stored under
     * the action's "params" data is used and modified in place, filling in any missing module,
     * method or viewType. Otherwise params are built from scratch. For example, a Bug with id 5
     * whose action name is close gives module=Bug, method=close, BugID=5, viewType=html.
     */
    public static OperateResult<Boolean> handleCommonAction(final EntityActionWithContext action, LinkedHashMap<String, String> params, HashMap<String, Object> data) {

        EntityType entityType = action.getEntityType();
        int entityId = action.getEntityId();
        String entityName = entityType.name();
        String actionName = action.getName();

        if (params == null) {
            Object paramsObject = action.getData("params");
            if (paramsObject instanceof LinkedHashMap) {
                params = (LinkedHashMap<String, String>)paramsObject;
                if (!params.containsKey("module")) {
                    params.put("module", entityName);
                }
                if (!params.containsKey("method")) {
                    params.put("method", actionName);
                }

                if (!params.containsKey("viewType")) {
                    params.put("viewType", "html");
                }
            } else {
                params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    // The id key is added only for positive ids, so an entity with id 0 sends no
                    // ID parameter.
                    if (entityId > 0) {
                        put(entityName + "ID", "" + entityId);
                    }
                    put("viewType", "html");
                }};
            }
        }

        // Default body holds just an empty comment, so the post always carries a data map.
        if (data == null) {
            data = new HashMap<String, Object>() {{
                put("comment", "");
            }};
        }

        OperateBundle<Boolean, String> actionResult = ZentaoAPI.postData(action.getUser(), params, data);

        // Attaches the action so callers and listeners can link the result back to the entity and
        // action.
        actionResult.setData(action);

        // A call that reports success but comes back with CODE_REFUSED is turned into a failure.
        // Other codes keep the result unchanged.
        if (actionResult.getResult()) {
            switch (actionResult.getCode()) {
                case ZentaoAPI.CODE_REFUSED:
                    actionResult.setResult(false);
                    break;
            }
        }

        return actionResult;
    }

    public static OperateResult<Boolean> handleCommonAction(final EntityActionWithContext action) {
        return handleCommonAction(action, null, null);
    }

    /**
     * Opens the history list for the entity's type and id. An Activity context starts it for a
     * result with request 1988. Any other context needs FLAG_ACTIVITY_NEW_TASK, because Android
     * requires it to start an activity from outside an activity. It returns true with code 12
     * without waiting for the screen.
     */
    public static OperateResult<Boolean> handleHistoryAction(final EntityActionWithContext action) {
        Context context = action.getContext();
        Intent intent = new Intent(context, HistoryListActivity.class);
        intent.putExtra("com.telbetor.zentao.ENTRY_TYPE", action.getEntityType().name());
        intent.putExtra("com.telbetor.zentao.ID", action.getEntityId());
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1988);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        return new OperateResult<>(true, 12).setData(action);
    }

    /**
     * Opens the team screen for the project id, using the same Activity versus non-Activity launch
     * split with request 1978.
     */
    public static OperateResult<Boolean> handleProjectTeamAction(final EntityActionWithContext action) {
        Context context = action.getContext();

        Intent intent = new Intent(context, ProjectTeamActivity.class);
        intent.putExtra("com.telbetor.zentao.ID", action.getEntityId());

        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1978);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        return new OperateResult<>(true, 12);
    }

    /**
     * Opens the time-recording screen for the task id, started for a result with request 4363 when
     * the context is an Activity.
     */
    public static OperateResult<Boolean> handleTaskRecordTimeAction(final EntityActionWithContext action) {
        Context context = action.getContext();

        Intent intent = new Intent(context, TaskTimeActivity.class);
        intent.putExtra("com.telbetor.zentao.ID", action.getEntityId());

        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 4363);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        return new OperateResult<>(true, 12);
    }

    /**
     * Comments go to the api module's mobileComment method with the entity type and id as query
     * params. The action's data object becomes the comment text. Because params are supplied,
     * handleCommonAction skips its defaults.
     */
    public static OperateResult<Boolean> handleCommentAction(final EntityActionWithContext action) {

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
            put("module", "api");
            put("method", "mobileComment");
            put("type", action.getEntityType().name());
            put("id", String.valueOf(action.getEntityId()));
        }};

        HashMap<String, Object> data = new HashMap<String, Object>() {{
            put("comment", action.getData());
        }};

        return handleCommonAction(action, params, data);
    }

    public static OperateResult<Boolean> handleActionWithForm(final EntityActionWithContext action) {
        Context context = action.getContext();
        Intent intent = new Intent(context, ZentaoFormActivity.class);
        // Passes the whole action as JSON so the form screen can rebuild it, including its id,
        // entity and data.
        intent.putExtra("com.telbetor.zentao.ARG_ACTION", action.toJSONString());
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 1001);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        return new OperateResult<>(true, 12).setData(action);
    }

    public static OperateResult<Boolean> handleCancelDoneTodoAction(final EntityActionWithContext action) {

        Todo todo = (Todo)action.getEntity();

        if (todo == null) {
            DAO db = new DAO(action.getContext());
            Logger.d("ENTITY ID %d", action.getEntityId());
            // The DAO is opened for this single query and closed straight away.
            todo = (Todo)DataEntityFactory.create(EntityType.Todo, db.query(EntityType.Todo, action.getEntityId()));
            db.close();
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
            put("module", "todo");
            put("method", "edit");
            put("todoID", "" + action.getEntityId());
            put("viewType", "html");
        }};

        HashMap<String, Object> data = new HashMap<>();
        data.put("status", "wait");
        // The date comes from the begin timestamp, and begin and end are sent as HHmm strings,
        // e.g. 09:30 becomes "0930".
        data.put("date", Helper.formatDate(todo.getAsDate(TodoColumn.begin), "yyyy-MM-dd"));
        String begin = Helper.formatDate(todo.getAsDate(TodoColumn.begin), "HHmm");
        String end = Helper.formatDate(todo.getAsDate(TodoColumn.end), "HHmm");

        // A time that formats as "0000" is sent as "0001" instead, e.g. a begin at midnight
        // becomes "0001".
        if (begin.equals("0000")) {
            begin = "0001";
        }

        if (end.equals("0000")) {
            end = "0001";
        }

        data.put("begin", begin);
        data.put("end", end);
        data.put("type", todo.getTodoType().name());

        return handleCommonAction(action, params, data);
    }

    public static OperateResult<Boolean> handleStartTodoAction(final EntityActionWithContext action) {

        final Todo todo = (Todo)action.getEntity();


        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
            put("module", "todo");
            put("method", "edit");
            put("todoID", "" + todo.keyValue());
            put("viewType", "html");
        }};

        HashMap<String, Object> data = new HashMap<String, Object>() {{
            put("status", "doing");
            put("date", Helper.formatDate(new Date(), "yyyy-MM-dd"));
            String begin = Helper.formatDate(todo.getAsDate(TodoColumn.begin), "HHmm");
            String end = Helper.formatDate(todo.getAsDate(TodoColumn.end), "HHmm");

            if (begin.equals("0000")) {
                begin = "0001";
            }

            if (end.equals("0000")) {
                end = "0001";
            }

            put("begin", begin);
            put("end", end);
            put("type", todo.getTodoType().name());
        }};

        return handleCommonAction(action, params, data);
    }
}
