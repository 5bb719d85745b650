/*
 * Run by FormRow.changeValue after the new value is stored; descriptor is null before the row is
 * added to a form.
 */
package com.telbetor.zentao.form;

/**
 * Called when the user changes a row's value.
 */
public interface OnFromValueChangeListener {
    void onFormValueChange(FormDescriptor descriptor, FormRow row, Object newValue);
}
