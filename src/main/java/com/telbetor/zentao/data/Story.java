/*
 * Wraps one story row read from a Cursor; the nested enums list the allowed values of a story's
 * source, review result and close reason.
 */
package com.telbetor.zentao.data;

import android.database.Cursor;

public class Story extends Entity {

    public enum Source {
        customer, user, po, market, service, competitor, partner, dev, tester, bug, other
    }

    public enum ReviewResult {
        pass, revert, clarify, reject
    }

    public enum CloseReason {
        done, subdivided, duplicate, postponed, willnotdo, cancel, bydesign
    }

    public Story(Cursor cursor) {
        super(cursor);
    }
}
