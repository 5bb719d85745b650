/*
 * Turns a cursor from the DAO into the Entity subclass that matches its EntityType.
 */
package com.telbetor.zentao.data;

import android.database.Cursor;

public class DataEntityFactory {

    /**
     * The entity of the cursor's first row, or null when it has none; the cursor is closed.
     */
    public static Entity create(EntityType type, Cursor cursor) {
        Entity entity = null;
        // moveToFirst is false on an empty cursor, so no row gives null. Only the first row is
        // read, even when several match.
        if (cursor.moveToFirst()) {
            switch (type) {
                case Todo:
                    entity = new Todo(cursor);
                    break;
                case Task:
                    entity = new Task(cursor);
                    break;
                case Story:
                    entity = new Story(cursor);
                    break;
                case Bug:
                    entity = new Bug(cursor);
                    break;
                case Project:
                    entity = new Project(cursor);
                    break;
                case Product:
                    entity = new Product(cursor);
                    break;
                default:
                    // Default, and any other type without a case, becomes a plain Entity.
                    entity = new Entity(cursor);
            }
        }
        // The cursor is closed on every path, so callers must not read it afterwards.
        cursor.close();
        return entity;
    }
}
