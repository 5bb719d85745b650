/*
 * Builds the input forms for entity actions and dispatches on the action id. createForm picks one
 * builder per id string, and every builder starts from createBaseFormDescriptor. Each builder then
 * adds FormRows seeded from the entity, sometimes sets a FormValueFormater that turns Date values
 * into strings, and always sets a FormSubmitAsyncTask that hands the values to
 * ZentaoActionHandler.handleCommonAction. Option lists come from the user's custom field data,
 * falling back to enum constants or string resources; member, project and product lists come from
 * the local DAO. Some rows fetch options from remote URLs, and change listeners reload dependent
 * rows.
 */
package com.telbetor.zentao.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telbetor.zentao.R;
import com.telbetor.zentao.ZentaoApplication;
import com.telbetor.zentao.data.Bug;
import com.telbetor.zentao.data.BugColumn;
import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.DataEntityFactory;
import com.telbetor.zentao.data.Entity;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.Member;
import com.telbetor.zentao.data.Product;
import com.telbetor.zentao.data.Project;
import com.telbetor.zentao.data.ProjectColumn;
import com.telbetor.zentao.data.Story;
import com.telbetor.zentao.data.StoryColumn;
import com.telbetor.zentao.data.Task;
import com.telbetor.zentao.data.TaskColumn;
import com.telbetor.zentao.data.Todo;
import com.telbetor.zentao.data.TodoColumn;
import com.telbetor.zentao.form.DoFormRowValidateHandler;
import com.telbetor.zentao.form.DoFormValidateHandler;
import com.telbetor.zentao.form.FormDescriptor;
import com.telbetor.zentao.form.FormRow;
import com.telbetor.zentao.form.FormRowType;
import com.telbetor.zentao.form.FormSubmitAsyncTask;
import com.telbetor.zentao.form.FormValidationResult;
import com.telbetor.zentao.form.FormValueFormater;
import com.telbetor.zentao.form.OnFromValueChangeListener;
import com.telbetor.zentao.network.ZentaoAPI;
import com.joanzapata.android.iconify.Iconify;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Create common forms
 */
public class ZentaoFormBuilder {

    /**
     * 获取枚举值选项列表
     *
     * @param values  枚举值列表
     * @param context 上下文
     * @param <T>     枚举类型
     * @return 选项列表
     */
    private static <T extends Enum> LinkedHashMap<T, String> getEnumOptions(T[] values, Context context) {
        // LinkedHashMap keeps insertion order, so the options appear in the order the enum
        // constants are declared, which is the order the selector shows them.
        LinkedHashMap<T, String> options = new LinkedHashMap<>();
        for (T v : values) {
            // Constants whose name starts with an underscore are left out of the options entirely.
            // For example, a constant declared as _x is never offered to the user.
            if (!v.name().startsWith("_")) {
                // The label for each constant comes from Helper.getEnumText with the given
                // context, while the key stays the enum constant itself.
                options.put(v, Helper.getEnumText(context, v));
            }
        }

        // The map is empty when values is empty or when every constant starts with an underscore.
        return options;
    }

    /**
     * 获取枚举值选项列表
     *
     * @param customDataType 自定义数据键名
     * @param values         枚举值列表
     * @param context        上下文
     * @param <T>            枚举类型
     * @return 选项列表
     */
    private static <T extends Enum> LinkedHashMap<String, String> getEnumOptions(ICustomDataType customDataType, T[] values, Context context) {
        // The application context must be a ZentaoApplication; any other application class makes
        // this cast throw ClassCastException.
        User user = ((ZentaoApplication) context.getApplicationContext()).getUser();
        // Starts as null so that both "no user" and "user has no list" fall through to the same
        // empty-map path below.
        LinkedHashMap<String, String> options = null;
        if (user != null) {
            // When a user is present, the server-side custom list for this field takes precedence
            // over the enum constants.
            options = user.getFieldCustomDataList(customDataType);
        }
        // A null list from the user, or no user at all, is replaced by an empty map so the
        // emptiness check below can run without a null check.
        if (options == null) {
            options = new LinkedHashMap<>();
        }
        // Enum constants are used only when the custom list is empty. A non-empty custom list is
        // returned as it is, and no enum constants are added to it.
        if (options.isEmpty()) {
            // Reuses the enum-keyed overload, so the underscore filter also applies here.
            LinkedHashMap<T, String> enumList = getEnumOptions(values, context);
            for (Map.Entry<T, String> enumItem : enumList.entrySet()) {
                // The enum constant's name() becomes the string key, so the submitted value for a
                // fallback option equals the constant name.
                options.put(enumItem.getKey().name(), enumItem.getValue());
            }
        }
        // Keys are strings in both branches: the custom keys, or enum names in the fallback case.
        return options;
    }

    /**
     * 获取优先级选项列表
     *
     * @param context 上下文对象
     * @return 选项列表
     */
    private static LinkedHashMap<Integer, String> getPriOptions(Context context) {
        // The array index is used as the priority value, so the order of R.array.pri_names decides
        // which label belongs to which number.
        String[] priNames = context.getResources().getStringArray(R.array.pri_names);
        LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
        for (int i = 0; i < priNames.length; i++) {
            // The label appends the number. With an array of two names A and B, the result is 0
            // mapped to "A - 0" and 1 mapped to "B - 1", so priority 0 is included too.
            options.put(i, priNames[i] + " - " + i);
        }

        // Fallback result used by both custom-data overloads whenever they find no user or an
        // empty custom list.
        return options;
    }

    /**
     * Priority options for one entity type, read from the user's custom "priList" stored under the
     * lower-cased type name (EntityType.Task gives "task"). Falls back to the resource array when
     * there is no user or the list is empty.
     */
    private static LinkedHashMap<Integer, String> getPriOptions(EntityType entityType, Context context) {
        User user = ((ZentaoApplication) context.getApplicationContext()).getUser();
        if (user != null) {
            // The lookup key is entityType.name().toLowerCase(), so the custom data must be stored
            // under the lower-case type name.
            LinkedHashMap<String, String> fieldMap = user.getFieldCustomDataList(entityType.name().toLowerCase(), "priList");
            // Only the size is checked here, so a non-empty list is used even if its entries would
            // all produce odd labels.
            if (fieldMap.size() > 0) {
                LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
                for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // An entry with an empty label is shown by its key alone, for example key "4"
                    // with an empty value shows "4".
                    if (Helper.isNullOrEmpty(value)) {
                        value = key;
                    } else if (!value.equals(key)) {
                        value = value + " (" + key + ")";
                    }

                    // Every key must be an integer string. Integer.parseInt throws
                    // NumberFormatException on any other key, including an empty one, because this
                    // overload does not skip empty keys.
                    map.put(Integer.parseInt(key), value);
                }
                // The integer-keyed map keeps the order of the custom list, not numeric order.
                return map;
            }
        }
        // Reached when there is no user or the custom list is empty.
        return getPriOptions(context);
    }

    /**
     * Same conversion as the EntityType overload, but the list is looked up by an ICustomDataType
     * constant such as CustomData.Bug.severityList. Entries with an empty key are skipped.
     */
    private static LinkedHashMap<Integer, String> getPriOptions(ICustomDataType customDataType, Context context) {
        User user = ((ZentaoApplication) context.getApplicationContext()).getUser();
        if (user != null) {
            // Callers pass priority-like lists here, including Bug severity, so every non-empty
            // key is expected to be an integer string.
            LinkedHashMap<String, String> fieldMap = user.getFieldCustomDataList(customDataType);
            if (fieldMap.size() > 0) {
                LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
                for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                    String key = entry.getKey();
                    // Skipping empty keys keeps a blank placeholder entry in the custom list from
                    // reaching Integer.parseInt below.
                    if (!Helper.isNullOrEmpty(key)) {
                        String value = entry.getValue();
                        if (Helper.isNullOrEmpty(value)) {
                            value = key;
                        } else if (!value.equals(key)) {
                            value = value + " (" + key + ")";
                        }
                        // Label rules match the other overload: an empty value shows the key, an
                        // equal value shows once, and a different value becomes "value (key)".
                        map.put(Integer.parseInt(key), value);
                    }
                }
                // If every key in the list was empty, the result is an empty map rather than the
                // resource fallback, because only the size of the raw list was tested.
                return map;
            }
        }
        // Reached when there is no user or the custom list has no entries.
        return getPriOptions(context);
    }

    /**
     * 创建基本的表单描述器
     *
     * @param action 实体对象操作
     * @return 表单描述器
     */
    public static FormDescriptor createBaseFormDescriptor(EntityActionWithContext action) {
        // The title joins the action's display name and the entity type text directly, with no
        // separator between them.
        Context context = action.getContext();
        String name = action.getDisplayName(context) + Helper.getEnumText(context, action.getEntityType());
        Entity entity = action.getEntity();
        // Only an action that carries an entity gets the suffix. An entity whose idString is "12"
        // adds " #12" to the end of the title.
        if (entity != null) {
            name += " #" + entity.idString();
        }
        // The descriptor starts with no rows; each builder adds its own rows, formatter and submit
        // task.
        return new FormDescriptor(name);
    }

    /**
     * 获取成员选项列表
     *
     * @param action 实体对象操作
     * @return 选项列表
     */
    public static LinkedHashMap<String, String> getMemberOptions(EntityActionWithContext action) {
        // The DAO is opened and closed inside this method, so the returned options do not depend
        // on the database staying open.
        DAO dao = new DAO(action.getContext());
        // action.getUser() must not be null, because its account and name are used unconditionally
        // below.
        User user = action.getUser();
        // The members are read into a list before dao.close(), so the loop below does not touch
        // the closed DAO.
        ArrayList<Member> members = dao.getMembers();
        dao.close();

        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        // The current user is inserted first so they head the picker list. If the same account
        // also appears among the members, its label is replaced by the member's display name, but
        // a LinkedHashMap keeps the original first position.
        options.put(user.getAccount(), user.getName());
        for (Member member : members) {
            // Keys are account names, which are the values the server receives for assignment
            // fields.
            options.put(member.getAccount(), member.getDisplayName());
        }

        // The map is new on each call, so callers such as the story forms can add an extra entry
        // without affecting other forms.
        return options;
    }

    /**
     * Options for projects listed on the local "going" tab for the current user, keyed by project
     * id. A project with id 7 and display name Alpha is labelled "#7 Alpha".
     */
    public static LinkedHashMap<Integer, String> getGoingProjectOptions(EntityActionWithContext action) {
        DAO dao = new DAO(action.getContext());
        Cursor cursor = dao.query(Project.PageTab.going, action.getUser());
        LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
        // Each cursor row becomes a Project entity only to read its id and display name.
        while (cursor.moveToNext()) {
            Project project = new Project(cursor);
            Integer projectId = project.idValue();
            options.put(projectId, "#" + projectId + " " + project.getDisplayName());
        }
        // The cursor is closed before the DAO that produced it.
        cursor.close();
        dao.close();
        return options;
    }

    /**
     * Options for products listed on the local "working" tab for the current user, keyed by
     * product id and labelled like the project list, for example "#3 name".
     */
    public static LinkedHashMap<Integer, String> getWorkingProductOptions(EntityActionWithContext action) {
        DAO dao = new DAO(action.getContext());
        Cursor cursor = dao.query(Product.PageTab.working, action.getUser());
        LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            Product product = new Product(cursor);
            Integer productId = product.idValue();
            options.put(productId, "#" + productId + " " + product.getDisplayName());
        }
        // Same close order as the project list: the cursor is closed first, then the DAO.
        cursor.close();
        dao.close();
        return options;
    }

    /**
     * 获取默认的表单提交异步任务
     *
     * @param action 实体对象操作
     * @return 表单提交异步任务
     */
    public static FormSubmitAsyncTask getDefaultSubmitTask(EntityActionWithContext action) {
        // Submits the raw form values with null request parameters, leaving handleCommonAction to
        // build the request for the action on its own. The bug resolve and assign forms use this
        // task.
        return new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // The boolean returned by handleCommonAction is wrapped into the BoolOperateResult
                // that the submit task reports.
                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, null, values));
            }
        };
    }

    /**
     * 创建表单方法
     *
     * @param action 实体对象操作
     * @return 表单描述器
     */
    public static FormDescriptor createForm(final EntityActionWithContext action) {
        // Logs the full action as JSON at verbose level before choosing a builder.
        Log.v("FORM BUILDER", action.toJSONString());

        FormDescriptor form;
        // Ids take the form "Entity.method" and the match is case-sensitive. For example, the bug
        // confirm id is spelled "Bug.confirmbug", all in lower case after the dot.
        switch (action.getId()) {
            case "Todo.edit":
                form = createTodoEditForm(action);
                break;
            case "Todo.create":
                form = createTodoCreateForm(action);
                break;
            case "Task.edit":
                form = createTaskEditForm(action);
                break;
            case "Task.assignTo":
                form = createTaskAssignToForm(action);
                break;
            case "Task.finish":
                form = createTaskFinishForm(action);
                break;
            case "Task.create":
                form = createTaskCreateForm(action);
                break;
            case "Task.activate":
                form = createTaskActivateForm(action);
                break;
            case "Task.addRecordTime":
                form = createTaskAddRecordTimeForm(action);
                break;
            case "Task.editRecordTime":
                form = createTaskEditRecordTimeForm(action);
                break;
            case "Bug.edit":
                form = createBugEditForm(action);
                break;
            case "Bug.confirmbug":
                form = createBugConfirmForm(action);
                break;
            case "Bug.resolve":
                form = createBugResolveForm(action);
                break;
            case "Bug.assignTo":
                form = createBugAssignForm(action);
                break;
            case "Bug.create":
                form = createBugCreateForm(action);
                break;
            case "Story.edit":
                form = createStoryEditForm(action);
                break;
            case "Story.close":
                form = createStoryCloseForm(action);
                break;
            case "Story.review":
                form = createStoryReviewForm(action);
                break;
            case "Story.create":
                form = createStoryCreateForm(action);
                break;
            case "Story.change":
                form = createStoryChangeForm(action);
                break;
            case "Project.putoff":
                form = createProjectPutoffForm(action);
                break;
            // Any id not listed here produces no form, so callers must be ready for a null result.
            default:
                form = null;
        }

        return form;
    }

    /**
     * 创建编辑 Todo 表单
     *
     * @param action EntityAction
     * @return Todo 编辑表单描述器
     */
    public static FormDescriptor createTodoEditForm(final EntityActionWithContext action) {
        Todo todo = (Todo) action.getEntity();
        if (todo == null) {
            throw new NullPointerException("Todo entity must not be null.");
        }

        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);
        final String todoTypeName = todo.getTodoType().name();
        form
                .addRow(new FormRow<>(
                        "name",
                        FormRowType.SingleText,
                        EntityType.Todo.iconValue(),
                        Helper.getEnumText(context, TodoColumn.name),
                        todo.getAsString(TodoColumn.name),
                        context.getString(R.string.text_form_required),
                        true))
                .addRow(new FormRow<>(
                        "desc",
                        FormRowType.MultiText,
                        Iconify.IconValue.fa_file_text_o,
                        Helper.getEnumText(context, TodoColumn.desc),
                        todo.getAsString(TodoColumn.desc)))
                .addRow(new FormRow<>(
                        "pri",
                        FormRowType.Selector,
                        Iconify.IconValue.fa_bullseye,
                        Helper.getEnumText(context, TodoColumn.pri),
                        todo.getAsInteger(TodoColumn.pri)
                ).setOptions(getPriOptions(EntityType.Todo, context)))
                .addRow(new FormRow<Object>(
                        "status",
                        FormRowType.Selector,
                        Iconify.IconValue.fa_flag,
                        Helper.getEnumText(context, TodoColumn.status),
                        todo.getAsString(TodoColumn.status)
                ).setOptions(getEnumOptions(CustomData.Todo.statusList, Todo.Status.values(), context)))
                .addRow(new FormRow<>(
                        "date",
                        FormRowType.Date,
                        Iconify.IconValue.fa_calendar,
                        context.getString(R.string.text_date),
                        todo.getAsDate(TodoColumn.begin)))
                .addRow(new FormRow<>(
                        "begin",
                        FormRowType.Time,
                        Iconify.IconValue.fa_clock_o,
                        context.getString(R.string.text_begin_time),
                        todo.getAsDate(TodoColumn.begin)))
                .addRow(new FormRow<>(
                        "end",
                        FormRowType.Time,
                        Iconify.IconValue.fa_clock_o,
                        context.getString(R.string.text_end_time),
                        todo.getAsDate(TodoColumn.end)));
        // Turns Date values into the strings the server expects: the begin and end times become
        // "HHmm" (14:05 becomes "1405") and the date becomes "yyyy-MM-dd". A String value on these
        // rows is replaced by null instead of being sent as it is.
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                // Only the three named rows are changed; every other row's value is returned
                // untouched.
                switch (row.getName()) {
                    case "begin":
                    case "end":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "HHmm");
                        }
                        break;
                    case "date":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // The action name and entity name are read at submit time and become the module
                // and method request parameters.
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};
                // Writes the captured type into the caller's values map, so the server receives
                // the unchanged type alongside the edited fields.
                values.put("type", todoTypeName);

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * 创建 Todo 添加表单
     *
     * @param action EntityAction
     * @return Todo 添加表单描述器
     */
    private static FormDescriptor createTodoCreateForm(final EntityActionWithContext action) {
        // action.getUser() must not be null here, because its custom type list is read directly.
        Context context = action.getContext();
        User user = action.getUser();
        FormDescriptor form = createBaseFormDescriptor(action);
        LinkedHashMap<String, String> typeOptions = user.getFieldCustomDataList(CustomData.Todo.typeList);
        // With more than one entry, the "task" and "bug" keys are removed. A list of custom, bug
        // and task leaves only custom.
        if (typeOptions.size() > 1) {
            typeOptions.remove("task");
            typeOptions.remove("bug");
        } else {
            // With one entry or none, custom is added so that the default value set on the type
            // row below is always among the options.
            typeOptions.put(Todo.Types.custom.name(), Helper.getEnumText(context, Todo.Types.custom));
        }

        // The default begin time is now and the default end is one hour later, so 09:30 becomes
        // 10:30. Calendar.add rolls past midnight, so 23:30 gives 00:30 while the date row still
        // shows today.
        Date now = new Date();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);
        nowCal.add(Calendar.MINUTE, 60);

        // Name is the only required row; the others start empty, at priority 3 and type custom, or
        // at the times computed above.
        form.addRow(new FormRow<>(
                "name",
                FormRowType.SingleText,
                EntityType.Todo.iconValue(),
                Helper.getEnumText(context, TodoColumn.name),
                null,
                context.getString(R.string.text_form_required),
                true))
                .addRow(new FormRow<>(
                        "desc",
                        FormRowType.MultiText,
                        Iconify.IconValue.fa_file_text_o,
                        Helper.getEnumText(context, TodoColumn.desc),
                        null))
                .addRow(new FormRow<>(
                        "pri",
                        FormRowType.Selector,
                        Iconify.IconValue.fa_bullseye,
                        Helper.getEnumText(context, TodoColumn.pri),
                        3
                ).setOptions(getPriOptions(EntityType.Todo, context)))
                .addRow(new FormRow<Object>(
                        "type",
                        FormRowType.Selector,
                        Iconify.IconValue.fa_tag,
                        Helper.getEnumText(context, TodoColumn.type),
                        Todo.Types.custom.name()
                ).setOptions(typeOptions))
                .addRow(new FormRow<>(
                        "date",
                        FormRowType.Date,
                        Iconify.IconValue.fa_calendar,
                        context.getString(R.string.text_date),
                        now))
                .addRow(new FormRow<>(
                        "begin",
                        FormRowType.Time,
                        Iconify.IconValue.fa_clock_o,
                        context.getString(R.string.text_begin_time),
                        now))
                .addRow(new FormRow<>(
                        "end",
                        FormRowType.Time,
                        Iconify.IconValue.fa_clock_o,
                        context.getString(R.string.text_end_time),
                        nowCal.getTime()));
        // Same conversion as the edit form: the begin and end times become "HHmm", the date
        // becomes "yyyy-MM-dd", and String values become null.
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "begin":
                    case "end":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "HHmm");
                        }
                        break;
                    case "date":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, null, values));
            }
        });

        return form;
    }

    /**
     * Review form for an existing story, with a result selector, a review date, an assignee, the
     * reviewers and a comment. It posts to the story's review method with the story id.
     */
    public static FormDescriptor createStoryReviewForm(final EntityActionWithContext action) {
        Story story = (Story) action.getEntity();
        if (story == null) {
            // A missing story is reported right away rather than when the rows are built.
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // One members map is shared by the assignee and reviewer rows, so both offer the same
        // accounts in the same order.
        LinkedHashMap<String, String> members = getMemberOptions(action);

        // The result defaults to ReviewResult.pass. Its options come from the custom
        // reviewResultList, or from the ReviewResult constants when that list is empty.
        form.addRow(new FormRow<>(
                "result",
                FormRowType.Selector,
                context.getString(R.string.text_review_result),
                Story.ReviewResult.pass.name()
        ).setOptions(getEnumOptions(CustomData.Story.reviewResultList, Story.ReviewResult.values(), context)))
                .addRow(new FormRow<>(
                        "reviewedDate",
                        FormRowType.Date,
                        Helper.getEnumText(context, StoryColumn.reviewedDate),
                        new Date()
                ).setRequired())
                .addRow(new FormRow<String>(
                        "assignedTo",
                        FormRowType.Picker,
                        Helper.getEnumText(context, StoryColumn.assignedTo),
                        null
                ).setOptions(members))
                .addRow(new FormRow<ArrayList<String>>(
                        "reviewedBy",
                        FormRowType.MultiPicker,
                        Helper.getEnumText(context, StoryColumn.reviewedBy),
                        null
                ).setOptions(members))
                .addRow(new FormRow<>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""
                ));

        // reviewedDate is the only date row. It is sent as "yyyy-MM-dd", and a String value
        // becomes null.
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "reviewedDate":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // Parameters follow the common pattern: module is the entity name, method is the
                // action name, the key "<Entity>ID" carries the id, and viewType is html.
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Edit form for a story's source, priority and estimate, plus a comment. Only these fields are
     * sent; title and spec belong to the change form.
     */
    public static FormDescriptor createStoryEditForm(final EntityActionWithContext action) {
        Story story = (Story) action.getEntity();
        if (story == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // The hour hint is shown on the estimate row to say the number is in hours.
        final String hourTextHint = context.getString(R.string.text_hour);

        // The source options fall back to the Story.Source constants, and the row starts at the
        // story's current value.
        form.addRow(new FormRow<>(
                "source",
                FormRowType.Selector,
                Helper.getEnumText(context, StoryColumn.source),
                story.getAsString(StoryColumn.source)
        ).setOptions(getEnumOptions(CustomData.Story.sourceList, Story.Source.values(), context)))
                .addRow(new FormRow<>(
                        "pri",
                        FormRowType.Selector,
                        Helper.getEnumText(context, StoryColumn.pri),
                        story.getAsInteger(StoryColumn.pri)
                        ).setOptions(getPriOptions(CustomData.Story.priList, context))
                )
                .addRow(new FormRow<>(
                        "estimate",
                        FormRowType.CompactNumberDecimal,
                        Helper.getEnumText(context, StoryColumn.estimate),
                        story.getAsFloat(StoryColumn.estimate),
                        hourTextHint))
                .addRow(new FormRow<>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""
                ));

        // No formatter is set because the form has no date rows.
        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};

                // The parameter map carries the story id under "StoryID".
                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Create form for a story. The product is chosen in the form, and its id is sent as productID
     * instead of an entity id.
     */
    public static FormDescriptor createStoryCreateForm(final EntityActionWithContext action) {
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);
        final String hourTextHint = context.getString(R.string.text_hour);

        //select product
        FormRow productFormRow = new FormRow<Integer>(
                "product",
                FormRowType.Picker,
                Helper.getEnumText(context, BugColumn.product),
                null,
                context.getString(R.string.text_form_required),
                true
        ).setRequired().setOptions(getWorkingProductOptions(action));
        // The product row comes first, is required, and lists the working products. Its value is
        // read in the submit task to build productID.
        form.addRow(productFormRow);

        // The title is required and shows the "required" hint inside the field.
        form.addRow(new FormRow<String>(
                "title",
                FormRowType.SingleText,
                Helper.getEnumText(context, StoryColumn.title),
                null
        ).setRequired().setHint(context.getString(R.string.text_form_required)));
        form.addRow(new FormRow<String>(
                "spec",
                FormRowType.MultiText,
                Helper.getEnumText(context, StoryColumn.spec),
                null
        ));
        form.addRow(new FormRow<String>(
                "verify",
                FormRowType.MultiText,
                Helper.getEnumText(context, StoryColumn.verify),
                null
        ));
        // Adds an attachment row through the FormRowType builder, which appends the new row
        // directly to the form.
        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);

        // The source defaults to Story.Source.po and falls back to the Story.Source constants when
        // there is no custom source list.
        form.addRow(new FormRow<String>(
                "source",
                FormRowType.Selector,
                Helper.getEnumText(context, StoryColumn.source),
                Story.Source.po.name()
        ).setOptions(getEnumOptions(CustomData.Story.sourceList, Story.Source.values(), context)));

        // Priority defaults to 3, whether or not 3 appears among the options read from the custom
        // story priList.
        form.addRow(new FormRow<Integer>(
                "pri",
                FormRowType.Selector,
                Helper.getEnumText(context, StoryColumn.pri),
                3
        ).setOptions(getPriOptions(CustomData.Story.priList, context)));

        // The estimate starts empty, in hours.
        form.addRow(new FormRow<Float>(
                "estimate",
                FormRowType.CompactNumberDecimal,
                Helper.getEnumText(context, StoryColumn.estimate),
                null,
                hourTextHint));

        LinkedHashMap<String, String> members = getMemberOptions(action);
        // Adds a last entry with an empty key meaning "no review needed". The reviewer row below
        // starts at that empty key, so this entry is selected by default.
        members.put("", "[" + context.getString(R.string.text_need_not_review) + "]");

        // The row is named assignedTo, so its value is submitted under that key, but its title is
        // the reviewedBy label.
        new FormRow<String>(
                "assignedTo",
                FormRowType.Picker,
                Helper.getEnumText(context, StoryColumn.reviewedBy),
                ""
        ).setOptions(members).appendTo(form);

        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // Works out needNotReview from the chosen reviewer: a non-empty account gives "0",
                // while null or the empty "no review needed" key gives "1".
                final String assignTo = (String) values.get("assignedTo");
                values.put("needNotReview", assignTo != null && !assignTo.isEmpty() ? "0" : "1");

                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    // Depends on the required product row having a value, because toString() on a
                    // missing product would throw before the request is sent.
                    put("productID", values.get("product").toString());
                    put("viewType", "html");
                }};

                // The values map, now holding needNotReview, goes to the server together with the
                // product-scoped parameters.
                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Change form for an existing story's title, spec and verify text, with a reviewer, new
     * attachments and a comment. needNotReview is derived the same way as in the create form.
     */
    public static FormDescriptor createStoryChangeForm(final EntityActionWithContext action) {
        final Story story = (Story) action.getEntity();
        if (story == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // The members list gets the same empty-key "no review needed" entry as the create form,
        // and it is the reviewer row's default.
        LinkedHashMap<String, String> members = getMemberOptions(action);
        members.put("", "[" + context.getString(R.string.text_need_not_review) + "]");

        // The reviewer row is kept in a local variable and added first, so it appears at the top
        // of the change form.
        final FormRow reviewedByFormRow = new FormRow<String>(
                "assignedTo",
                FormRowType.Picker,
                Helper.getEnumText(context, StoryColumn.reviewedBy),
                ""
        ).setOptions(members);
        form.addRow(reviewedByFormRow);

        // The title, spec and verify rows start from the story's current text so the user edits
        // instead of retyping. Title stays required.
        form.addRow(new FormRow<String>(
                "title",
                FormRowType.SingleText,
                Helper.getEnumText(context, StoryColumn.title),
                story.getAsString(StoryColumn.title)
        ).setRequired().setHint(context.getString(R.string.text_form_required)));
        form.addRow(new FormRow<String>(
                "spec",
                FormRowType.MultiText,
                Helper.getEnumText(context, StoryColumn.spec),
                story.getAsString(StoryColumn.spec)
        ));
        form.addRow(new FormRow<String>(
                "verify",
                FormRowType.MultiText,
                Helper.getEnumText(context, StoryColumn.verify),
                story.getAsString(StoryColumn.verify)
        ));
        // Uses the "append files" title because the story may already have attachments.
        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_append_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);
        // The comment row has no initial value, unlike the comment rows built with "".
        FormRowType.MultiText.create("comment", String.class)
                .setTitle(context.getString(R.string.text_comment))
                .appendTo(form);

        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String assignTo = (String) values.get("assignedTo");
                // Same rule as story create: a chosen account sends "0" and an empty selection
                // sends "1".
                values.put("needNotReview", assignTo != null && !assignTo.isEmpty() ? "0" : "1");

                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};

                // Sent with "StoryID", which targets the existing story rather than a product.
                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Close form for a story: a required close reason and a comment.
     */
    public static FormDescriptor createStoryCloseForm(final EntityActionWithContext action) {
        Story story = (Story) action.getEntity();
        if (story == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // The reason starts at the story's stored closedReason. Its options come from the custom
        // reasonList, or from the Story.CloseReason constants when that list is empty.
        form.addRow(new FormRow<>(
                "closedReason",
                FormRowType.Selector,
                Helper.getEnumText(context, StoryColumn.closedReason),
                story.getAsString(StoryColumn.closedReason)
        ).setOptions(getEnumOptions(CustomData.Story.reasonList, Story.CloseReason.values(), context)).setRequired())
                .addRow(new FormRow<String>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""
                ));

        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Putoff form with a new begin date, a new end date and a comment. A form-level check rejects
     * an end date that falls on a day before the begin date.
     */
    public static FormDescriptor createProjectPutoffForm(final EntityActionWithContext action) {
        Project project = (Project) action.getEntity();
        if (project == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // Both dates start from the project's current begin and end, and both are required.
        form.addRow(new FormRow<>(
                "begin",
                FormRowType.Date,
                Helper.getEnumText(context, ProjectColumn.begin),
                project.getAsDate(ProjectColumn.begin)
        ).setRequired())
                .addRow(new FormRow<>(
                        "end",
                        FormRowType.Date,
                        Helper.getEnumText(context, ProjectColumn.end),
                        project.getAsDate(ProjectColumn.end)
                ).setRequired())
                .addRow(new FormRow<>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""
                ));

        // The check runs over the whole descriptor because it compares two rows. It reads both
        // rows by name from getRowsMap.
        form.setDoValidateHandler(new DoFormValidateHandler() {
            @Override
            public FormValidationResult doFormValidate(FormDescriptor descriptor) {
                Map<String, FormRow<?>> rowsMap = descriptor.getRowsMap();
                // The casts rely on both rows holding Date values at validation time.
                Date begin = (Date) rowsMap.get("begin").getValue();
                Date end = (Date) rowsMap.get("end").getValue();
                FormValidationResult denyResult;
                // The dates are accepted when begin is earlier, or when both fall on the same day
                // whatever the times. A begin one day after the end is denied.
                if (begin.before(end) || Helper.isInSameDay(begin, end)) {
                    return FormValidationResult.accept();
                } else {
                    // The denial carries code 1003 and a message saying the begin date must come
                    // before the end date.
                    denyResult = FormValidationResult.deny(1003);
                    denyResult.setMessage(context.getString(R.string.message_begin_date_must_before_end));
                }

                return denyResult;
            }
        });
        // Both date rows are sent as "yyyy-MM-dd", and a String value becomes null.
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "begin":
                    case "end":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        });

        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};
                // Parameters carry "ProjectID" built from the entity type name.
                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });
        return form;
    }

    /**
     * 创建 Task 添加表单
     *
     * @param action EntityAction
     * @return task 创建表单描述器
     */
    public static FormDescriptor createTaskCreateForm(final EntityActionWithContext action) {
        // Create form for a task inside a chosen project, with an optional story picker whose
        // options reload when the project changes.
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        final String hourTextHint = context.getString(R.string.text_hour);
        // action.getUser() must not be null, because its config is read directly.
        ZentaoConfig zentaoConfig = action.getUser().getZentaoConfig();
        // Only servers whose version number is above 5.300101, or is not yet known, get the story
        // picker and its remote options. Older ones get a form with no story row.
        boolean isShowStory = zentaoConfig == null || zentaoConfig.getVersionNumber() > 5.300101F;

        // Only projects on the local "going" tab can be chosen for a new task.
        final LinkedHashMap<Integer, String> projects = getGoingProjectOptions(action);

        //select a project
        FormRowType.Picker.create("projectID", Integer.class)
                .setOptions(projects)
                .setTitle(Helper.getEnumText(context, TaskColumn.project))
                .setRequired()
                .setOnValueChangeListener(new OnFromValueChangeListener() {
                    // The listener looks up the "story" row by name when the project value
                    // changes. The story row is added later in this method, but the lookup happens
                    // at change time, so the order is not a problem.
                    @Override
                    public void onFormValueChange(FormDescriptor descriptor, FormRow row, final Object newValue) {
                        // isShowStory is checked again here because the project row exists even
                        // when no story row was added.
                        if (isShowStory) {
                            FormRow<?> storyRow = descriptor.getRow("story");
                            LinkedHashMap<String, String> storyParams = new LinkedHashMap<String, String>() {{
                                put("module", "story");
                                put("method", "ajaxGetProjectStories");
                                put("projectID", newValue + "");
                            }};
                            // The story options are replaced by whatever the remote
                            // ajaxGetProjectStories call returns for the new project id.
                            storyRow.fetchOptionsFromRemote(ZentaoAPI.concatUrl(storyParams, action.getUser()));
                        }
                    }
                })
                .appendTo(form);

        // The story row exists only under the same version condition, so the project listener
        // never looks it up when it is absent.
        if (isShowStory) {
            //select a story
            FormRow storyFormRow = new FormRow<String>(
                    "story",
                    FormRowType.Picker,
                    Helper.getEnumText(context, TaskColumn.story),
                    null
            ).setOnValueChangeListener(new OnFromValueChangeListener() {
                @Override
                public void onFormValueChange(FormDescriptor descriptor, FormRow row, Object newValue) {
                    // Changing the story can fill in the task name, which is why the name row is
                    // looked up here.
                    FormRow nameRow = descriptor.getRow("name");
                    String storyTitle = (String) row.getValueLabel();
                    String taskName = (String) nameRow.getValue();
                    // Fills the name only while the name is still empty and the story label is
                    // not. A label such as "12:Login page (3)" gives "Login page " with its
                    // trailing space kept, because the text is not trimmed.
                    if (Helper.isNullOrEmpty(taskName) && !Helper.isNullOrEmpty(storyTitle)) {
                        // Use the story title between ":" and the last "(" as the task name
                        taskName = storyTitle.substring(storyTitle.indexOf(":") + 1, storyTitle.lastIndexOf("("));
                        // setValue alone does not redraw the name field, so tryUpdateCellView
                        // refreshes it to show the new name.
                        nameRow.setValue(taskName);
                        nameRow.tryUpdateCellView();
                    }
                }
            });
            form.addRow(storyFormRow);
        }

        // The name row is required and shows the "required" hint. It is kept in a local variable
        // and added after the story row.
        final FormRow nameFormRow = new FormRow<String>(
                "name",
                FormRowType.SingleText,
                Helper.getEnumText(context, TaskColumn.name),
                null,
                context.getString(R.string.text_form_required),
                true);
        form.addRow(nameFormRow);
        form.addRow(new FormRow<String>(
                "desc",
                FormRowType.MultiText,
                Helper.getEnumText(context, TaskColumn.desc),
                null));

        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);

        // The type defaults to Task.Type.devel and falls back to the Task.Type constants when
        // there is no custom task type list.
        form.addRow(new FormRow<String>(
                "type",
                FormRowType.Selector,
                Helper.getEnumText(context, TaskColumn.type),
                Task.Type.devel.name())
                .setOptions(getEnumOptions(CustomData.Task.typeList, Task.Type.values(), context)));
        // Priority defaults to 3, using the custom "task" priList or the resource array.
        form.addRow(new FormRow<Integer>(
                "pri",
                FormRowType.Selector,
                Helper.getEnumText(context, TaskColumn.pri),
                3
        ).setOptions(getPriOptions(EntityType.Task, context)));
        form.addRow(new FormRow<Float>(
                "estimate",
                FormRowType.CompactNumberDecimal,
                Helper.getEnumText(context, TaskColumn.estimate),
                null,
                hourTextHint));
        // The planned start and the deadline both start empty.
        form.addRow(new FormRow<Date>(
                "estStarted",
                FormRowType.Date,
                Helper.getEnumText(context, TaskColumn.estStarted),
                null));
        form.addRow(new FormRow<Date>(
                "deadline",
                FormRowType.Date,
                Helper.getEnumText(context, TaskColumn.deadline),
                null));

        // Only estStarted and deadline are changed: a Date becomes "yyyy-MM-dd" and a String
        // becomes null.
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "estStarted":
                    case "deadline":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // The parameter map is built before projectID is removed below, because its
                // initialiser reads values.get("projectID"). Swapping the two steps would make
                // that lookup return null and throw.
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put("projectID", values.get("projectID").toString());
                    put("viewType", "html");
                }};
                // projectID goes in the request parameters instead of the body, so it is dropped
                // from the values.
                values.remove("projectID");
                // The body also gets module 0 and assignedTo as a one-element array holding "0".
                // These fields have no rows on this form.
                values.put("module", 0);
                values.put("assignedTo", new String[]{"0"});

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Edit form for an existing task's main fields. The time already spent is sent back unchanged
     * from the task.
     */
    public static FormDescriptor createTaskEditForm(final EntityActionWithContext action) {
        final Task task = (Task) action.getEntity();
        if (task == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        final String hourTextHint = context.getString(R.string.text_hour);

        form.addRow(new FormRow<>(
                "name",
                FormRowType.SingleText,
                EntityType.Todo.iconValue(),
                Helper.getEnumText(context, TaskColumn.name),
                task.getAsString(TaskColumn.name),
                context.getString(R.string.text_form_required),
                true));
        form.addRow(new FormRow<>(
                "desc",
                FormRowType.MultiText,
                Iconify.IconValue.fa_file_text_o,
                Helper.getEnumText(context, TaskColumn.desc),
                task.getAsString(TaskColumn.desc)));
        // New attachments are added to the files the task already has.
        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_append_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);

        // Same version condition as task create, but here the story options load right away from
        // the task's own project, because the task edit form has no project row.
        ZentaoConfig zentaoConfig = action.getUser().getZentaoConfig();
        if (zentaoConfig == null || zentaoConfig.getVersionNumber() > 5.300101F) {
            // The current story id is turned into a String to serve as the picker's initial value.
            FormRow<String> storyFormRow = new FormRow<String>(
                    "story",
                    FormRowType.Picker,
                    Helper.getEnumText(context, TaskColumn.story),
                    task.getAsInteger(TaskColumn.story).toString()
            ).fetchOptionsFromRemote(ZentaoAPI.concatUrl(new LinkedHashMap<String, String>() {{
                put("module", "story");
                put("method", "ajaxGetProjectStories");
                put("projectID", task.getAsInteger(TaskColumn.project) + "");
            }}, action.getUser()));
            storyFormRow.appendTo(form);
        }

        form.addRow(new FormRow<String>(
                "type",
                FormRowType.Selector,
                Helper.getEnumText(context, TaskColumn.type),
                task.getAsString(TaskColumn.type)
        ).setOptions(getEnumOptions(CustomData.Task.typeList, Task.Type.values(), context)));
        form.addRow(new FormRow<Integer>(
                "pri",
                FormRowType.Selector,
                Helper.getEnumText(context, TaskColumn.pri),
                task.getAsInteger(TaskColumn.pri)
        ).setOptions(getPriOptions(EntityType.Task, context)));
        form.addRow(new FormRow<Date>(
                "estStarted",
                FormRowType.Date,
                Helper.getEnumText(context, TaskColumn.estStarted),
                task.getAsDate(TaskColumn.estStarted)));
        form.addRow(new FormRow<Date>(
                "deadline",
                FormRowType.Date,
                Helper.getEnumText(context, TaskColumn.deadline),
                task.getAsDate(TaskColumn.deadline)));
        // The estimate and the remaining hours start from the task and show the hour hint.
        form.addRow(new FormRow<Float>(
                "estimate",
                FormRowType.CompactNumberDecimal,
                Helper.getEnumText(context, TaskColumn.estimate),
                task.getAsFloat(TaskColumn.estimate),
                hourTextHint));
        form.addRow(new FormRow<Float>(
                "left",
                FormRowType.CompactNumberDecimal,
                Helper.getEnumText(context, TaskColumn.left),
                task.getAsFloat(TaskColumn.left),
                hourTextHint));
        form.addRow(new FormRow<String>(
                "comment",
                FormRowType.MultiText,
                context.getString(R.string.text_comment),
                ""));

        // The planned start and the deadline go out as "yyyy-MM-dd". A String value becomes null.
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "estStarted":
                    case "deadline":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};
                // The form has no row for consumed, so the task's stored consumed hours, read at
                // submit time, are added to keep that field in the request.
                values.put("consumed", task.getAsFloat(TaskColumn.consumed));

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Form for reassigning a task to a member of its project's team, with the remaining hours and
     * a comment.
     */
    public static FormDescriptor createTaskAssignToForm(final EntityActionWithContext action) {
        final Task task = (Task) action.getEntity();
        if (task == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        String hourTextHint = context.getString(R.string.text_hour);
        // The task's project is loaded from the local database to read its team. The DAO is closed
        // right after the query.
        DAO dao = new DAO(context);
        Project project = (Project) DataEntityFactory.create(EntityType.Project, dao.query(EntityType.Project, task.getAsInteger(TaskColumn.project)));
        dao.close();
        assert project != null;

        // With no team, or an empty one, the current user is the only choice. Otherwise each team
        // member maps account to realname, and both keys must be present or toString() throws.
        ArrayList<HashMap<String, Object>> team = project.getTeam();
        LinkedHashMap<String, String> teamOptions = new LinkedHashMap<>();
        if (team == null || team.isEmpty()) {
            User user = action.getUser();
            teamOptions.put(user.getAccount(), user.getName());
        } else {
            for (HashMap<String, Object> member : team) {
                teamOptions.put(member.get("account").toString(), member.get("realname").toString());
            }
        }
        // If the current assignee is not on the team, they are added with their account as the
        // label, so the picker can still show the current value. An assignee named guest becomes
        // guest mapped to guest.
        String taskAssignTo = task.getAsString(TaskColumn.assignedTo);
        if (taskAssignTo != null && !taskAssignTo.isEmpty()) {
            if (!teamOptions.containsKey(taskAssignTo)) {
                teamOptions.put(taskAssignTo, taskAssignTo);
            }
        }
        // The assignee is required and starts at the current assignee, who is always among the
        // options because of the step above.
        form.addRow(new FormRow<>(
                "assignedTo",
                FormRowType.Picker,
                Helper.getEnumText(context, TaskColumn.assignedTo),
                taskAssignTo
        ).setOptions(teamOptions).setRequired());
        form.addRow(new FormRow<>(
                "left",
                FormRowType.CompactNumberDecimal,
                Helper.getEnumText(context, TaskColumn.left),
                task.getAsFloat(TaskColumn.left),
                hourTextHint));
        form.addRow(new FormRow<>(
                "comment",
                FormRowType.MultiText,
                context.getString(R.string.text_comment),
                ""));

        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                // A LinkedHashMap keeps the parameters in insertion order: module, method,
                // projectID, TaskID, viewType.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("module", entityName);
                params.put("method", actionName);
                params.put("projectID", String.valueOf(task.getAsInteger(TaskColumn.project)));
                params.put(entityName + "ID", String.valueOf(action.getEntityId()));
                params.put("viewType", "html");

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Edits one recorded effort entry. The action's entity id is the effort record id, and the
     * action's data holds that record as a map of strings.
     */
    public static FormDescriptor createTaskEditRecordTimeForm(final EntityActionWithContext action) {
        final int recordId = action.getEntityId();
        // A negative id is rejected with a NullPointerException before any row is built.
        if (recordId < 0) {
            throw new NullPointerException("Record id must be setted.");
        }
        // The record map must hold string values for "date", "consumed", "left" and "work",
        // because they are cast and parsed below.
        final HashMap<String, Object> record = (HashMap<String, Object>) action.getData();
        if (record == null) {
            throw new NullPointerException("Record must not be null.");
        }
        final Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);
        // The base title is replaced by a fixed "edit task record" title.
        form.setTitle(context.getString(R.string.text_edit_task_record));

        String hourTextHint = context.getString(R.string.text_hour);

        // One validator is shared by the consumed and left rows. It rejects null and any value up
        // to 0.00001, so 0 is denied with code 1003 and 0.5 is accepted.
        DoFormRowValidateHandler<Float> hoursRowValidateHandler = new DoFormRowValidateHandler<Float>() {
            @Override
            public FormValidationResult doFormRowValidate(FormDescriptor descriptor, FormRow<Float> row, Float value) {
                FormValidationResult result;
                if (value == null || value <= 0.00001) {
                    result = new FormValidationResult(false, 1003);
                    // The message is built from a format string with the row title, so it names
                    // the row that failed.
                    result.setMessage(context.getString(R.string.text_positive_number_required_format, row.getTitle()));
                } else {
                    result = FormValidationResult.accept();
                }

                return result;
            }
        };

        // The stored date is parsed as "yyyy-MM-dd". If parsing fails, the stack trace is printed
        // and the date row starts empty.
        Date recordDate = null;
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            recordDate = dateFormat.parse((String) record.get("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        FormRowType.Date.create("date", Date.class)
                .setValue(recordDate)
                .setTitle(context.getString(R.string.text_date))
                .setRequired().appendTo(form);
        // The stored hours are parsed with Float.parseFloat, so a non-numeric string throws
        // NumberFormatException while the form is being built.
        FormRowType.CompactNumberDecimal.create("consumed", Float.class)
                .setTitle(context.getString(R.string.text_task_hours))
                .setRequired()
                .setValue(Float.parseFloat((String) record.get("consumed")))
                .setHint(hourTextHint)
                .setDoValidateHandler(hoursRowValidateHandler)
                .appendTo(form);
        // The left row uses the same positive-number validator, so a remaining time of 0 is
        // rejected on this form.
        FormRowType.CompactNumberDecimal.create("left", Float.class)
                .setTitle(context.getString(R.string.text_task_hours_left))
                .setRequired()
                .setValue(Float.parseFloat((String) record.get("left")))
                .setHint(hourTextHint)
                .setDoValidateHandler(hoursRowValidateHandler)
                .appendTo(form);
        FormRowType.MultiText.create("work", String.class)
                .setTitle(context.getString(R.string.text_task_work))
                .setValue((String) record.get("work"))
                .appendTo(form);

        // Only the date row needs formatting; it goes out as "yyyy-MM-dd".
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "date":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // Targets the effort module's edit method with the record id instead of the task's
                // entity parameters.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("module", "effort");
                params.put("method", "edit");
                params.put("effortID", String.valueOf(recordId));
                params.put("viewType", "html");

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Form for logging time on a task as a single indexed effort entry. The action's entity id is
     * the task id.
     */
    public static FormDescriptor createTaskAddRecordTimeForm(final EntityActionWithContext action) {
        final int taskId = action.getEntityId();
        if (taskId < 0) {
            throw new NullPointerException("EntityId must be setted.");
        }
        final Context context = action.getContext();
        final FormDescriptor form = createBaseFormDescriptor(action);
        // The title reads as the "add record time" text, " - ", the task type text, then " #" and
        // the task id.
        form.setTitle(context.getString(R.string.text_add_task_record_time) + " - " + Helper.getEnumText(context, EntityType.Task) + " #" + taskId);

        String hourTextHint = context.getString(R.string.text_hour);

        // Same positive-hours rule as the edit record form: null or anything up to 0.00001 is
        // denied.
        DoFormRowValidateHandler<Float> hoursRowValidateHandler = new DoFormRowValidateHandler<Float>() {
            @Override
            public FormValidationResult doFormRowValidate(FormDescriptor descriptor, FormRow<Float> row, Float value) {
                FormValidationResult result;
                if (value == null || value <= 0.00001) {
                    result = new FormValidationResult(false, 1003);
                    result.setMessage(context.getString(R.string.text_positive_number_required_format,
                            row.getTitle()));
                } else {
                    result = FormValidationResult.accept();
                }

                return result;
            }
        };

        // Every field name ends in "[1]", and the extra keys added on submit use the same suffix,
        // so all the fields form entry number 1 of the request.
        FormRowType.Date.create("dates[1]", Date.class)
                .setValue(new Date())
                .setTitle(context.getString(R.string.text_date))
                .setRequired().appendTo(form);
        // The consumed and left rows have no initial value, so the validator rejects them until
        // the user types a positive number.
        FormRowType.CompactNumberDecimal.create("consumed[1]", Float.class)
                .setTitle(context.getString(R.string.text_task_hours))
                .setRequired()
                .setHint(hourTextHint)
                .setDoValidateHandler(hoursRowValidateHandler)
                .appendTo(form);
        FormRowType.CompactNumberDecimal.create("left[1]", Float.class)
                .setTitle(context.getString(R.string.text_task_hours_left))
                .setRequired()
                .setHint(hourTextHint)
                .setDoValidateHandler(hoursRowValidateHandler)
                .appendTo(form);
        FormRowType.MultiText.create("work[1]", String.class)
                .setTitle(context.getString(R.string.text_task_work))
                .appendTo(form);
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                // The formatter matches the exact row name "dates[1]", so renaming the row also
                // needs this case renamed.
                switch (row.getName()) {
                    case "dates[1]":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // Targets the effort module's createForObject method, with the task as the object
                // type and id.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("module", "effort");
                params.put("method", "createForObject");
                params.put("objectType", "task");
                params.put("objectID", String.valueOf(taskId));
                params.put("viewType", "html");

                // Adds the per-entry id, object type and object id under the same "[1]" index as
                // the form rows.
                values.put("id[1]", "1");
                values.put("objectType[1]", "task");
                values.put("objectID[1]", String.valueOf(taskId));

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Form for reactivating a task with the remaining hours, an assignee from the project team,
     * and a comment.
     */
    public static FormDescriptor createTaskActivateForm(final EntityActionWithContext action) {
        final Task task = (Task) action.getEntity();
        if (task == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        String hourTextHint = context.getString(R.string.text_hour);
        // The team is read from the task's project in the local database, as in the assign form.
        DAO dao = new DAO(context);
        Project project = (Project) DataEntityFactory.create(EntityType.Project, dao.query(EntityType.Project, task.getAsInteger(TaskColumn.project)));
        dao.close();
        assert project != null;

        ArrayList<HashMap<String, Object>> team = project.getTeam();
        LinkedHashMap<String, String> teamOptions = new LinkedHashMap<>();
        // With no team, the current user is the only option. Unlike the assign and finish forms,
        // the current assignee is not added when missing from the team.
        if (team == null || team.isEmpty()) {
            User user = action.getUser();
            teamOptions.put(user.getAccount(), user.getName());
        } else {
            for (HashMap<String, Object> member : team) {
                teamOptions.put(member.get("account").toString(), member.get("realname").toString());
            }
        }

        // The remaining hours are required and start from the task's stored value.
        form.addRow(new FormRow<>(
                "left",
                FormRowType.CompactNumberDecimal,
                Helper.getEnumText(context, TaskColumn.left),
                task.getAsFloat(TaskColumn.left),
                hourTextHint).setRequired())
                .addRow(new FormRow<>(
                        "assignedTo",
                        FormRowType.Picker,
                        Helper.getEnumText(context, TaskColumn.assignedTo),
                        task.getAsString(TaskColumn.assignedTo))
                        .setOptions(teamOptions))
                .addRow(new FormRow<>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""));
        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("module", entityName);
                params.put("method", actionName);
                // The parameters hold module, method, TaskID and viewType, with no project id.
                params.put(entityName + "ID", String.valueOf(action.getEntityId()));
                params.put("viewType", "html");

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Finish form recording the consumed hours, the next assignee, the finish date, attachments
     * and a comment.
     */
    public static FormDescriptor createTaskFinishForm(final EntityActionWithContext action) {
        final Task task = (Task) action.getEntity();
        if (task == null) {
            throw new NullPointerException("Entity must not be null.");
        }

        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        String hourTextHint = context.getString(R.string.text_hour);

        // The team options are built the same way as in the assign form, including adding the
        // current assignee when missing.
        DAO dao = new DAO(context);
        Project project = (Project) DataEntityFactory.create(EntityType.Project, dao.query(EntityType.Project, task.getAsInteger(TaskColumn.project)));
        dao.close();
        assert project != null;

        ArrayList<HashMap<String, Object>> team = project.getTeam();
        LinkedHashMap<String, String> teamOptions = new LinkedHashMap<>();
        if (team == null || team.isEmpty()) {
            User user = action.getUser();
            teamOptions.put(user.getAccount(), user.getName());
        } else {
            for (HashMap<String, Object> member : team) {
                teamOptions.put(member.get("account").toString(), member.get("realname").toString());
            }
        }
        String taskAssignTo = task.getAsString(TaskColumn.assignedTo);
        if (taskAssignTo != null && !taskAssignTo.isEmpty()) {
            if (!teamOptions.containsKey(taskAssignTo)) {
                teamOptions.put(taskAssignTo, taskAssignTo);
            }
        }
        // Consumed starts from the task's recorded hours and must be greater than zero to pass.
        form.addRow(new FormRow<>(
                "consumed",
                FormRowType.CompactNumberDecimal,
                Helper.getEnumText(context, TaskColumn.consumed),
                task.getAsFloat(TaskColumn.consumed),
                hourTextHint).setRequired().setDoValidateHandler(new DoFormRowValidateHandler<Float>() {
            @Override
            public FormValidationResult doFormRowValidate(FormDescriptor descriptor, FormRow<Float> row, Float value) {
                FormValidationResult result;
                // The threshold is 0.00001f, so 0 is denied with code 1002 and a "consumed must be
                // larger than zero" message, while 0.25 is accepted.
                if (value <= 0.00001f) {
                    result = FormValidationResult.deny(1002);
                    result.setMessage(context.getString(R.string.message_consumed_must_large_than_zero));
                } else {
                    result = FormValidationResult.accept();
                }

                return result;
            }
        }));
        form.addRow(new FormRow<>(
                "assignedTo",
                FormRowType.Picker,
                Helper.getEnumText(context, TaskColumn.assignedTo),
                taskAssignTo
        ).setOptions(teamOptions));
        // The finish date defaults to today; the formatter below turns it into "yyyy-MM-dd".
        form.addRow(new FormRow<>(
                "finishedDate",
                FormRowType.Date,
                Helper.getEnumText(context, TaskColumn.finishedDate),
                new Date()));

        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);

        form.addRow(new FormRow<>(
                "comment",
                FormRowType.MultiText,
                context.getString(R.string.text_comment),
                ""));

        // Only finishedDate is formatted. A String value for it becomes null.
        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "finishedDate":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        }).setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("module", entityName);
                params.put("method", actionName);
                params.put(entityName + "ID", String.valueOf(action.getEntityId()));
                params.put("viewType", "html");

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Edit form for an existing bug. When the server version allows it, the project and build
     * pickers load their options remotely. Otherwise the bug's stored project and build are
     * submitted unchanged.
     */
    public static FormDescriptor createBugEditForm(final EntityActionWithContext action) {
        final Bug bug = (Bug) action.getEntity();
        if (bug == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        final ZentaoConfig config = action.getUser().getZentaoConfig();
        // Uses the same version condition as the task forms; a missing config counts as allowing
        // remote options.
        final boolean isFetchOptionsAavaliable = (config == null || config.getVersionNumber() > 5.300101F);

        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // An empty stored build list is treated as "trunk", so the build row and the fallback
        // submit always have a value.
        final String openedBuild = Helper.ifNullThen(bug.getAsString(BugColumn.openedBuild), "trunk");
        // project and product are captured as ints for the listeners and URL builders below.
        final int project = bug.getAsInteger(BugColumn.project);
        final int product = bug.getAsInteger(BugColumn.product);


        form.addRow(new FormRow<String>(
                "title",
                FormRowType.SingleText,
                EntityType.Todo.iconValue(),
                Helper.getEnumText(context, BugColumn.title),
                bug.getAsString(BugColumn.title),
                context.getString(R.string.text_form_required),
                true))
                .addRow(new FormRow<String>(
                        "steps",
                        FormRowType.MultiText,
                        Helper.getEnumText(context, BugColumn.steps),
                        bug.getAsString(BugColumn.steps)));

        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_append_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);

        if (isFetchOptionsAavaliable) {
            //select a project
            FormRow projectFormRow = new FormRow<Integer>(
                    "project",
                    FormRowType.Picker,
                    Helper.getEnumText(context, BugColumn.project),
                    project
            ).setOnValueChangeListener(new OnFromValueChangeListener() {
                @Override
                public void onFormValueChange(FormDescriptor descriptor, FormRow row, final Object project) {
                    FormRow buildRow = descriptor.getRow("openedBuild");
                    // The build options are reset to trunk alone first, so builds from the
                    // previous project do not remain while the new ones load.
                    buildRow.setOptions(new LinkedHashMap<String, String>() {{
                        put("trunk", "Trunk");
                    }});
                    // A cleared project selection keeps only trunk and fetches nothing.
                    if (project != null) {
                        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                            put("module", "build");
                            put("method", "ajaxGetProjectBuilds");
                            put("projectID", project + "");
                            put("productID", product + "");
                            put("varName", "openedBuilds");
                        }};
                        buildRow.fetchOptionsFromRemote(ZentaoAPI.concatUrl(params, action.getUser()));
                    }
                    // Redraws the build cell after its options were replaced.
                    buildRow.tryUpdateCellView();
                }
            });
            // The project options are loaded for the bug's product through
            // product/ajaxGetProjects.
            projectFormRow.fetchOptionsFromRemote(ZentaoAPI.concatUrl(new LinkedHashMap<String, String>() {{
                put("module", "product");
                put("method", "ajaxGetProjects");
                put("productID", product + "");
            }}, action.getUser()));
            projectFormRow.appendTo(form);

            //select opened builds
            FormRow buildFormRow = new FormRow<String>(
                    "openedBuild",
                    FormRowType.MultiPicker,
                    Helper.getEnumText(context, BugColumn.openedBuild),
                    openedBuild
            ).setRequired().setValue(openedBuild).setOptions(new LinkedHashMap<String, String>() {{
                // The seed options include trunk plus every comma-separated build in the current
                // value, so preselected builds show before the remote list arrives. A value of
                // "trunk,12" gives trunk and 12, and the second put changes trunk's label to
                // "trunk" without moving it.
                put("trunk", "Trunk");
                for (String build : openedBuild.split(",")) {
                    put(build, build);
                }
            }}).fetchOptionsFromRemote(ZentaoAPI.concatUrl(new LinkedHashMap<String, String>() {{
                put("module", "build");
                // A bug with a project id above zero loads that project's builds. Otherwise the
                // product's builds are loaded.
                if (project > 0) {
                    put("method", "ajaxGetProjectBuilds");
                    put("projectID", project + "");
                    put("productID", product + "");
                }
                else {
                    put("method", "ajaxGetProductBuilds");
                    put("productID", product + "");
                }
                put("varName", "openedBuilds");
            }}, action.getUser()));
            buildFormRow.appendTo(form);
        }

        // The assignee comes from the member options and starts at the bug's current assignee.
        FormRowType.Picker.create("assignedTo", String.class)
                .setTitle(Helper.getEnumText(context, BugColumn.assignedTo))
                .setOptions(getMemberOptions(action))
                .setValue(bug.getAsString(BugColumn.assignedTo))
                .appendTo(form);

        // Severity and priority are integer selectors filled by getPriOptions from the custom bug
        // lists. Type, os and browser fall back to their Bug enum constants.
        form.addRow(new FormRow<String>(
                "type",
                FormRowType.Selector,
                Helper.getEnumText(context, BugColumn.type),
                bug.getAsString(BugColumn.type)
        ).setOptions(getEnumOptions(CustomData.Bug.typeList, Bug.Type.values(), context)))
                .addRow(new FormRow<Integer>(
                        "severity",
                        FormRowType.Selector,
                        Helper.getEnumText(context, BugColumn.severity),
                        bug.getAsInteger(BugColumn.severity)
                ).setOptions(getPriOptions(CustomData.Bug.severityList, context)))
                .addRow(new FormRow<Integer>(
                        "pri",
                        FormRowType.Selector,
                        Helper.getEnumText(context, BugColumn.pri),
                        bug.getAsInteger(BugColumn.pri)
                ).setOptions(getPriOptions(CustomData.Bug.priList, context)))
                .addRow(new FormRow<String>(
                        "os",
                        FormRowType.Selector,
                        Helper.getEnumText(context, BugColumn.os),
                        bug.getAsString(BugColumn.os)
                ).setOptions(getEnumOptions(CustomData.Bug.osList, Bug.OS.values(), context)))
                .addRow(new FormRow<String>(
                        "browser",
                        FormRowType.Selector,
                        Helper.getEnumText(context, BugColumn.browser),
                        bug.getAsString(BugColumn.browser)
                ).setOptions(getEnumOptions(CustomData.Bug.browserList, Bug.Browser.values(), context)))
                .addRow(new FormRow<String>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""));

        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // When the project and build rows were not added, the stored values are put back
                // so the edit request still carries the bug's project and openedBuild.
                if (!isFetchOptionsAavaliable) {
                    values.put("project", project);
                    values.put("openedBuild", openedBuild);
                }

                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }


    /**
     * Create form for a bug. When the server version allows it, choosing a product reloads the
     * project and build pickers. Otherwise a fixed trunk build is submitted.
     */
    public static FormDescriptor createBugCreateForm(final EntityActionWithContext action) {
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        final ZentaoConfig config = action.getUser().getZentaoConfig();
        // The condition is captured once and read both by the product listener and by the submit
        // task.
        final boolean isFetchOptionsAavaliable = (config == null || config.getVersionNumber() > 5.300101F);

        //select product
        FormRowType.Picker.create("product", Integer.class)
                .setTitle(Helper.getEnumText(context, BugColumn.product))
                .setHint(context.getString(R.string.text_form_required))
                .setRequired()
                .setOptions(getWorkingProductOptions(action))
                .setOnValueChangeListener(new OnFromValueChangeListener() {
                    @Override
                    public void onFormValueChange(FormDescriptor descriptor, FormRow row, final Object product) {
                        // Without remote options there are no project or build rows, so the
                        // listener does nothing.
                        if (isFetchOptionsAavaliable) {
                            FormRow buildRow = descriptor.getRow("openedBuild");
                            FormRow<?> projectRow = descriptor.getRow("project");
                            // Both dependent rows are reset before loading: the builds go back to
                            // trunk only and the project options are cleared.
                            buildRow.setOptions(new LinkedHashMap<String, String>() {{
                                put("trunk", "Trunk");
                            }});
                            projectRow.clearOptions();
                            // Loads the product's builds and its projects only when a product is
                            // selected; clearing the product leaves just the reset lists.
                            if (product != null) {
                                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                                    put("module", "build");
                                    put("method", "ajaxGetProductBuilds");
                                    put("productID", product + "");
                                    put("varName", "openedBuilds");
                                }};
                                buildRow.fetchOptionsFromRemote(ZentaoAPI.concatUrl(params, action.getUser()));

                                params = new LinkedHashMap<String, String>() {{
                                    put("module", "product");
                                    put("method", "ajaxGetProjects");
                                    put("productID", product + "");
                                }};
                                projectRow.fetchOptionsFromRemote(ZentaoAPI.concatUrl(params, action.getUser()));
                            }
                            // Both cells are redrawn, whether or not a fetch was started.
                            buildRow.tryUpdateCellView();
                            projectRow.tryUpdateCellView();
                        }
                    }
                })
                .appendTo(form);

        if (isFetchOptionsAavaliable) {
            //select a project
            FormRow projectFormRow = new FormRow<Integer>(
                    "project",
                    FormRowType.Picker,
                    Helper.getEnumText(context, BugColumn.project),
                    null
            ).setOnValueChangeListener(new OnFromValueChangeListener() {
                @Override
                public void onFormValueChange(FormDescriptor descriptor, FormRow row, final Object project) {
                    FormRow buildRow = descriptor.getRow("openedBuild");
                    buildRow.setOptions(new LinkedHashMap<String, String>() {{
                        put("trunk", "Trunk");
                    }});
                    if (project != null) {
                        // Reads the product from its row when the project changes, so the
                        // project's builds are fetched for the currently selected product.
                        Object product = descriptor.getRow("product").getValue();
                        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                            put("module", "build");
                            put("method", "ajaxGetProjectBuilds");
                            put("projectID", project + "");
                            put("productID", product + "");
                            put("varName", "openedBuilds");
                        }};
                        buildRow.fetchOptionsFromRemote(ZentaoAPI.concatUrl(params, action.getUser()));
                    }
                    // Redraws the build row after the reset or the fetch.
                    buildRow.tryUpdateCellView();
                }
            });
            // The project row starts empty; its options arrive only after a product is chosen.
            projectFormRow.appendTo(form);

            //select opened builds
            FormRow buildFormRow = new FormRow<String>(
                    "openedBuild",
                    FormRowType.MultiPicker,
                    Helper.getEnumText(context, BugColumn.openedBuild),
                    "trunk"
            ).setRequired().setOptions(new LinkedHashMap<String, String>() {{
                // The required build row starts at trunk, the only option until a product or
                // project is chosen.
                put("trunk", "Trunk");
            }});
            buildFormRow.appendTo(form);
        }

        // The title is required and shows the hint; the steps start empty.
        form.addRow(new FormRow<String>(
                "title",
                FormRowType.SingleText,
                Helper.getEnumText(context, BugColumn.title),
                null)
                .setRequired()
                .setHint(context.getString(R.string.text_form_required)))
                .addRow(new FormRow<String>(
                        "steps",
                        FormRowType.MultiText,
                        Helper.getEnumText(context, BugColumn.steps),
                        null));

        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);

        // The assignee row starts empty, so a new bug may be left unassigned.
        FormRow assignToFormRow = new FormRow<String>(
                "assignedTo",
                FormRowType.Picker,
                Helper.getEnumText(context, BugColumn.assignedTo),
                null
        ).setOptions(getMemberOptions(action));
        assignToFormRow.appendTo(form);

        // The defaults are type codeerror, severity 3, priority 3, and all for os and browser.
        new FormRow<String>(
                "type",
                FormRowType.Selector,
                Helper.getEnumText(context, BugColumn.type),
                Bug.Type.codeerror.name()
        ).setOptions(getEnumOptions(CustomData.Bug.typeList, Bug.Type.values(), context)).appendTo(form);
        new FormRow<Integer>(
                "severity",
                FormRowType.Selector,
                Helper.getEnumText(context, BugColumn.severity),
                3
        ).setOptions(getPriOptions(CustomData.Bug.severityList, context)).appendTo(form);
        new FormRow<Integer>(
                "pri",
                FormRowType.Selector,
                Helper.getEnumText(context, BugColumn.pri),
                3
        ).setOptions(getPriOptions(CustomData.Bug.priList, context)).appendTo(form);
        new FormRow<String>(
                "os",
                FormRowType.Selector,
                Helper.getEnumText(context, BugColumn.os),
                Bug.OS.all.name()
        ).setOptions(getEnumOptions(CustomData.Bug.osList, Bug.OS.values(), context)).appendTo(form);
        new FormRow<String>(
                "browser",
                FormRowType.Selector,
                Helper.getEnumText(context, BugColumn.browser),
                Bug.Browser.all.name()
        ).setOptions(getEnumOptions(CustomData.Bug.browserList, Bug.Browser.values(), context)).appendTo(form);

        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                // When no build row exists, trunk is submitted under the key "openedBuild[]"
                // instead of the row name.
                if (!isFetchOptionsAavaliable) {
                    values.put("openedBuild[]", "trunk");
                }

                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    // productID is taken from the required product row, so a missing product would
                    // throw before the request is sent.
                    put("productID", values.get("product").toString());
                    put("viewType", "html");
                }};

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }


    /**
     * Confirm form for a bug with a priority, an assignee and a comment, posted with the bug id.
     */
    private static FormDescriptor createBugConfirmForm(final EntityActionWithContext action) {
        Bug bug = (Bug) action.getEntity();
        if (bug == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        LinkedHashMap<String, String> members = getMemberOptions(action);

        // The priority starts from the bug's value, with options from the custom bug priList. The
        // assignee row uses the story assignedTo label and starts empty.
        form.addRow(new FormRow<>(
                "pri",
                FormRowType.Selector,
                Helper.getEnumText(context, BugColumn.pri),
                bug.getAsInteger(BugColumn.pri)
        ).setOptions(getPriOptions(CustomData.Bug.priList, context)))
                .addRow(new FormRow<String>(
                        "assignedTo",
                        FormRowType.Picker,
                        Helper.getEnumText(context, StoryColumn.assignedTo),
                        null
                ).setOptions(members))
                .addRow(new FormRow<>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""));
        form.setSubmitAsyncTask(new FormSubmitAsyncTask() {
            @Override
            public BoolOperateResult onFormSubmit(HashMap<String, Object> values) {
                final String actionName = action.getName();
                final String entityName = action.getEntityType().name();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>() {{
                    put("module", entityName);
                    put("method", actionName);
                    put(entityName + "ID", "" + action.getEntityId());
                    put("viewType", "html");
                }};

                return new BoolOperateResult(ZentaoActionHandler.handleCommonAction(action, params, values));
            }
        });

        return form;
    }

    /**
     * Resolve form for a bug: the resolution, the build it was resolved in, the date, attachments
     * and a comment. It is sent through the default submit task.
     */
    private static FormDescriptor createBugResolveForm(final EntityActionWithContext action) {
        final Bug bug = (Bug) action.getEntity();
        if (bug == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // The resolution is required and defaults to Bug.Resolution.fixed.
        FormRowType.Selector.create("resolution", String.class)
                .setTitle(Helper.getEnumText(context, BugColumn.resolution))
                .setRequired()
                .setValue(Bug.Resolution.fixed.name())
                .setOptions(getEnumOptions(CustomData.Bug.resolutionList, Bug.Resolution.values(), context))
                .appendTo(form);
        // The build options always load remotely from the bug's product builds under the variable
        // name resolvedBuild, with no version check in this form.
        FormRowType.Selector.create("resolvedBuild", String.class)
                .setTitle(Helper.getEnumText(context, BugColumn.resolvedBuild))
                .fetchOptionsFromRemote(ZentaoAPI.concatUrl(new LinkedHashMap<String, String>() {{
                    put("module", "build");
                    put("method", "ajaxGetProductBuilds");
                    put("productID", bug.getAsInteger(BugColumn.product) + "");
                    put("varName", "resolvedBuild");
                }}, action.getUser()))
                .appendTo(form);
        // The resolve date defaults to today, uses the task's finishedDate label, and is sent as
        // "yyyy-MM-dd" by the formatter below.
        FormRowType.Date.create("resolvedDate", Date.class)
                .setTitle(Helper.getEnumText(context, TaskColumn.finishedDate))
                .setValue(new Date())
                .appendTo(form);
        FormRowType.FilesPicker.create("files", Object.class)
                .setTitle(context.getString(R.string.text_append_files))
                .setHint(context.getString(R.string.text_upload_photo_hint))
                .appendTo(form);
        FormRowType.MultiText.create("comment", String.class)
                .setTitle(context.getString(R.string.text_comment))
                .appendTo(form);

        form.setFormValueFormater(new FormValueFormater() {
            @Override
            public Object doFormatFormValue(FormRow row, Object value) {
                switch (row.getName()) {
                    case "resolvedDate":
                        if (value instanceof String) {
                            value = null;
                        } else {
                            value = Helper.formatDate((Date) value, "yyyy-MM-dd");
                        }
                        break;
                }

                return value;
            }
        });

        // Null request parameters are passed, so handleCommonAction builds the request from the
        // action itself.
        form.setSubmitAsyncTask(getDefaultSubmitTask(action));
        return form;
    }

    /**
     * Assign form for a bug with an assignee, a comment and a multi-select mail-to list, sent
     * through the default submit task.
     */
    private static FormDescriptor createBugAssignForm(final EntityActionWithContext action) {
        final Bug bug = (Bug) action.getEntity();
        if (bug == null) {
            throw new NullPointerException("Entity must not be null.");
        }
        Context context = action.getContext();
        FormDescriptor form = createBaseFormDescriptor(action);

        // The assignee and mail-to rows share one members map, so both offer the same accounts.
        LinkedHashMap<String, String> members = getMemberOptions(action);

        form.addRow(new FormRow<String>(
                "assignedTo",
                FormRowType.Picker,
                Helper.getEnumText(context, BugColumn.assignedTo),
                null
        ).setOptions(members))
                .addRow(new FormRow<>(
                        "comment",
                        FormRowType.MultiText,
                        context.getString(R.string.text_comment),
                        ""));
        // The mail-to row is added after the comment and allows several accounts to be chosen.
        FormRowType.MultiPicker.create("mailto", String.class)
                .setTitle(Helper.getEnumText(context, BugColumn.mailto))
                .setOptions(members)
                .appendTo(form);

        form.setSubmitAsyncTask(getDefaultSubmitTask(action));
        return form;
    }

}
