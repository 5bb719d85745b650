package com.telbetor.zentao.utils;

import android.os.AsyncTask;

import java.util.function.Supplier;

/**
 * Work off the main thread whose result comes back on the main thread.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface OnPostExecuteHandler<T> {
        void onPostExecute(T result);
    }

    /**
     * Runs the work off the main thread and hands its result to the handler on the main thread.
     */
    public static <R> void run(Supplier<R> work, OnPostExecuteHandler<R> handler) {
        new CustomAsyncTask<Void, Void, R>() {
            @Override
            protected R doInBackground(Void... params) {
                return work.get();
            }

            @Override
            protected void onPostExecute(R result) {
                handler.onPostExecute(result);
            }
        }.execute();
    }
}
