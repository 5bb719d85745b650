/*
 * A locally stored product, read from a cursor like any Entity.
 */
package com.telbetor.zentao.data;

import android.database.Cursor;

public class Product extends Entity {

    /**
     * The products' list tabs: working holds the products that are not closed.
     */
    public enum PageTab {
        working
    }

    public Product(Cursor cursor) {
        super(cursor);
    }
}
