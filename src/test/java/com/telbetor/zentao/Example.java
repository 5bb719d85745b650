/*
 * Prints rather than asserts. It lists each row of the task edit form as a label and its shown
 * value, renames the task, prints the server's name and consumed fields, posts a comment and
 * prints the history entries. shown() turns a row's control into text, so the listing works for
 * spinners, text fields and groups of checkable items.
 */
package com.telbetor.zentao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetor.zentao.activities.HistoryListActivity;
import com.telbetor.zentao.activities.ZentaoFormActivity;
import com.telbetor.zentao.data.ActionType;
import com.telbetor.zentao.data.EntityType;
import com.telbetor.zentao.data.TaskColumn;
import com.telbetor.zentao.utils.ZentaoActionHandler;

import org.junit.Test;

import java.util.function.BooleanSupplier;

/**
 * The README's example, left out of the normal test run: mvn -B test -Dtest=Example. The base
 * class starts the stand-in from stubs/ on a free loopback port and signs in as admin; this hands
 * a Task.edit action to the handler as an entity screen would, shows the form screen that
 * Robolectric starts, fills and submits it, then comments and opens the history.
 */
public class Example extends ServerTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("Signed in to " + address + " as " + app.getUser().getName());

        ZentaoFormActivity form = startScreen(ZentaoFormActivity.class, action(EntityType.Task, ActionType.edit, 1));
        System.out.println("Screen: " + form.getTitle());
        // Assumes the content view holds a container whose first child holds the rows; a different
        // layout makes these casts throw ClassCastException.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only LinearLayout children are rows, with the label at index 0 and the control at
            // index 1; other children are skipped.
            if (rows.getChildAt(i) instanceof LinearLayout) {
                LinearLayout cell = (LinearLayout) rows.getChildAt(i);
                System.out.println("  " + ((TextView) cell.getChildAt(0)).getText() + ": " + shown(cell.getChildAt(1)));
            }
        }

        type(form, "name", "Build the cart page");
        System.out.println("Submitted; the screen " + (submit(form) == null ? "closed with RESULT_OK" : "stayed open"));
        System.out.println("The server's task #1: name=" + serverItem(EntityType.Task, 1).getAsString(TaskColumn.name)
                + ", consumed=" + serverItem(EntityType.Task, 1).getAsString(TaskColumn.consumed));

        // A comment action carries its text as the action's data.
        ZentaoActionHandler.handle(action(EntityType.Task, ActionType.comment, 1).setData("Renamed from the example"));
        HistoryListActivity history = startScreen(HistoryListActivity.class, action(EntityType.Task, ActionType.history, 1));
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        // The history list gets its adapter later, so the loop waits for one before reading items.
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter() != null;
            }
        });
        System.out.println("History of task #1:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }

    private static String shown(View control) {
        // Spinner is tested first because it is not a TextView; EditText and CheckBox are
        // TextViews and are read as text here.
        if (control instanceof Spinner) {
            return String.valueOf(((Spinner) control).getSelectedItem());
        }
        if (control instanceof TextView) {
            return ((TextView) control).getText().toString();
        }
        // Anything else is treated as a ViewGroup, so a control that is none of these throws
        // ClassCastException.
        StringBuilder checked = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) control).getChildCount(); i++) {
            View child = ((ViewGroup) control).getChildAt(i);
            // Each TextView child is added as [text] unless it is an unchecked CheckBox, so plain
            // labels and ticked boxes both show.
            boolean unchecked = child instanceof CheckBox && !((CheckBox) child).isChecked();
            if (child instanceof TextView && !unchecked) {
                checked.append('[').append(((TextView) child).getText()).append(']');
            }
        }
        return checked.toString();
    }
}
