/*
 * Shows the help text, an HTML string resource, in a WebView under an app bar whose up arrow acts
 * as back. onStart and onStop report the screen to the analytics tracker.
 */
package com.ralrolor.common;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralrolor.common.analytics.UniversalTracker;

/*
 * Android VNCviewer help activity
 */
public class HelpActivity extends AppCompatActivity {
  private static final String SCREEN_LABEL = "Help";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_layout);
    setupToolbar(findViewById(R.id.toolbar));

    // load and display help html text
    WebView helpWebView = findViewById(R.id.help_web_view);
    helpWebView.getSettings().setDefaultTextEncodingName("utf-8");
    // The resource string is loaded as UTF-8 HTML with a null base URL and history URL.
    helpWebView.loadDataWithBaseURL(null, getResources().getString(R.string.help_base_text),"text/html", "utf-8", null);
  }

  @Override
  protected void onStart() {
    super.onStart();
    UniversalTracker.onStart(this, SCREEN_LABEL);
  }

  @Override
  protected void onStop() {
    super.onStop();
    UniversalTracker.onStop(this);
  }

  /**
   * Makes the up arrow behave exactly like the back button.
   */
  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  private void setupToolbar(Toolbar toolbar) {
    setSupportActionBar(toolbar);
    // The null check skips title and up setup if no action bar was installed.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(R.string.help_menu_text);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
  }
}
