/*
 * FormDescriptor.getValues calls it once per row and stores its return as it is.
 */
package com.telbetor.zentao.form;

/**
 * Turns a row's value into the value that is submitted.
 */
public interface FormValueFormater {
    Object doFormatFormValue(FormRow row, Object value);
}
