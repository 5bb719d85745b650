/*
 * Wraps one task row read from a Cursor; Type lists the allowed task kinds.
 */
package com.telbetor.zentao.data;

import android.database.Cursor;

public class Task extends Entity {

    public enum Type {
        design, devel, test, study, discuss, ui, affair, misc
    }

    public Task(Cursor cursor) {
        super(cursor);
    }
}
