/*
 * Builds the change-password dialog and reports problems in errorView, its text field.
 * onCreateDialog inflates the form and, once the dialog shows, puts its own check on OK. A passing
 * check starts ChangePasswordTask with the current and new password. The task calls
 * Api.ChangePassword on a background thread, and onPostExecute either shows a toast and dismisses
 * the dialog or writes an error into errorView.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.dorrilin.common.util.VolleyFuture;

/**
 * Asks for the current password and the new one twice, and changes the signed-in user's password.
 * The dialog stays open while a field is empty, the new passwords differ or the server refuses.
 */
public class ChangePasswordDialogFragment extends DialogFragment {
    /**
     * Set in onCreateDialog. It is written by both the OK check and
     * ChangePasswordTask.onPostExecute, so it shows whichever message came last.
     */
    private TextView errorView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.change_password_dialog, null);
        errorView = (TextView) view.findViewById(R.id.password_error);
        final AlertDialog dialog = PLUtil.getAlertDialogBuilder(getActivity())
                .setTitle(R.string.account_change_password)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK listener is set once the dialog shows, so a failed check does not dismiss it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String current = text(view, R.id.current_password);
                        String password = text(view, R.id.new_password);
                        // The checks run in order, and the confirm field is read only when both
                        // other fields are filled. For example, current "a", new "b" and confirm
                        // "c" shows the mismatch message.
                        if (current.isEmpty() || password.isEmpty()) {
                            errorView.setText(R.string.account_password_empty);
                        } else if (!password.equals(text(view, R.id.confirm_password))) {
                            errorView.setText(R.string.account_password_mismatch);
                        } else {
                            // Clears any earlier message before the request starts.
                            errorView.setText("");
                            // The order of the arguments fixes their meaning: passwords[0] is the
                            // current password and passwords[1] is the new one.
                            new ChangePasswordTask().execute(current, password);
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Expects id to name a TextView inside view. An empty field gives "", which is what the
     * isEmpty checks rely on.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private class ChangePasswordTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... passwords) {
            // Blocks this worker thread until the request finishes. A null result from getOrNull
            // is treated as failure in onPostExecute.
            return Api.ChangePassword(passwords[0], passwords[1], new VolleyFuture<String>()).getOrNull();
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog may have been closed while the request ran.
            if (!isAdded()) {
                return;
            }
            // Any non-null answer counts as success; its content is not used.
            if (result != null) {
                Toast.makeText(getActivity(), R.string.account_password_changed, Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                // Leaves the dialog open with the fields still filled, so OK can be pressed again.
                errorView.setText(R.string.error_occurred);
            }
        }
    }
}
