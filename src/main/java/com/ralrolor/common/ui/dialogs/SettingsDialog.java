/*
 * Builds the connection settings dialog, which has two spinners: one for picture quality and one
 * for encoding. Both spinners are preset from the settings stored in the database for
 * DataDelegate.currentConnectionID. Each spinner reports the user's pick to its own listener. Save
 * reads both listeners, writes the choice back to the database, updates
 * DataDelegate.currentImageQuality, pushes encoding, JPEG quality, copy-rect and color depth into
 * the ProtocolSettings passed through newInstance, and then fires its listeners. Spinner positions
 * must match the item order built by SpinnerItem and the position switches in QualityListener and
 * EncodingListener.
 */
package com.ralrolor.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.R;
import com.ralrolor.common.analytics.UniversalTracker;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.ui.spinners.EncodingListener;
import com.ralrolor.common.ui.spinners.QualityListener;
import com.ralrolor.common.ui.spinners.SpinnerItem;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.rfb.encoding.EncodingType;
import com.ralrolor.rfb.protocol.ProtocolSettings;

import java.util.ArrayList;

public class SettingsDialog extends DialogFragment {

    public static final String TAG = "Settings dialog";
    /**
     * Bundle key under which newInstance stores the ProtocolSettings and onCreateDialog reads it
     * back.
     */
    private static final String SETTINGS_ARG = "SETTINGS_ARG";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read from the fragment arguments; this is the instance the Save button later mutates and
        // notifies.
        ProtocolSettings settings = null;
        if (getArguments() != null) {
            settings = (ProtocolSettings) getArguments().getSerializable(SETTINGS_ARG);
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog hosts it through setView rather than
        // an existing view group.
        View dialogView = inflater.inflate(R.layout.settings_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // bit per pixel spinner
        final Spinner qualitySelector = dialogView.findViewById(R.id.bit_per_pixel_spinner);
        // Items come in the order Auto, Low, Medium, High, Ultra, so positions 0 to 4 here line up
        // with the switch below and with QualityListener.
        final ArrayList<SpinnerItem> qualityItems = SpinnerItem.populatePictureQualityList(requireContext().getResources());
        final com.ralrolor.common.ui.spinners.SpinnerAdapter qualityAdapter = new com.ralrolor.common.ui.spinners.SpinnerAdapter(requireActivity(),
                android.R.layout.simple_spinner_item, qualityItems);
        final QualityListener qualityListener = new QualityListener();
        qualitySelector.setAdapter(qualityAdapter);
        qualitySelector.setOnItemSelectedListener(qualityListener);

        // encodings selector
        final Spinner encodingsSelector = dialogView.findViewById(R.id.choose_encoding_spinner);
        final ArrayList<SpinnerItem> encodingsItems = SpinnerItem.populateEncodersList(requireContext().getResources());
        final com.ralrolor.common.ui.spinners.SpinnerAdapter encodingsAdapter = new com.ralrolor.common.ui.spinners.SpinnerAdapter(requireActivity(),
                android.R.layout.simple_spinner_item, encodingsItems);
        // Holds the TIGHT id until the spinner reports a selection.
        final EncodingListener encodingListener = new EncodingListener();
        encodingsSelector.setAdapter(encodingsAdapter);
        encodingsSelector.setOnItemSelectedListener(encodingListener);

        // set previous settings
        ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(getContext());
        // Opened only for this one read and closed right after; the returned settings object is
        // used after the adapter is closed.
        dbAdapter.open();
        ConnectionItemSettings currentConnectionSettings = dbAdapter.getConnectionItemSettings(DataDelegate.currentConnectionID);
        dbAdapter.close();

        // Copies the stored quality into the shared static as soon as the dialog opens, whether or
        // not the user later saves.
        DataDelegate.currentImageQuality = currentConnectionSettings.getImageQuality();
        Log.d("Remote Ripple", "" + currentConnectionSettings.getImageQuality());

        // Maps the stored quality to its spinner position and logs an analytics event naming it,
        // for example MEDIUM_QUALITY selects position 2 and logs "Medium Quality"; a value outside
        // the five cases leaves the spinner where it is.
        switch (DataDelegate.currentImageQuality) {
            case AUTO_QUALITY:
                qualitySelector.setSelection(0);
                UniversalTracker.logEvent("Settings", "Start To Use", "Auto Quality");
                break;
            case LOW_QUALITY:
                qualitySelector.setSelection(1);
                UniversalTracker.logEvent("Settings", "Start To Use", "Low Quality");
                break;
            case MEDIUM_QUALITY:
                qualitySelector.setSelection(2);
                UniversalTracker.logEvent("Settings", "Start To Use", "Medium Quality");
                break;
            case HIGH_QUALITY:
                qualitySelector.setSelection(3);
                UniversalTracker.logEvent("Settings", "Start To Use", "High Quality");
                break;
            case ULTRA_QUALITY:
                qualitySelector.setSelection(4);
                UniversalTracker.logEvent("Settings", "Start To Use", "Ultra Quality");
                break;
        }

        EncodingType currentEncoding;
        // An encoder id that EncodingType.byId rejects with IllegalArgumentException is logged
        // with its replacement and turned into TIGHT, so the switch below gets a valid type.
        try {
            currentEncoding = EncodingType.byId(currentConnectionSettings.getEncoder());
        } catch (IllegalArgumentException e) {
            Log.e("Remote Ripple", "was id=" + currentConnectionSettings.getEncoder() + "; will id=" + EncodingType.TIGHT);
            currentEncoding = EncodingType.TIGHT;
        }

        // Positions follow populateEncodersList: Tight 0, Hextile 1, ZRLE 2, Raw 3; an encoding
        // outside these four changes no selection and logs no event.
        switch (currentEncoding) {
            case TIGHT:
                encodingsSelector.setSelection(0);
                UniversalTracker.logEvent("Settings", "Start To Use", "Tight");
                break;
            case HEXTILE:
                encodingsSelector.setSelection(1);
                UniversalTracker.logEvent("Settings", "Start To Use", "Hextile");
                break;
            case ZRLE:
                encodingsSelector.setSelection(2);
                UniversalTracker.logEvent("Settings", "Start To Use", "ZRLE");
                break;
            case RAW_ENCODING:
                encodingsSelector.setSelection(3);
                UniversalTracker.logEvent("Settings", "Start To Use", "RAW");
                break;
        }

        // Effectively final copy so the anonymous click listener can capture it.
        final ProtocolSettings finalSettings = settings;
        builder.setView(dialogView)
                .setPositiveButton(R.string.settings_save_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Same fallback as when loading: an id that byId rejects becomes TIGHT.
                        EncodingType encodingType;
                        try {
                            encodingType = EncodingType.byId(encodingListener.getEncoder());
                        } catch (IllegalArgumentException e) {
                            Log.e("Remote Ripple", "was id=" + encodingListener.getEncoder() + "; will id="
                                    + EncodingType.TIGHT);
                            encodingType = EncodingType.TIGHT;
                        }

                        // Persists the choice under the same connection id used for loading, so
                        // the dialog shows it the next time it opens.
                        ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(getContext());
                        dbAdapter.open();
                        dbAdapter.updateConnectionItemSettings(DataDelegate.currentConnectionID,
                                encodingType.getId(), true,
                                qualityListener.getImageQuality().getId());
                        dbAdapter.close();

                        // Keeps the shared static in step with the quality just written.
                        DataDelegate.currentImageQuality = qualityListener.getImageQuality();

                        finalSettings.setPreferredEncoding(
                                encodingType
                        );
                        // Only the sign depends on the selection: Connection.LOW_QUALITY when the
                        // chosen quality allows JPEG, its negation when it does not.
                        finalSettings.setJpegQuality(qualityListener.getImageQuality().isAllowJpeg() ? Connection.LOW_QUALITY : -Connection.LOW_QUALITY);
                        finalSettings.setAllowCopyRect(true);
                        finalSettings.setColorDepth(
                                qualityListener.getImageQuality().getColorDepth()
                        );

                        // Runs only after every field is set, so listeners see the complete new
                        // configuration at once.
                        finalSettings.fireListeners();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; nothing is written and no listener is
                        // fired.
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Puts the settings object into the arguments Bundle as a Serializable, where onCreateDialog
     * looks for it; the framework keeps arguments when it recreates the fragment.
     */
    public static SettingsDialog newInstance(ProtocolSettings settings) {
        SettingsDialog settingsDialog = new SettingsDialog();
        Bundle args = new Bundle();
        args.putSerializable(SETTINGS_ARG, settings);
        settingsDialog.setArguments(args);
        return settingsDialog;
    }
}
