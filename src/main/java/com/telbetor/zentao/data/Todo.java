package com.telbetor.zentao.data;

import android.database.Cursor;

import java.util.Date;

public class Todo extends Entity {

    public enum Status {
        wait, doing, done, closed
    }

    public enum Types {
        custom, bug, task
    }

    public Todo(Cursor cursor) {
        super(cursor);
    }

    /**
     * Throws when the stored type text names no Types constant, as Enum.valueOf does.
     */
    public Types getTodoType() {
        return Types.valueOf(getAsString(TodoColumn.type));
    }

    /**
     * begin and end are times at "HHmm" on the todo's date, so they read as that date and time.
     */
    @Override
    public Date getAsDate(Enum column) {
        if (column == TodoColumn.begin || column == TodoColumn.end) {
            return parseDate(getAsString(TodoColumn.date) + " " + getAsString(column), "yyyy-MM-dd HHmm");
        }
        // Every other column is read the way Entity reads it.
        return super.getAsDate(column);
    }
}
