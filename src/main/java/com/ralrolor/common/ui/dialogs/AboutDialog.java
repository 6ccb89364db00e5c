/*
 * Builds an about dialog from a layout, titled with the app's display name plus " PRO", and shows
 * the version name the package manager reports for this package.
 */
package com.ralrolor.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.R;

public class AboutDialog extends DialogFragment {

    public static final String TAG = "About dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.about, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        String humanAppName = requireContext().getResources().getString(R.string.human_app_name);
        // Stays null when the package lookup fails, which hides the version line below instead of
        // showing an empty version.
        String appVersion = null;
        String pkgName = requireContext().getPackageName();
        try {
            appVersion = requireContext().getPackageManager()
                    .getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Remote Ripple", "Error in getting version name");
        }
        // The suffix is added in every case, so the title always reads the display name followed
        // by " PRO".
        humanAppName = humanAppName + " PRO";
        ((TextView) dialogView.findViewById(R.id.title)).setText(humanAppName);
        TextView tvVersionName = dialogView.findViewById(R.id.version);
        if (appVersion == null) {
            tvVersionName.setVisibility(View.GONE);
        } else {
            tvVersionName.setText(getString(R.string.version_text) + " " + appVersion);
        }

        builder.setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK only closes the dialog; nothing is reported back.
                        dismiss();
                    }
                });
        return builder.create();
    }
}
