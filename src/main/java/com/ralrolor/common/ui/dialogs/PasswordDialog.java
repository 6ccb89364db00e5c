/*
 * Asks for a password and whether to save it, and reports to the hosting activity, which must
 * implement IPasswordCallback. onAttach binds the activity and calls onDialogShown, OK passes the
 * text and the switch state to onPasswordSubmitted, and any cancel calls onCancel. Building the
 * dialog also toggles the soft keyboard.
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
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.connection.IPasswordCallback;

public class PasswordDialog extends DialogFragment {

    /**
     * The attached activity, set in onAttach before any button or cancel can call it.
     */
    private IPasswordCallback listener;

    public static final String TAG = "Password dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    submitPassword(dialogView);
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
        // toggleSoftInput flips the keyboard's state: it shows a hidden keyboard but would hide
        // one that is already up.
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
            listener = (IPasswordCallback) context;
            listener.onDialogShown();
        } catch (ClassCastException e) {
            // Rethrown with a message naming the context, so a host without the interface fails
            // when the dialog attaches.
            throw new ClassCastException(context.toString() + " must implement IPasswordCallback!");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void submitPassword(View dialogView) {
        EditText passwordEditTxt = dialogView.findViewById(R.id.password_text);
        // An empty field is passed on as an empty string; nothing checks it.
        String password = passwordEditTxt.getText().toString();
        Switch savePasswordSwitch = dialogView.findViewById(R.id.password_save_checkbox);
        // Only the switch's state is passed; any saving is left to the callback.
        boolean savePassword = savePasswordSwitch.isChecked();
        listener.onPasswordSubmitted(password, savePassword);
    }
}
