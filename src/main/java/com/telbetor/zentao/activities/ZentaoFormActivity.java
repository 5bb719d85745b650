/*
 * Rebuilds an action from the JSON in ARG_ACTION, loads its entity from the local database when
 * the action has an id, and asks ZentaoFormBuilder for a form. Each row's view is stacked in a
 * scrolling column above a submit button. A tap on the button validates the form, then either
 * submits its values through the form's submit task or shows the validation message. The outcome
 * returns through afterSubmitForm, which finishes with RESULT_OK on success. Picked files return
 * through onActivityResult and are appended to every FilesPicker row.
 */
package com.telbetor.zentao.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.telbetor.zentao.R;
import com.telbetor.zentao.data.DAO;
import com.telbetor.zentao.data.DataEntityFactory;
import com.telbetor.zentao.data.EntityActionWithContext;
import com.telbetor.zentao.form.FormDescriptor;
import com.telbetor.zentao.form.FormRow;
import com.telbetor.zentao.form.FormRowType;
import com.telbetor.zentao.form.FormValidationResult;
import com.telbetor.zentao.form.OnSumitFormListener;
import com.telbetor.zentao.utils.BoolOperateResult;
import com.telbetor.zentao.utils.ZentaoFormBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the form of the action in ARG_ACTION (the action's JSON) and submits it.
 */
public class ZentaoFormActivity extends Activity implements OnSumitFormListener {
    /**
     * Intent extra key holding the action serialised as JSON.
     */
    public static final String ARG_ACTION = "com.telbetor.zentao.ARG_ACTION";

    private FormDescriptor form;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EntityActionWithContext action;
        try {
            // Malformed JSON in the extra is rethrown as IllegalArgumentException, so the activity
            // never opens without an action.
            action = new EntityActionWithContext(new JSONObject(getIntent().getStringExtra(ARG_ACTION)), this);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The entity, where the action names one, is read from the local database.
        if (action.getEntityId() > 0) {
            DAO dao = new DAO(this);
            // No matching row leaves the entity null, because DataEntityFactory returns null for
            // an empty cursor.
            action.setEntity(DataEntityFactory.create(action.getEntityType(), dao.query(action.getEntityType(), action.getEntityId())));
            dao.close();
        }

        form = ZentaoFormBuilder.createForm(action);
        // No form for this action: a toast names the action id, and the activity closes before any
        // view is set.
        if (form == null) {
            Toast.makeText(this, getString(R.string.message_no_form, action.getId()), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setTitle(form.getTitle());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Rows appear in the iteration order of the form's rows map.
        for (FormRow<?> row : form.getRowsMap().values()) {
            layout.addView(row.getCellView(this));
        }
        submitButton = new Button(this);
        submitButton.setText(R.string.text_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormValidationResult result = form.validate(ZentaoFormActivity.this);
                if (result.getResult()) {
                    onSubmitForm(form.getValues());
                } else {
                    onValidateFailed(result, form);
                }
            }
        });
        layout.addView(submitButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    @Override
    public void onSubmitForm(HashMap<String, Object> formValues) {
        // The button stays disabled until afterSubmitForm runs, so it cannot be tapped again while
        // a submit is in progress.
        submitButton.setEnabled(false);
        form.getSubmitAsyncTask().submit(formValues, this);
    }

    @Override
    public void afterSubmitForm(BoolOperateResult operateResult) {
        submitButton.setEnabled(true);
        if (operateResult.getResult()) {
            // RESULT_OK tells the starting screen the action went through; TaskTimeActivity
            // reloads on it.
            setResult(RESULT_OK);
            finish();
        } else {
            // On failure the button is enabled again and the form stays open with its values, so
            // the user can retry.
            Toast.makeText(this, operateResult.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onValidateFailed(FormValidationResult validateResult, FormDescriptor formDescriptor) {
        Toast.makeText(this, validateResult.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * A file picked for a FilesPicker row is copied into the cache and added to the row's files.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick for REQUEST_PICK_FILES that returned data is handled.
        if (requestCode != FormRowType.REQUEST_PICK_FILES || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        // The cached copy is named after the URI's last path segment and replaces any earlier
        // cached file of that name.
        File file = new File(getCacheDir(), uri.getLastPathSegment());
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A copy failure shows its message and leaves every row unchanged.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        for (FormRow<?> row : form.getRowsMap().values()) {
            if (row.getType() == FormRowType.FilesPicker) {
                // The row's current value is extended when it is already an ArrayList, otherwise a
                // new list is started. Every FilesPicker row gets the file and is then asked to
                // update its cell view.
                ArrayList<Object> files = row.getValue() instanceof ArrayList ? (ArrayList<Object>) row.getValue() : new ArrayList<>();
                files.add(file);
                row.changeValue(files);
                row.tryUpdateCellView();
            }
        }
    }
}
