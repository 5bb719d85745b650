/*
 * Builds the Android view for each kind of form row and feeds the user's input back into the row.
 * bindView clears the row's cell and adds a title line and one control chosen by the row type.
 * Every control reports edits through FormRow.changeValue. The Date and Time controls also call
 * tryUpdateCellView, which runs bindView again so that the button shows the new value. Choice
 * controls read the row's options in insertion order, and their lists of keys line up position by
 * position with the entries shown.
 */
package com.telbetor.zentao.form;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.joanzapata.android.iconify.Iconify;
import com.telbetor.zentao.R;
import com.telbetor.zentao.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The kinds of form row, each with its plain view: text fields, a single choice (Selector,
 * Picker), several choices (MultiPicker), date and time pickers, a decimal field (a Float value)
 * and a files picker whose value is the list of picked files.
 */
public enum FormRowType {
    SingleText, MultiText, Selector, Picker, MultiPicker, Date, Time, CompactNumberDecimal, FilesPicker;

    /**
     * The request code of the system's file picker that a FilesPicker row starts.
     */
    public static final int REQUEST_PICK_FILES = 2001;

    /**
     * valueClass only fixes T; the row starts with no title and no value, which are set through
     * its setters.
     */
    public <T> FormRow<T> create(String name, Class<T> valueClass) {
        return new FormRow<>(name, this, null, null);
    }

    void bindView(FormRow row, LinearLayout cell) {
        Context context = cell.getContext();
        // The cell is cleared first because bindView also runs to redraw a cell that already holds
        // views.
        cell.removeAllViews();
        TextView title = new TextView(context);
        title.setText(row.isRequired() ? row.getTitle() + " *" : row.getTitle());
        if (row.getIcon() != null) {
            // The icon's formatted name goes before the title, and Iconify.addIcons then draws it
            // as the icon inside that TextView.
            title.setText(row.getIcon().formattedName() + " " + title.getText());
            Iconify.addIcons(title);
        }
        cell.addView(title);
        cell.addView(createControl(row, context));
    }

    private View createControl(FormRow row, Context context) {
        Object value = row.getValue();
        switch (this) {
            case Selector:
            case Picker:
                return createSpinner(row, context);
            case MultiPicker: {
                LinearLayout boxes = new LinearLayout(context);
                boxes.setOrientation(LinearLayout.VERTICAL);
                // Selected keys are kept as text, so a stored value and the option keys compare
                // whatever their types.
                Set<String> selected = new HashSet<>();
                if (value instanceof Collection) {
                    for (Object key : (Collection) value) {
                        selected.add(String.valueOf(key));
                    }
                } else if (value != null) {
                    // A text value is read as keys joined by commas, so "2,5" checks the options
                    // keyed 2 and 5.
                    selected.addAll(Arrays.asList(value.toString().split(",")));
                }
                // keys and the child boxes follow the same option order, so box i stands for
                // keys.get(i).
                ArrayList<Object> keys = new ArrayList<>(row.getOptions().keySet());
                for (Map.Entry<Object, String> option : ((Map<Object, String>) row.getOptions()).entrySet()) {
                    CheckBox box = new CheckBox(context);
                    box.setText(option.getValue());
                    box.setChecked(selected.contains(String.valueOf(option.getKey())));
                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean checked) {
                            // The checked set is rebuilt on each toggle, so the value becomes a
                            // list of option keys in option order, not the comma text it may have
                            // started as.
                            ArrayList<Object> checkedKeys = new ArrayList<>();
                            for (int i = 0; i < boxes.getChildCount(); i++) {
                                if (((CheckBox) boxes.getChildAt(i)).isChecked()) {
                                    checkedKeys.add(keys.get(i));
                                }
                            }
                            row.changeValue(checkedKeys);
                        }
                    });
                    boxes.addView(box);
                }
                return boxes;
            }
            case Date:
            case Time: {
                Button button = new Button(context);
                // With no Date value the button shows the hint, or else the pattern, as a prompt.
                String pattern = this == Date ? "yyyy-MM-dd" : "HH:mm";
                button.setText(value instanceof java.util.Date ? Helper.formatDate((java.util.Date) value, pattern) : Helper.ifNullThen(row.getHint(), pattern));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Calendar calendar = Calendar.getInstance();
                        // The picker opens at the current value, or at the present moment when
                        // there is none.
                        if (value instanceof java.util.Date) {
                            calendar.setTime((java.util.Date) value);
                        }
                        if (FormRowType.this == Date) {
                            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker picker, int year, int month, int day) {
                                    // Only the year, month and day change, so the value keeps its
                                    // time of day; the month is zero-based in both the picker and
                                    // Calendar and passes through unchanged.
                                    calendar.set(year, month, day);
                                    row.changeValue(calendar.getTime());
                                    // Redraws the cell so that the button text and the value
                                    // captured by the click handler follow the new date.
                                    row.tryUpdateCellView();
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                        } else {
                            // The final true argument shows the picker in 24-hour form, which
                            // matches the HH:mm button text.
                            new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker picker, int hour, int minute) {
                                    // Only the hour and minute change, so the date part stays;
                                    // with no earlier value, picking 09:30 gives today at 09:30
                                    // with the current seconds.
                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                    calendar.set(Calendar.MINUTE, minute);
                                    row.changeValue(calendar.getTime());
                                    row.tryUpdateCellView();
                                }
                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                        }
                    }
                });
                return button;
            }
            case FilesPicker: {
                LinearLayout files = new LinearLayout(context);
                files.setOrientation(LinearLayout.VERTICAL);
                Button button = new Button(context);
                button.setText(Helper.ifNullThen(row.getHint(), context.getString(R.string.text_files)));
                // The picked content comes back to the Activity's onActivityResult under
                // REQUEST_PICK_FILES; context must be that Activity for the cast to hold.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), REQUEST_PICK_FILES);
                    }
                });
                files.addView(button);
                // Each item of a list value is read as a File and listed by its name under the
                // button.
                if (value instanceof Collection) {
                    for (Object file : (Collection) value) {
                        TextView name = new TextView(context);
                        name.setText(((File) file).getName());
                        files.addView(name);
                    }
                }
                return files;
            }
            // SingleText, MultiText and CompactNumberDecimal all fall through to the text field.
            default:
                return createEditText(row, context);
        }
    }

    /**
     * A value that is no option's key shows as an extra first entry, blank for null.
     */
    private View createSpinner(FormRow row, Context context) {
        Object value = row.getValue();
        ArrayList<Object> keys = new ArrayList<>(row.getOptions().keySet());
        ArrayList<String> labels = new ArrayList<String>(row.getOptions().values());
        // Worked case: options {1: High, 2: Low} with value 3 give keys [3, 1, 2] and labels ["3",
        // High, Low], and the spinner opens on entry 0.
        if (row.getValueLabel() == null) {
            keys.add(0, value);
            labels.add(0, value == null ? "" : value.toString());
        }
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels));
        for (int i = 0; i < keys.size(); i++) {
            // A null value matches the inserted null key because String.valueOf gives "null" for
            // both.
            if (String.valueOf(keys.get(i)).equals(String.valueOf(value))) {
                spinner.setSelection(i, false);
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object key = keys.get(position);
                // Picking the entry that already matches the value calls no listener.
                if (!String.valueOf(key).equals(String.valueOf(row.getValue()))) {
                    row.changeValue(key);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private View createEditText(FormRow row, Context context) {
        EditText edit = new EditText(context);
        edit.setHint(row.getHint());
        if (this == MultiText) {
            edit.setMinLines(3);
        } else {
            edit.setSingleLine();
        }
        if (this == CompactNumberDecimal) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // The text is set before the watcher is added, so filling in the stored value does not
        // count as a change.
        edit.setText(row.getValue() == null ? "" : row.getValue().toString());
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (FormRowType.this == CompactNumberDecimal) {
                    Float number = null;
                    try {
                        // Text that does not parse, such as "" or ".", gives null: "1.5" stores
                        // 1.5f, while clearing the field stores null and fails a required check.
                        number = Float.valueOf(text);
                    } catch (NumberFormatException ignored) {
                    }
                    row.changeValue(number);
                } else {
                    // Other types store the raw text, so an emptied field holds an empty string,
                    // not null.
                    row.changeValue(text);
                }
            }
        });
        return edit;
    }
}
