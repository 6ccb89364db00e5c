/*
 * Asks for a connection ID and reports to the hosting activity, which must implement
 * IConnectionIdCallback. onAttach binds the activity and calls onDialogShown, OK passes the typed
 * text to onConnectionIdSubmitted, and any cancel calls onCancel. Building the dialog also toggles
 * the soft keyboard.
 */
package com.ralrolor.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.connection.IConnectionIdCallback;

public class ConnectionIdDialog extends DialogFragment {

    /**
     * The attached activity, set in onAttach before onCreateDialog or any button can use it.
     */
    private IConnectionIdCallback listener;

    public static final String TAG = "Dispatcher connection ID dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.connection_id_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Read before the dismiss; an empty field is passed on as an empty string.
                    submitConnectionId(dialogView);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        //show soft keyboard
        InputMethodManager imm =
            (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so it shows a hidden keyboard but would hide
        // one that is already showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return builder.create();
    }

    /** Cancel, Back and a tap outside the dialog all end here, and each reports the cancel. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (IConnectionIdCallback) context;
            // Runs on every attach, including re-attachment after the activity is recreated.
            listener.onDialogShown();
        } catch (ClassCastException e) {
            // Rethrown with a message naming the context, so a host that lacks the interface fails
            // as soon as the dialog attaches.
            throw new ClassCastException(context.toString() + " must implement IConnectionIdCallback!");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void submitConnectionId(View dialogView) {
        EditText connectionIdEditTxt = dialogView.findViewById(R.id.connection_id_text);
        String connectionId = connectionIdEditTxt.getText().toString();
        listener.onConnectionIdSubmitted(connectionId);
    }
}
