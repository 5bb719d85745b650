/*
 * A locally stored bug, read from a cursor's data column like any Entity. It also holds enums
 * naming the values of its type, OS, browser and resolution fields.
 */
package com.telbetor.zentao.data;

import android.database.Cursor;

public class Bug extends Entity {

    public enum Type {
        codeerror, config, install, security, performance, standard, automation, designdefect, others
    }

    public enum OS {
        all, windows, linux, android, ios, others
    }

    public enum Browser {
        all, chrome, firefox, ie, safari, others
    }

    public enum Resolution {
        bydesign, duplicate, external, fixed, notrepro, postponed, willnotfix
    }

    public Bug(Cursor cursor) {
        super(cursor);
    }
}
