/*
 * Keeps a non-cancelable progress dialog on screen while the task runs. The dialog shows
 * scan-in-progress and please-wait texts and opens in onPreExecute. It closes in onPostExecute, or
 * in onCancelled if the task is cancelled.
 */
package com.branelor.modules.scandocument;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.branelor.R;

public class ScanProgressTask extends AsyncTask<Void, Void, Integer> {

    private final ProgressDialog progressDialog;

    public ScanProgressTask(Context context) {
        super();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(R.string.scan_document_in_progress));
        progressDialog.setMessage(context.getResources().getString(R.string.scan_document_please_wait));
        progressDialog.setIndeterminate(false);
        // Back presses and outside touches cannot dismiss the dialog, so only completion or
        // cancellation of the task closes it.
        progressDialog.setCancelable(false);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        progressDialog.dismiss();
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
        super.onPreExecute();
    }
}
