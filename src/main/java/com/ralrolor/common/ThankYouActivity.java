/*
 * Shows an HTML thank-you message in a WebView with two buttons. Rate opens the app's store page,
 * records that the user rated and closes the screen; OK only closes it.
 */
package com.ralrolor.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrolor.common.utils.Utils;

/**
 * Shows a thank-you HTML message with buttons to rate the app or close the screen.
 */
public class ThankYouActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.thank_you_layout);

        // A caller may pass another string resource id under this key; without one, the default
        // promo text is shown.
        int htmlStringId = getIntent().getIntExtra("html-string-extra", R.string.thank_you_promo_html_string);

        // init html
        WebView htmlWebView = findViewById(R.id.thank_you_html_content);
        WebSettings settings = htmlWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // The resource string is loaded as UTF-8 HTML with a null base URL.
        htmlWebView.loadDataWithBaseURL(null, getResources().getString(htmlStringId), "text/html", "utf-8", null);

        final Context context = this;

        // Rate Button
        findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No app store here: the flag is stored and the screen closes all the same.
                }
                // Configure Shared Preferences for Rating
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "PREFERENCES_STORAGE", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The flag goes under Utils.RATED_PREF in the private PREFERENCES_STORAGE file.
                // apply updates memory at once and writes to disk in the background.
                editor.putBoolean(Utils.RATED_PREF, true);
                editor.apply();
                finish();
            }
        });
        // OK button
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
