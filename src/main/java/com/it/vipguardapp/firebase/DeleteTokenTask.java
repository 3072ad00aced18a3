/*
 * Deletes the Firebase instance ID on a background thread and reports start and finish through
 * Callbacks, keeping at most one task in a static field. execute cancels any earlier task before
 * starting a fresh one, and cancel stops the task and forgets it.
 */
package com.it.vipguardapp.firebase;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.firebase.iid.FirebaseInstanceId;
import com.it.vipguardapp.support.Debug;

import java.io.IOException;

public class DeleteTokenTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DeleteTokenTask";

    // Keep a single asynchronous task to avoid requesting multiple token deletions
    private static DeleteTokenTask sInstance;

    private final Callbacks mCallbacks;

    private DeleteTokenTask(Callbacks callbacks) { mCallbacks = callbacks; }

    public static void execute(@NonNull Callbacks callbacks) {
        if (DeleteTokenTask.sInstance != null)
            DeleteTokenTask.sInstance.cancel(true);
        DeleteTokenTask.sInstance = new DeleteTokenTask(callbacks);
        DeleteTokenTask.sInstance.execute();
    }

    public static void cancel() {
        if (DeleteTokenTask.sInstance != null)
            DeleteTokenTask.sInstance.cancel(true);
        DeleteTokenTask.sInstance = null;
    }

    @Override
    protected void onPreExecute() { mCallbacks.onStart(); }

    @Override
    protected Void doInBackground(Void[] params) {
        // A blocking network call, which is why it runs in doInBackground. An IOException is only
        // logged, so onComplete still follows a failed deletion.
        try { FirebaseInstanceId.getInstance().deleteInstanceId(); }
        catch (IOException e) { Debug.LogE(TAG, e); }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) { mCallbacks.onComplete(); }

    public interface Callbacks {
        void onStart();
        void onComplete();
    }
}
