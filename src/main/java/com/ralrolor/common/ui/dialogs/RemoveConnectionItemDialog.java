/*
 * Asks the user to confirm removing a saved connection. newInstance packs the host, port and id
 * into the arguments, and onCreateDialog shows them as host::port. Remove hands the id to the
 * activity's RemoveConnectionListener, which onAttach binds. Cancel closes the dialog without
 * telling the listener.
 */
package com.ralrolor.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.connection.Connection;

public class RemoveConnectionItemDialog extends DialogFragment {

    /**
     * The attached activity; onAttach fails at once if it does not implement the interface.
     */
    private RemoveConnectionListener listener;

    private static final String HOST_ARG = "Host argument";
    private static final String PORT_ARG = "Port argument";
    private static final String ID_ARG = "Id argument";

    public static final String TAG = "Remove connection item dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String host = null;
        // Used only when no arguments are set; otherwise a missing port reads back as 0.
        int port = Connection.DEFAULT_PORT_NUMBER;
        String id = null;
        if (getArguments() != null) {
            host = getArguments().getString(HOST_ARG);
            port = getArguments().getInt(PORT_ARG);
            id = getArguments().getString(ID_ARG);
        }
        if (getArguments() != null) {
            host = getArguments().getString(HOST_ARG);
            port = getArguments().getInt(PORT_ARG);
        }
        // A host of "pi" with port 22 reads "pi::22"; with no arguments the host shows as "null".
        final String details = host + "::" + port;
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.remove_connection_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        ((TextView) dialogView.findViewById(R.id.remove_connection_details_text)).setText(details);
        // The local id is reassigned above, so it cannot be captured directly, and the click
        // handler's int parameter of the same name would hide it anyway; this final copy carries
        // the value.
        final String idFinal = id;
        builder.setView(dialogView)
            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The id may be null when no arguments were set; it is passed on as it is.
                    listener.onRemoveItem(idFinal);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Unlike the password and connection ID dialogs, attaching here triggers no callback.
            listener = (RemoveConnectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RemoveConnectionListener!");
        }

    }

    public static RemoveConnectionItemDialog newInstance(String host, int port, String id) {
        RemoveConnectionItemDialog dialog = new RemoveConnectionItemDialog();
        Bundle args = new Bundle();
        args.putString(HOST_ARG, host);
        // Stored in the arguments so the values survive the fragment being recreated.
        args.putInt(PORT_ARG, port);
        args.putString(ID_ARG, id);
        dialog.setArguments(args);
        return dialog;
    }

    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface RemoveConnectionListener {
        void onRemoveItem(String id);
    }
}
