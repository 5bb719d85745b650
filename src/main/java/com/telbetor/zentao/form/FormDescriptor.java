/*
 * Holds a form's rows in the order they were added and runs validation and value collection over
 * them. Rows join through addRow, which also points each row back at this form so that its
 * listener and its handler receive the form. validate walks the rows before the form-level
 * handler. getValues passes each row's value through the optional formatter to build the map that
 * a FormSubmitAsyncTask sends.
 */
package com.telbetor.zentao.form;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form: its title, its rows in order, how it validates, formats and submits its values.
 */
public class FormDescriptor {
    private String title;
    /**
     * Keyed by row name, so adding a second row with the same name replaces the first and keeps
     * the first one's position.
     */
    private final LinkedHashMap<String, FormRow<?>> rows = new LinkedHashMap<>();
    private FormValueFormater formValueFormater;
    private FormSubmitAsyncTask submitAsyncTask;
    private DoFormValidateHandler doValidateHandler;

    public FormDescriptor(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The back reference is set here; a row never added to a form passes a null form to its
     * listener and its validator.
     */
    public FormDescriptor addRow(FormRow<?> row) {
        row.setForm(this);
        rows.put(row.getName(), row);
        return this;
    }

    public FormRow<?> getRow(String name) {
        return rows.get(name);
    }

    /**
     * This is the live map, so changes made through it change the form.
     */
    public Map<String, FormRow<?>> getRowsMap() {
        return rows;
    }

    public FormDescriptor setFormValueFormater(FormValueFormater formValueFormater) {
        this.formValueFormater = formValueFormater;
        return this;
    }

    public FormSubmitAsyncTask getSubmitAsyncTask() {
        return submitAsyncTask;
    }

    public FormDescriptor setSubmitAsyncTask(FormSubmitAsyncTask submitAsyncTask) {
        this.submitAsyncTask = submitAsyncTask;
        return this;
    }

    public FormDescriptor setDoValidateHandler(DoFormValidateHandler doValidateHandler) {
        this.doValidateHandler = doValidateHandler;
        return this;
    }

    /**
     * Each row in order (required first, then its own handler), then the form's handler; the
     * first refusal is the result.
     */
    public FormValidationResult validate(Context context) {
        for (FormRow<?> row : rows.values()) {
            FormValidationResult result = row.validate(context);
            if (!result.getResult()) {
                return result;
            }
        }
        return doValidateHandler != null ? doValidateHandler.doFormValidate(this) : FormValidationResult.accept();
    }

    /**
     * Each row's value through the formatter, keyed by row name.
     */
    public HashMap<String, Object> getValues() {
        HashMap<String, Object> values = new HashMap<>();
        for (FormRow<?> row : rows.values()) {
            Object value = row.getValue();
            values.put(row.getName(), formValueFormater != null ? formValueFormater.doFormatFormValue(row, value) : value);
        }
        return values;
    }
}
