/*
 * Enumerates the kinds of action, each carrying an icon name and a MaterialColorSwatch accent that
 * it exposes through IAccentIcon. Its display text is not stored; it is looked up through
 * Helper.getEnumText with a Context on each call.
 */
package com.telbetor.zentao.data;

import android.content.Context;

import com.telbetor.zentao.colorswatch.MaterialColorSwatch;
import com.telbetor.zentao.utils.Helper;
import com.telbetor.zentao.utils.IAccentIcon;

/**
 * The kinds of action, each with its icon name and accent.
 */
public enum ActionType implements IAccentIcon {
    other("circle", MaterialColorSwatch.Grey),
    history("history", MaterialColorSwatch.Grey),
    comment("comment", MaterialColorSwatch.Blue),
    finish("check", MaterialColorSwatch.Green),
    start("play", MaterialColorSwatch.Teal),
    cancelDone("undo", MaterialColorSwatch.Amber),
    edit("pencil", MaterialColorSwatch.Blue),
    create("plus", MaterialColorSwatch.Green),
    recordTime("clock-o", MaterialColorSwatch.Indigo),
    /**
     * The record-time kinds share Indigo, except deletion, which uses Red like close.
     */
    addRecordTime("plus-circle", MaterialColorSwatch.Indigo),
    editRecordTime("edit", MaterialColorSwatch.Indigo),
    deleteRecordTime("trash-o", MaterialColorSwatch.Red),
    assignTo("hand-o-right", MaterialColorSwatch.Purple),
    activate("power-off", MaterialColorSwatch.Orange),
    change("exchange", MaterialColorSwatch.Orange),
    close("close", MaterialColorSwatch.Red),
    review("eye", MaterialColorSwatch.Purple),
    resolve("check-circle", MaterialColorSwatch.Green),
    confirmbug("check-square", MaterialColorSwatch.Teal),
    team("users", MaterialColorSwatch.Indigo),
    putoff("calendar", MaterialColorSwatch.Amber),
    suspend("pause", MaterialColorSwatch.Brown);

    /**
     * Icon name given per constant and returned unchanged by icon().
     */
    private final String icon;
    private final MaterialColorSwatch accent;

    ActionType(String icon, MaterialColorSwatch accent) {
        this.icon = icon;
        this.accent = accent;
    }

    /**
     * The text needs a Context to look up, which is why it is fetched per call rather than kept in
     * the enum.
     */
    public String text(Context context) {
        return Helper.getEnumText(context, this);
    }

    @Override
    public String icon() {
        return icon;
    }

    @Override
    public MaterialColorSwatch accent() {
        return accent;
    }
}
