/*
 * Prompts the user to rate the app, with three choices. Rate opens the store listing through a
 * market: link, records RATED_PREF and logs the tap. Later logs the tap and cancels without
 * storing anything. Never records NEVER_RATE_PREF. Both flags go to the private
 * "PREFERENCES_STORAGE" preferences under keys from Utils.
 */
package com.ralrolor.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.R;
import com.ralrolor.common.analytics.UniversalTracker;
import com.ralrolor.common.utils.Utils;

public class RateUsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_text)
                .setPositiveButton(R.string.rate_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Open Play Store
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" +
                                                getContext().getPackageName()));
                                // An installed app store handles the market: URI, and the package
                                // name makes it open this app's own listing.
                                try {
                                    requireContext().startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No app store here: the status is remembered all the same.
                                }
                                // Remember status
                                SharedPreferences prefs = getContext().getSharedPreferences(
                                        "PREFERENCES_STORAGE", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(Utils.RATED_PREF, true);
                                // apply() updates the preferences in memory at once and writes to
                                // disk in the background, so the click does not wait on storage.
                                editor.apply();
                                // Only Rate and Later log an event; Never records none.
                                UniversalTracker.logEvent("Rate System", "Open/Tap",
                                        "Rate Us Button");
                                dialog.dismiss();
                            }
                        }
                )
                .setNeutralButton(R.string.rate_later_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UniversalTracker.logEvent("Rate System", "Open/Tap",
                                        "Rate Us Later Button");
                                // No preference is written for Later.
                                dialog.cancel();
                            }
                        }
                )
                .setNegativeButton(R.string.rate_never_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = getContext().getSharedPreferences(
                                        "PREFERENCES_STORAGE", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Declining is stored as a flag of its own rather than by clearing
                                // RATED_PREF.
                                editor.putBoolean(Utils.NEVER_RATE_PREF, true);
                                editor.apply();
                                dialog.cancel();
                            }
                        }
                )
                .create();
    }

    public static final String TAG = "Rate us dialog";
}
