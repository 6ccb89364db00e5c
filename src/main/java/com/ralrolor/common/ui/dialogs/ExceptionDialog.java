/*
 * Shows an error alert whose message newInstance stores in the fragment's arguments. With no
 * arguments the message is the generic error string, and OK only dismisses the dialog.
 */
package com.ralrolor.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.R;

public class ExceptionDialog extends DialogFragment {

    private static final String MESSAGE_ARG = "Message argument";

    public static final String TAG = "About dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getString(R.string.error);
        if (getArguments() != null) {
            // Arguments survive the fragment being recreated, so the message is kept across
            // configuration changes; a missing key reads back as null.
            message = getArguments().getString(MESSAGE_ARG);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(R.string.error).setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });
        return builder.create();
    }

    public static ExceptionDialog newInstance(String errorMessage) {
        // Use this factory rather than the constructor, so that the message travels in the
        // arguments.
        ExceptionDialog dialog = new ExceptionDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_ARG, errorMessage);
        dialog.setArguments(args);
        return dialog;
    }
}
