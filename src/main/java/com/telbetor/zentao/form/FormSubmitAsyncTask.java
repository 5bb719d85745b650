/*
 * Each call to submit starts a new task, so submitting twice runs onFormSubmit twice.
 */
package com.telbetor.zentao.form;

import com.telbetor.zentao.utils.BoolOperateResult;
import com.telbetor.zentao.utils.CustomAsyncTask;

import java.util.HashMap;

/**
 * A form's submit: onFormSubmit runs off the main thread each time the form is submitted, and its
 * result goes to the listener on the main thread.
 */
public abstract class FormSubmitAsyncTask {

    public abstract BoolOperateResult onFormSubmit(HashMap<String, Object> values);

    public void submit(HashMap<String, Object> values, OnSumitFormListener listener) {
        new CustomAsyncTask<Void, Void, BoolOperateResult>() {
            @Override
            protected BoolOperateResult doInBackground(Void... params) {
                // The map is used as given, not copied, so changes made to it before the task runs
                // reach onFormSubmit.
                return onFormSubmit(values);
            }

            @Override
            protected void onPostExecute(BoolOperateResult result) {
                // The listener is called without a null check, so submit must be given one.
                listener.afterSubmitForm(result);
            }
        }.execute();
    }
}
