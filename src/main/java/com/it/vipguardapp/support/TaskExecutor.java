/*
 * Runs one computation on a background thread through AsyncTask and hands its result to an
 * optional callback on the main thread. Execute builds a fresh task for each call, starts it, and
 * returns a small Task handle whose only operation is cancellation.
 */
package com.it.vipguardapp.support;

import android.os.AsyncTask;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.it.vipguardapp.support.helpers.HelperMethods;

@SuppressWarnings("unused")
public class TaskExecutor {

    /**
     * AsyncTask.execute is meant to be called from the main thread, and a cancelled task skips
     * onPostExecute, so onComplete does not run once cancel has taken effect.
     */
    public static <T> @NonNull Task Execute(@NonNull @WorkerThread HelperMethods.NullableReturnMethod<T> doInBackground, @Nullable @AnyThread HelperMethods.DataMethod<T> onComplete) {
        final TaskImpl<T> taskImpl = new TaskImpl<>(doInBackground, onComplete);
        taskImpl.execute();
        return mayInterruptIfRunning -> {
            try {
                // Exceptions from cancelling are printed and swallowed, so callers can cancel
                // without a try block.
                taskImpl.cancel(mayInterruptIfRunning);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }


    public interface Task {
        void cancel(boolean mayInterruptIfRunning);
    }


    private static class TaskImpl<T> extends AsyncTask<Void, Void, T> {
        @NonNull
        private final HelperMethods.NullableReturnMethod<T> doInBackground;
        @Nullable
        private final HelperMethods.DataMethod<T> onComplete;

        private TaskImpl(@NonNull @WorkerThread HelperMethods.NullableReturnMethod<T> doInBackground, @Nullable @AnyThread HelperMethods.DataMethod<T> onComplete) {
            this.doInBackground = doInBackground;
            this.onComplete = onComplete;
        }

        @Override
        @WorkerThread
        protected T doInBackground(Void... voids) {
            return doInBackground.execute();
        }

        @Override
        @UiThread
        protected void onPostExecute(T data) {
            // onComplete is optional; when it is set, a null result is still passed through to it.
            if (onComplete != null) {
                onComplete.execute(data);
            }
        }
    }

}
