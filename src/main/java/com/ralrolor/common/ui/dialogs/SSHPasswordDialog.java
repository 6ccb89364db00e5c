/*
 * An activity that asks for an SSH password and sends the answer in a package-limited
 * "request-password-action" broadcast before it closes. Submit hides the keyboard and sends the
 * typed text with the cancel extra false. Cancel sends only the cancel extra, set to true. A focus
 * listener shows the keyboard while the password field has focus and hides it otherwise.
 */
package com.ralrolor.common.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.common.R;

public class SSHPasswordDialog extends AppCompatActivity {

    /**
     * Holds this activity for the keyboard runnables; it is assigned before the focus listener is
     * registered, so it is set whenever they run.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, since window features cannot be requested once content is
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ssh_password_dialog);

        ((TextView) findViewById(R.id.info_text)).setText(R.string.type_your_password_below);
        ((TextView) findViewById(R.id.info_text)).setTextColor(Color.GRAY);
        findViewById(R.id.password_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });
        findViewById(R.id.password_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("request-password-action");
                intent.setPackage(getPackageName());
                intent.putExtra("cancel-password-extra", true);
                sendBroadcast(intent);
                finish();
            }
        });

        context = this;

        final EditText passwordText = findViewById(R.id.password_text);

        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // A field that is disabled or not focusable takes the hide branch even when it
                // gains focus.
                if (hasFocus && passwordText.isEnabled() && passwordText.isFocusable()) {
                    // show keyboard
                    passwordText.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs from a post, so the keyboard request goes through the UI
                            // thread's queue after the focus change has finished.
                            InputMethodManager imm =
                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                } else {
                    // hide keyboard
                    passwordText.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm =
                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                        }
                    });
                }
            }
        });
    }

    private void submitPassword() {
        String password = ((EditText) findViewById(R.id.password_text)).getText().toString();
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.password_text).getWindowToken(), 0);

        Intent intent = new Intent("request-password-action");
        intent.setPackage(getPackageName());
        // Both buttons use the same action, so receivers tell a submit from a cancel by this
        // extra.
        intent.putExtra("cancel-password-extra", false);
        // An empty field is sent as an empty string; nothing checks it.
        intent.putExtra("received-password-extra", password);
        sendBroadcast(intent);
        finish();
    }
}
