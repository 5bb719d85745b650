package com.telbetor.zentao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.telbetor.zentao.activities.HistoryListActivity;
import com.telbetor.zentao.activities.ProjectTeamActivity;
import com.telbetor.zentao.activities.TaskTimeActivity;
import com.telbetor.zentao.activities.ZentaoFormActivity;
import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.Entity;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.TaskColumn;
import com.telbetor.zentao.utils.ZentaoActionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends ServerTestBase {

    private static ListView list(Activity screen) {
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        return (ListView) (root instanceof ListView ? root : root.getChildAt(1));
    }

    private static List<String> lines(Activity screen, int count) throws InterruptedException {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list(screen).getAdapter() != null && list(screen).getCount() == count;
            }
        });
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add(list(screen).getItemAtPosition(i).toString());
        }
        return lines;
    }

    @Test
    public void historyOfEachTypeShowsItsEntries() throws Exception {
        for (EntityType type : Arrays.asList(EntityType.Todo, EntityType.Task, EntityType.Story, EntityType.Bug, EntityType.Project, EntityType.Product)) {
            ZentaoActionHandler.handle(action(type, ActionType.comment, 1).setData("Seen " + type));
            HistoryListActivity history = startScreen(HistoryListActivity.class, action(type, ActionType.history, 1));
            assertTrue(lines(history, 1).get(0).endsWith(" admin commented: Seen " + type));
        }
    }

    @Test
    public void projectTeamListsTheTeam() throws Exception {
        ProjectTeamActivity team = startScreen(ProjectTeamActivity.class, action(EntityType.Project, ActionType.team, 1));
        assertEquals(Arrays.asList("Ada Admin (admin)", "Dan Developer (dev1)"), lines(team, 2));

        // A user whose server config is not loaded yet still gets the team, as with history.
        ZentaoApplication.getUserPreferences(app).edit().remove("version").commit();
        team = startScreen(ProjectTeamActivity.class, action(EntityType.Project, ActionType.team, 1));
        assertEquals(Arrays.asList("Ada Admin (admin)", "Dan Developer (dev1)"), lines(team, 2));
    }

    /**
     * Fills and submits the form that the time screen started, then hands its result back.
     */
    private void fillRecordForm(TaskTimeActivity records, String... titlesAndTexts) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(records).getNextStartedActivityForResult();
        ZentaoFormActivity form = Robolectric.buildActivity(ZentaoFormActivity.class, started.intent).setup().get();
        for (int i = 0; i < titlesAndTexts.length; i += 2) {
            type(form, titlesAndTexts[i], titlesAndTexts[i + 1]);
        }
        assertNull(submit(form));
        shadowOf(records).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
    }

    @Test
    public void taskTimeRecordsAreListedAddedEditedAndDeleted() throws Exception {
        TaskTimeActivity records = startScreen(TaskTimeActivity.class, action(EntityType.Task, ActionType.recordTime, 1));
        assertEquals(Arrays.asList("2026-12-15 2h, 6h left: Cart layout"), lines(records, 1));

        ((Button) ((ViewGroup) ((ViewGroup) records.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).performClick();
        fillRecordForm(records, "Hours consumed", "1.5", "Hours left", "4.5", "Work", "Cart API");
        assertTrue(lines(records, 2).get(1).endsWith(" 1.5h, 4.5h left: Cart API"));
        Entity task = serverItem(EntityType.Task, 1);
        assertEquals("3.5 4.5", task.getAsString(TaskColumn.consumed) + " " + task.getAsString(TaskColumn.left));

        list(records).performItemClick(null, 0, 0);
        fillRecordForm(records, "Work", "Cart layout v2");
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list(records).getItemAtPosition(0).toString().equals("2026-12-15 2.0h, 6.0h left: Cart layout v2");
            }
        });

        list(records).getOnItemLongClickListener().onItemLongClick(list(records), null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(records.getString(R.string.message_confirm_delete_record), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(lines(records, 1).get(0).endsWith(" 1.5h, 4.5h left: Cart API"));
        assertTrue(history(EntityType.Task, 1).matches(".*recordEstimate.*editEstimate.*deleteEstimate.*"));
    }
}
