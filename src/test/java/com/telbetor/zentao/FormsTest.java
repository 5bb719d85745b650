/*
 * Opens ZentaoFormActivity for each entity type and action, fills rows with the base class's type,
 * pick and pickDate helpers, submits, and reads the item back with serverItem. The tests expect
 * submit to give null when the form is accepted and the refusal text otherwise, which
 * refusalsTheFormsCheck relies on. The last two tests cover rows that depend on the server version
 * and FormDescriptor.validate used without a screen.
 */
package com.telbetor.zentao;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.telbetor.zentao.activities.ZentaoFormActivity;
import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.BugColumn;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.ProjectColumn;
import com.telbetor.zentao.data.StoryColumn;
import com.telbetor.zentao.data.TaskColumn;
import com.telbetor.zentao.data.TodoColumn;
import com.telbetor.zentao.form.FormDescriptor;
import com.telbetor.zentao.utils.Helper;
import com.telbetor.zentao.utils.ZentaoActionHandler;
import com.telbetor.zentao.utils.ZentaoFormBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FormsTest extends ServerTestBase {

    private ZentaoFormActivity form(EntityType type, ActionType actionType, int id) {
        // Id 0 is used for create forms, which have no item yet.
        return startScreen(ZentaoFormActivity.class, action(type, actionType, id));
    }

    /**
     * Takes any Enum: the tests pass other types' column constants and the local Field enum, for
     * keys such as status, product and files.
     */
    private String field(EntityType type, int id, Enum column) {
        return serverItem(type, id).getAsString(column);
    }

    private static String text(ZentaoFormActivity form, String title) {
        // The row's control at index 1 must be an EditText, or the cast fails.
        return ((EditText) cell(form, title).getChildAt(1)).getText().toString();
    }

    @Test
    public void todoCreateAndEdit() throws Exception {
        ZentaoFormActivity create = form(EntityType.Todo, ActionType.create, 0);
        type(create, "name", "Buy milk");
        assertNull(submit(create));
        assertEquals("Buy milk", field(EntityType.Todo, 4, TodoColumn.name));

        ZentaoFormActivity edit = form(EntityType.Todo, ActionType.edit, 1);
        assertEquals("Plan the sprint", text(edit, "name"));
        type(edit, "name", "Plan the next sprint");
        assertNull(submit(edit));
        assertEquals("Plan the next sprint", field(EntityType.Todo, 1, TodoColumn.name));
        // begin and type are not touched in the form, yet they keep their values after the submit.
        assertEquals("0900", field(EntityType.Todo, 1, TodoColumn.begin));
        assertEquals("custom", field(EntityType.Todo, 1, TodoColumn.type));
    }

    @Test
    public void aFormAfterAChangeShowsTheItemAsTheServerNowHoldsIt() throws Exception {
        // Changing the status through the handler first means a fresh form must show doing, and
        // submitting only a new desc must not write back an older status.
        assertTrue(ZentaoActionHandler.handle(action(EntityType.Todo, ActionType.start, 1)).getResult());
        ZentaoFormActivity edit = form(EntityType.Todo, ActionType.edit, 1);
        assertEquals("doing", ((Spinner) cell(edit, "status").getChildAt(1)).getSelectedItem());
        type(edit, "desc", "Pick the top stories");
        assertNull(submit(edit));
        assertEquals("doing", field(EntityType.Todo, 1, TodoColumn.status));
    }

    @Test
    public void taskCreateLoadsTheProjectsStoriesAndNamesTheTask() throws Exception {
        ZentaoFormActivity create = form(EntityType.Task, ActionType.create, 0);
        // Project is picked before story as the test requires. Picking the story fills the name,
        // and the expected text ends with a space.
        pick(create, "project", "#1 Shop Relaunch");
        pick(create, "story", "1:Shopping cart (2)");
        assertEquals("Shopping cart ", text(create, "name"));
        assertNull(submit(create));
        assertEquals("1", field(EntityType.Task, 3, TaskColumn.project));
        assertEquals("1", field(EntityType.Task, 3, TaskColumn.story));
        // devel is the type stored without the test choosing one.
        assertEquals("devel", field(EntityType.Task, 3, TaskColumn.type));
    }

    @Test
    public void taskEditAssignFinishAndActivate() throws Exception {
        ZentaoFormActivity edit = form(EntityType.Task, ActionType.edit, 1);
        type(edit, "name", "Build the cart page");
        assertNull(submit(edit));
        assertEquals("Build the cart page", field(EntityType.Task, 1, TaskColumn.name));

        // Assign, finish and activate follow the edit on the same task. Finish and activate are
        // submitted with their default values and move the status to done and back to doing.
        ZentaoFormActivity assign = form(EntityType.Task, ActionType.assignTo, 1);
        pick(assign, "assignedTo", "Dan Developer");
        assertNull(submit(assign));
        assertEquals("dev1", field(EntityType.Task, 1, TaskColumn.assignedTo));

        assertNull(submit(form(EntityType.Task, ActionType.finish, 1)));
        assertEquals("done", field(EntityType.Task, 1, TodoColumn.status));
        assertNull(submit(form(EntityType.Task, ActionType.activate, 1)));
        assertEquals("doing", field(EntityType.Task, 1, TodoColumn.status));
    }

    @Test
    public void storyForms() throws Exception {
        ZentaoFormActivity create = form(EntityType.Story, ActionType.create, 0);
        pick(create, "product", "#1 Web Shop");
        type(create, "title", "Wishlist");
        assertNull(submit(create));
        assertEquals("Wishlist", field(EntityType.Story, 3, StoryColumn.title));
        assertEquals("1", field(EntityType.Story, 3, BugColumn.product));

        ZentaoFormActivity edit = form(EntityType.Story, ActionType.edit, 1);
        type(edit, "estimate", "6.5");
        assertNull(submit(edit));
        assertEquals("6.5", field(EntityType.Story, 1, StoryColumn.estimate));

        // The change form picks dev1 as reviewer, and afterwards the story reads as assigned to
        // dev1.
        ZentaoFormActivity change = form(EntityType.Story, ActionType.change, 1);
        type(change, "title", "Shopping cart v2");
        pick(change, "reviewedBy", "Dan Developer");
        assertNull(submit(change));
        assertEquals("Shopping cart v2", field(EntityType.Story, 1, StoryColumn.title));
        assertEquals("dev1", field(EntityType.Story, 1, StoryColumn.assignedTo));

        // Review with its defaults stamps today's date as reviewedDate and makes the story active.
        assertNull(submit(form(EntityType.Story, ActionType.review, 1)));
        assertEquals(Helper.formatDate(new Date(), "yyyy-MM-dd"), field(EntityType.Story, 1, StoryColumn.reviewedDate));
        assertEquals("active", field(EntityType.Story, 1, TodoColumn.status));

        ZentaoFormActivity close = form(EntityType.Story, ActionType.close, 1);
        pick(close, "closedReason", "done");
        assertNull(submit(close));
        assertEquals("closed", field(EntityType.Story, 1, TodoColumn.status));
    }

    @Test
    public void bugCreateLoadsProjectsAndBuildsAndAttachesAFile() throws Exception {
        ZentaoFormActivity create = form(EntityType.Bug, ActionType.create, 0);
        pick(create, "product", "#1 Web Shop");
        pick(create, "project", "Shop Relaunch");
        pick(create, "openedBuild", "Relaunch beta");
        type(create, "title", "Checkout button hidden");

        ((ViewGroup) cell(create, "Files").getChildAt(1)).getChildAt(0).performClick();
        // The Files row's control is a group whose first child, clicked above, starts a picker for
        // a result; the test answers with a Uri for a temporary note.txt.
        File note = new File(Files.createTempDirectory("picked").toFile(), "note.txt");
        Files.writeString(note.toPath(), "Seen on a small screen");
        // receiveResult must get the exact intent the form started, taken from
        // getNextStartedActivityForResult.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));

        assertNull(submit(create));
        assertEquals("1", field(EntityType.Bug, 3, BugColumn.project));
        // The expected openedBuild holds trunk and build 1 joined by a comma.
        assertEquals("trunk,1", field(EntityType.Bug, 3, BugColumn.openedBuild));
        assertEquals("note.txt", serverItem(EntityType.Bug, 3).getAsString(Field.files));
    }

    /**
     * Gives a key for the files value, which no column enum used in this file covers.
     */
    private enum Field { files }

    @Test
    public void bugEditConfirmResolveAndAssign() throws Exception {
        ZentaoFormActivity edit = form(EntityType.Bug, ActionType.edit, 1);
        pick(edit, "openedBuild", "Relaunch beta");
        type(edit, "title", "Cart total is off by one");
        assertNull(submit(edit));
        assertEquals("Cart total is off by one", field(EntityType.Bug, 1, BugColumn.title));

        // Confirm, resolve and assign run in sequence on bug 1; resolve without a chosen
        // resolution stores fixed.
        ZentaoFormActivity confirm = form(EntityType.Bug, ActionType.confirmbug, 1);
        pick(confirm, "assignedTo", "Dan Developer");
        assertNull(submit(confirm));
        assertEquals("dev1", field(EntityType.Bug, 1, BugColumn.assignedTo));

        ZentaoFormActivity resolve = form(EntityType.Bug, ActionType.resolve, 1);
        pick(resolve, "resolvedBuild", "Relaunch beta");
        assertNull(submit(resolve));
        assertEquals("resolved", field(EntityType.Bug, 1, TodoColumn.status));
        assertEquals("fixed", field(EntityType.Bug, 1, BugColumn.resolution));
        assertEquals("1", field(EntityType.Bug, 1, BugColumn.resolvedBuild));

        ZentaoFormActivity assign = form(EntityType.Bug, ActionType.assignTo, 1);
        pick(assign, "assignedTo", "Tess Tester");
        // mailto is picked separately from assignedTo and stored as its own account.
        pick(assign, "mailto", "Dan Developer");
        assertNull(submit(assign));
        assertEquals("tester", field(EntityType.Bug, 1, BugColumn.assignedTo));
        assertEquals("dev1", field(EntityType.Bug, 1, BugColumn.mailto));
    }

    @Test
    public void projectPutoff() throws Exception {
        ZentaoFormActivity putoff = form(EntityType.Project, ActionType.putoff, 1);
        // The month argument is one-based: 1 comes back as 01 in the stored end date.
        pickDate(putoff, "end", 2027, 1, 31);
        assertNull(submit(putoff));
        assertEquals("2027-01-31", field(EntityType.Project, 1, ProjectColumn.end));
    }

    @Test
    public void refusalsTheFormsCheck() throws Exception {
        // An empty create form is refused with the row key followed by Required.
        assertEquals("name: Required", submit(form(EntityType.Todo, ActionType.create, 0)));

        ZentaoFormActivity putoff = form(EntityType.Project, ActionType.putoff, 1);
        // A begin date after the end date is refused with the begin-before-end message.
        pickDate(putoff, "begin", 2027, 2, 1);
        assertEquals(app.getString(R.string.message_begin_date_must_before_end), submit(putoff));

        ZentaoFormActivity finish = form(EntityType.Task, ActionType.finish, 1);
        type(finish, "consumed", "0");
        assertEquals(app.getString(R.string.message_consumed_must_large_than_zero), submit(finish));

        ZentaoFormActivity record = form(EntityType.Task, ActionType.addRecordTime, 1);
        // This row is found by its label, and its message names that label.
        type(record, "Hours consumed", "0");
        assertEquals("Hours consumed must be a positive number.", submit(record));

        // Reset so that the toast read below is the one this screen shows.
        ShadowToast.reset();
        Intent intent = new Intent(host, ZentaoFormActivity.class).putExtra(ZentaoFormActivity.ARG_ACTION, action(EntityType.Todo, ActionType.finish, 1).toJSONString());
        ZentaoFormActivity noForm = Robolectric.buildActivity(ZentaoFormActivity.class, intent).setup().get();
        assertTrue(noForm.isFinishing());
        assertEquals("Todo.finish has no form.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldServersGetFormsWithoutStoryProjectAndBuildRows() throws Exception {
        // A user whose server config is not loaded yet gets these rows: the version checks are
        // skipped.
        ZentaoApplication.getUserPreferences(app).edit().remove("version").commit();
        // The removal above uses commit, so it is written before these forms open; a User read
        // from these preferences has a null config.
        assertNotNull(cell(form(EntityType.Task, ActionType.create, 0), "story"));
        assertNotNull(cell(form(EntityType.Task, ActionType.edit, 1), "story"));
        assertNotNull(cell(form(EntityType.Bug, ActionType.edit, 1), "project"));
        assertNotNull(cell(form(EntityType.Bug, ActionType.create, 0), "openedBuild"));

        // Version 5.3 gives 5.3 from getVersionNumber, and the story, project and build rows
        // disappear.
        startServer("5.3");
        assertNull(cell(form(EntityType.Task, ActionType.create, 0), "story"));
        assertNull(cell(form(EntityType.Bug, ActionType.edit, 1), "project"));

        ZentaoFormActivity create = form(EntityType.Bug, ActionType.create, 0);
        assertNull(cell(create, "openedBuild"));
        pick(create, "product", "#1 Web Shop");
        type(create, "title", "Old server bug");
        assertNull(submit(create));
        // Without an openedBuild row, the bug is stored with trunk alone.
        assertEquals("trunk", field(EntityType.Bug, 3, BugColumn.openedBuild));
        // The new bug has no project, which the server keeps as 0.
        assertEquals("Old server bug", text(form(EntityType.Bug, ActionType.edit, 3), "title"));
    }

    @Test
    public void requiredRowsAreCheckedFirst() {
        // createForm builds the descriptor without a screen, so validate runs on rows set in code.
        FormDescriptor putoff = ZentaoFormBuilder.createForm(action(EntityType.Project, ActionType.putoff, 1));
        putoff.getRow("begin").setValue(null);
        // With a required row emptied, validate answers 1001 rather than the date-order or
        // consumed messages seen in refusalsTheFormsCheck.
        assertEquals(1001, putoff.validate(app).getCode());
        FormDescriptor finish = ZentaoFormBuilder.createForm(action(EntityType.Task, ActionType.finish, 1));
        finish.getRow("consumed").setValue(null);
        assertEquals(1001, finish.validate(app).getCode());
    }
}
