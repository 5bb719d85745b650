/*
 * Adds nothing to AsyncTask but a callback type for results.
 */
package com.telbetor.zentao.utils;

import android.os.AsyncTask;

/**
 * Work off the main thread whose result comes back on the main thread.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * ZentaoActionHandler.handle accepts one of these and passes the action's OperateResult to it.
     */
    public interface OnPostExecuteHandler<T> {
        void onPostExecute(T result);
    }
}
