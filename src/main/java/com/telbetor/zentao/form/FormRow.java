/*
 * Holds one form field: its current value, its display text, its choices and rules, and the view
 * built for it. The user's edits arrive through changeValue, which stores the value and tells the
 * listener. validate applies the required rule and then the row's own handler. The view is built
 * once by getCellView through the row's FormRowType and is rebuilt by tryUpdateCellView whenever
 * the options or the value must show again. fetchOptionsFromRemote can fill the options later from
 * the server.
 */
package com.telbetor.zentao.form;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.joanzapata.android.iconify.Iconify;
import com.telbetor.zentao.R;
import com.telbetor.zentao.network.ZentaoAPI;
import com.telbetor.zentao.utils.CustomAsyncTask;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a form: a named value of one type, with its title, hint, options and rules.
 */
public class FormRow<T> {
    private final String name;
    private final FormRowType type;
    private Iconify.IconValue icon;
    private String title, hint;
    private T value;
    private boolean required;
    /**
     * Insertion order is the order in which spinners and checkboxes show the options.
     */
    private LinkedHashMap<Object, String> options = new LinkedHashMap<>();
    private OnFromValueChangeListener onValueChangeListener;
    private DoFormRowValidateHandler<T> doValidateHandler;
    /**
     * Set by FormDescriptor.addRow; null until the row joins a form.
     */
    private FormDescriptor form;
    /**
     * Built lazily by getCellView and kept, so bindView always redraws the same layout.
     */
    private LinearLayout cellView;

    public FormRow(String name, FormRowType type, String title, T value) {
        this.name = name;
        this.type = type;
        this.title = title;
        this.value = value;
    }

    public FormRow(String name, FormRowType type, String title, T value, String hint) {
        this(name, type, title, value);
        this.hint = hint;
    }

    public FormRow(String name, FormRowType type, String title, T value, String hint, boolean required) {
        this(name, type, title, value, hint);
        this.required = required;
    }

    public FormRow(String name, FormRowType type, Iconify.IconValue icon, String title, T value) {
        this(name, type, title, value);
        this.icon = icon;
    }

    public FormRow(String name, FormRowType type, Iconify.IconValue icon, String title, T value, String hint, boolean required) {
        this(name, type, title, value, hint, required);
        this.icon = icon;
    }

    public FormRow<T> appendTo(FormDescriptor form) {
        form.addRow(this);
        return this;
    }

    void setForm(FormDescriptor form) {
        this.form = form;
    }

    public String getName() {
        return name;
    }

    public FormRowType getType() {
        return type;
    }

    public Iconify.IconValue getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public FormRow<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getHint() {
        return hint;
    }

    public FormRow<T> setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public T getValue() {
        return value;
    }

    /**
     * Unlike changeValue, this neither calls the listener nor redraws the view.
     */
    public FormRow<T> setValue(T value) {
        this.value = value;
        return this;
    }

    /**
     * The user's change: the value is set, then the value-change listener runs.
     */
    @SuppressWarnings("unchecked")
    public void changeValue(Object newValue) {
        // The cast is unchecked, so any object is stored whatever T is; a MultiPicker row, for
        // example, ends up holding a list of keys.
        value = (T) newValue;
        if (onValueChangeListener != null) {
            onValueChangeListener.onFormValueChange(form, this, newValue);
        }
    }

    public boolean isRequired() {
        return required;
    }

    public FormRow<T> setRequired() {
        this.required = true;
        return this;
    }

    public LinkedHashMap<Object, String> getOptions() {
        return options;
    }

    public FormRow<T> setOptions(LinkedHashMap<?, String> options) {
        // The options are copied into a new map, so later changes to the caller's map do not reach
        // the row.
        this.options = new LinkedHashMap<>(options);
        return this;
    }

    public void clearOptions() {
        options.clear();
    }

    /**
     * The label of the option whose key reads as the value, or null when none does.
     */
    public Object getValueLabel() {
        for (Map.Entry<Object, String> option : options.entrySet()) {
            // Both sides go through String.valueOf, so an Integer key 1 matches a value of "1" and
            // its label is returned.
            if (String.valueOf(option.getKey()).equals(String.valueOf(value))) {
                return option.getValue();
            }
        }
        return null;
    }

    public FormRow<T> setOnValueChangeListener(OnFromValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
        return this;
    }

    public FormRow<T> setDoValidateHandler(DoFormRowValidateHandler<T> doValidateHandler) {
        this.doValidateHandler = doValidateHandler;
        return this;
    }

    /**
     * A required row with no value (null, empty text or an empty list) is refused with code 1001;
     * then the row's own handler decides.
     */
    public FormValidationResult validate(Context context) {
        // The collection test is needed because an empty list's toString is "[]", which is not
        // empty text.
        if (required && (value == null || value.toString().isEmpty() || (value instanceof Collection && ((Collection) value).isEmpty()))) {
            FormValidationResult result = FormValidationResult.deny(1001);
            result.setMessage(title + ": " + context.getString(R.string.text_form_required));
            return result;
        }
        return doValidateHandler != null ? doValidateHandler.doFormRowValidate(form, this, value) : FormValidationResult.accept();
    }

    /**
     * Loads the options off the main thread, then puts them on the row and its view.
     */
    public FormRow<T> fetchOptionsFromRemote(String url) {
        // The call returns at once; the options arrive later on the main thread.
        new CustomAsyncTask<Void, Void, LinkedHashMap<String, String>>() {
            @Override
            protected LinkedHashMap<String, String> doInBackground(Void... params) {
                return ZentaoAPI.getOptions(url);
            }

            @Override
            protected void onPostExecute(LinkedHashMap<String, String> result) {
                // A failed fetch gives null and leaves the current options and view as they were.
                if (result != null) {
                    setOptions(result);
                    tryUpdateCellView();
                }
            }
        }.execute();
        return this;
    }

    public View getCellView(Context context) {
        if (cellView == null) {
            cellView = new LinearLayout(context);
            cellView.setOrientation(LinearLayout.VERTICAL);
            // Only the first call binds; later calls return the same view without binding it
            // again.
            type.bindView(this, cellView);
        }
        return cellView;
    }

    public void tryUpdateCellView() {
        // Before getCellView has built the view there is nothing to redraw.
        if (cellView != null) {
            type.bindView(this, cellView);
        }
    }
}
