/*
 * Base for background tasks that show a non-cancelable, indeterminate progress dialog with the
 * subclass's message while doInBackground runs, and dismiss it in onPostExecute. Subclasses that
 * override onPreExecute must call super, so that the dialog exists before it is dismissed.
 */
package org.elledor.familystore.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import org.elledor.familystore.models.PDRepo;

public abstract class PDWorkingTask extends AsyncTask<Void, Void, Void> {

    public ProgressDialog dialog = null;
    protected Context context = null;

    abstract protected String getMessage();

    public PDWorkingTask(Context context) {
        this.context = context;
        PDRepo.instance().log("PDWorkingTask.Constructor","got here");
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context, "", getMessage(), true, false);
    }

    @Override
    protected void onPostExecute(Void params) {
        PDRepo.instance().log("PDWorkingTask.onPostExecute","got here");
        dialog.dismiss();
    }

    @Override
    abstract protected Void doInBackground(Void... params);
}
