/*
 * The kinds of entity, each with its Iconify icon. Their names are what the DAO stores in its type
 * column and queries by.
 */
package com.telbetor.zentao.data;

import com.joanzapata.android.iconify.Iconify;

public enum EntityType {
    Default(Iconify.IconValue.fa_circle),
    Todo(Iconify.IconValue.fa_check_square_o),
    Task(Iconify.IconValue.fa_tasks),
    Story(Iconify.IconValue.fa_lightbulb_o),
    Bug(Iconify.IconValue.fa_bug),
    Project(Iconify.IconValue.fa_folder_o),
    Product(Iconify.IconValue.fa_cube);

    private final Iconify.IconValue iconValue;

    EntityType(Iconify.IconValue iconValue) {
        this.iconValue = iconValue;
    }

    public Iconify.IconValue iconValue() {
        return iconValue;
    }
}
