/*
 * Dialog helpers: a dialog fragment that shows a string resource with an OK button and can finish
 * its host activity when dismissed, plus an API-level check.
 */
package com.branelor.modules.scnotes.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.branelor.modules.scnotes.R;

public abstract class DialogHelper {

    public static class FinishDialogFragment extends DialogFragment {

        private boolean finishOnDismiss = false;
        private int messageRes;

        /**
         * Create a new instance of this Dialog fragment
         *
         * @param finish     If it should finish the host activity after dismissing
         * @param messageRes String id from strings
         */
        public static FinishDialogFragment newInstance(boolean finish, int messageRes) {
            Bundle args = new Bundle();
            args.putBoolean("finish", finish);
            args.putInt("message", messageRes);
            FinishDialogFragment fragment = new FinishDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The values come only from the arguments that newInstance sets. A fragment created
            // without arguments keeps messageRes at 0.
            if (getArguments() != null) {
                finishOnDismiss = getArguments().getBoolean("finish");
                messageRes = getArguments().getInt("message");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The message resource is used as a format pattern whose first argument is the app
            // name. For example "%s saved" becomes "<app name> saved".
            builder.setMessage(String.format(getString(messageRes), getString(R.string.app_name)))
                    .setPositiveButton(R.string.scnotes_ok, null);

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Because the dialog has closed, the same formatted message is shown again as a toast
            // before the host activity finishes.
            if (finishOnDismiss && getActivity() != null) {
                Toast.makeText(getActivity(), String.format(getString(messageRes), getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    public static boolean isAtLeastMarshmallow() {
        // Build.VERSION_CODES.M is API level 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
