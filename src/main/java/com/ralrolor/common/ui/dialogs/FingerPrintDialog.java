/*
 * An activity that shows a server key fingerprint passed in its intent and asks the user to accept
 * or deny it. Accept first stores the fingerprint for DataDelegate.currentConnectionID. Both
 * choices then broadcast "finger-print-action" to this package's receivers with a boolean accept
 * extra, and close the activity.
 */
package com.ralrolor.common.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.ssh.SSHTunnelService;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.utils.DataDelegate;

public class FingerPrintDialog extends AppCompatActivity {

    private String fingerPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features that are
        // requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.finger_print_dialog);

        Bundle extras = getIntent().getExtras();

        // Checking if the fingerprint is new or changed
        fingerPrint = extras.getString("finger-print");
        // getInt returns 0 when the extra is missing.
        int fingerPrintState = extras.getInt("finger-print-state");
        // A new and a changed fingerprint each select their own text; any other state value
        // leaves the layout's default text.
        switch (fingerPrintState) {
            case SSHTunnelService.FINGER_PRINT_NEW:
                TextView tvNewFingerPrint = findViewById(R.id.fingerprint_changed_or_new_text);
                tvNewFingerPrint.setText(R.string.fingerprintNewText);
                break;

            case SSHTunnelService.FINGER_PRINT_CHANGED:
                TextView tvChangedFingerPrint = findViewById(R.id.fingerprint_changed_or_new_text);
                tvChangedFingerPrint.setText(R.string.fingerprintChangedText);
                break;
        }

        TextView tvFingerPrint = findViewById(R.id.fingerprint_text);
        // The fingerprint string is shown exactly as passed, with no formatting.
        tvFingerPrint.setText(fingerPrint);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accept();
            }
        });

        findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deny();
            }
        });

    }

    private void accept(){
        //save finger print
        ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
        // Opened just for this save and closed right after it.
        dbAdapter.open();
        dbAdapter.saveFingerprint(DataDelegate.currentConnectionID, fingerPrint);
        dbAdapter.close();

        Intent intent = new Intent("finger-print-action");
        // Limits the broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("finger-print-action-accept", true);
        sendBroadcast(intent);
        finish();
    }
    /**
     * Nothing is stored on deny; the receiver learns of the refusal only through the false extra.
     */
    private void deny(){
        Intent intent = new Intent("finger-print-action");
        intent.setPackage(getPackageName());
        intent.putExtra("finger-print-action-accept", false);
        sendBroadcast(intent);
        finish();
    }
}
