package com.ralrolor.common.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.utils.DataDelegate;

/**
 * Activity asking the user to accept or deny a server fingerprint; the answer is sent as a
 * package-local "finger-print-action" broadcast.
 */
public class FingerPrintDialog extends AppCompatActivity {

    private String fingerPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.finger_print_dialog);

        // Extras must be present; a missing bundle makes the next line throw.
        Bundle extras = getIntent().getExtras();

        // Checking if the fingerprint is new or changed
        fingerPrint = extras.getString("finger-print");
        int fpState = extras.getInt("finger-print-state");
        // State 121 selects the new-fingerprint text and 12 the changed-fingerprint text; any
        // other value leaves the layout's default text.
        switch (fpState) {
            case 121:
                TextView tvNewFingerPrint = (TextView) findViewById(R.id.fingerprint_changed_or_new_text);
                tvNewFingerPrint.setText(R.string.fingerprintNewText);
                break;

            case 12:
                TextView tv = (TextView) findViewById(R.id.fingerprint_changed_or_new_text);
                tv.setText(R.string.fingerprintChangedText);
                break;
        }

        TextView tvFingerPrint = (TextView) findViewById(R.id.fingerprint_text);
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
        ConnectionsDBAdapter mDbHelper = new ConnectionsDBAdapter(this);
        mDbHelper.open();
        // Stored against the connection held in DataDelegate.currentConnectionID, so that must
        // name the connection being verified.
        mDbHelper.saveFingerprint(DataDelegate.currentConnectionID, fingerPrint);
        mDbHelper.close();

        Intent intent = new Intent("finger-print-action");
        // Limiting the broadcast to this package keeps other apps from receiving the decision.
        intent.setPackage(getPackageName());
        intent.putExtra("finger-print-action-accept", true);
        sendBroadcast(intent);
        finish();
    }
    private void deny(){
        Intent intent = new Intent("finger-print-action");
        intent.setPackage(getPackageName());
        intent.putExtra("finger-print-action-accept", false);
        sendBroadcast(intent);
        finish();
    }
}
