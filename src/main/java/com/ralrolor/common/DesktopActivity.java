/*
 * Runs a remote desktop session. onCreate loads the stored settings for
 * DataDelegate.currentConnectionID. It then either starts an SSH tunnel service and waits for a
 * local broadcast, or goes straight to continueConnection. continueConnection wires the desktop,
 * cursor, toolbar and keyboard views to a Connection and starts that connection on a background
 * thread after the first layout pass. The connection thread asks for a password or dispatcher ID
 * through the two retriever inner classes, which block by polling the volatile waitForDialog flag
 * while a dialog on the UI thread collects input and a callback clears the flag. Back press saves
 * state and stops the connection, and the DISCONNECTED broadcast then closes the activity.
 */
package com.ralrolor.common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrolor.common.analytics.UniversalTracker;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.connection.IConnectionIdCallback;
import com.ralrolor.common.backend.connection.IPasswordCallback;
import com.ralrolor.common.backend.keyboard.KeyboardEmulator;
import com.ralrolor.common.backend.ssh.SSHTunnelService;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.backend.storage.CursorPosition;
import com.ralrolor.common.ui.dialogs.AboutDialog;
import com.ralrolor.common.ui.dialogs.ConnectionIdDialog;
import com.ralrolor.common.ui.dialogs.PasswordDialog;
import com.ralrolor.common.ui.dialogs.SettingsDialog;
import com.ralrolor.common.ui.views.CursorView;
import com.ralrolor.common.ui.views.DesktopImageView;
import com.ralrolor.common.ui.views.MenuButtonView;
import com.ralrolor.common.ui.views.ToolbarView;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.common.utils.Utils;
import com.ralrolor.rfb.IRequestString;
import com.ralrolor.rfb.IRfbSessionListener;

/*
 * Android VNC desktop. Shows connection progress dialog.
 */
public class DesktopActivity extends AppCompatActivity implements SensorEventListener, IRfbSessionListener, IPasswordCallback, IConnectionIdCallback {
  /**
   * Created in continueConnection, so it stays null while an SSH tunnel is still being set up.
   */
  private Connection connection;
  private ConnectionItemSettings connectionItemSettings;
  private Context context;
  private Intent sshIntent;
  private Handler handler;
  /**
   * Volatile because the UI-thread dialog callbacks write it and the connection thread polls it
   * inside the retrievers.
   */
  private volatile boolean waitForDialog;
  private ToolbarView toolbarView;
  private DesktopImageView desktopView;
  private CursorView mouseView;
  private SensorManager sensorManager;
  /**
   * Shown only while the SSH tunnel is being set up, and dismissed on either the connected or the
   * lost broadcast.
   */
  private AlertDialog sshConnectionDialog;
  /**
   * Created only by cleanResources, so a non-null value tells the receiver that a disconnect was
   * started from this activity.
   */
  private AlertDialog disconnectingDialog;
  private static final String SCREEN_LABEL = "Desktop";

  /**
   * Local broadcast actions that onCreate registers the receiver for.
   */
  public static final String DISCONNECTED = "connection-successfuly-disconnected";
  public static final String SSH_CONNECTION_LOST = "ssh-is-lost";
  public static final String SSH_NEEDS_PASSWORD = "ssh-needs-password";
  public static final String SSH_IS_CONNECTED_MESSAGE = "ssh-is-connected";

  /**
   * Each action is tested on its own. A connected tunnel resumes setup, and a lost tunnel closes
   * the activity. DISCONNECTED closes it only when the disconnecting dialog exists.
   */
  private BroadcastReceiver sshServiceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(SSH_IS_CONNECTED_MESSAGE)) {
        if (sshConnectionDialog != null)
          sshConnectionDialog.dismiss();
        continueConnection();
      }
      if (intent.getAction().equals(SSH_CONNECTION_LOST)) {
        if (sshConnectionDialog != null)
          sshConnectionDialog.dismiss();
        finish();
      }
      // handle clean disconnect
      if (intent.getAction().equals(DISCONNECTED)) {
        if (disconnectingDialog != null) {
          disconnectingDialog.dismiss();
          finish();
        }
      }
    }
  };

  /**
   * The password goes into DataDelegate, where PasswordRetriever rereads it. The flag is cleared
   * last, so the polling thread wakes only after the value is in place.
   */
  @Override
  public void onPasswordSubmitted(String password, boolean savePassword) {
    DataDelegate.password = password;
    if (savePassword) {
      ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(getApplicationContext());
      dbAdapter.open();
      dbAdapter.updatePassword(DataDelegate.currentConnectionID, password);
      dbAdapter.close();
    }
    waitForDialog = false;
  }

  /**
   * Stores the ID where ConnectionIdRetriever rereads it, then releases the waiting connection
   * thread.
   */
  @Override
  public void onConnectionIdSubmitted(String dispatcherConnectionId) {
    DataDelegate.dispatcherConnectionId = dispatcherConnectionId;
    waitForDialog = false;
  }

  @Override
  public void onCancel() {
    // Cancelling either dialog ends the session instead of leaving the connection thread waiting
    // for input: the connection is closed, then the thread is released.
    connection.stop();
    waitForDialog = false;
    desktopView.endConnection();
    finish();
  }

  /**
   * Keeps the connection thread waiting for as long as a dialog is up.
   */
  @Override
  public void onDialogShown() {
    waitForDialog = true;
  }

  /**
   * Public entry that toggles the pinned (locked) screen state on the desktop view.
   */
  public void lockScreenSwitch() {
    desktopView.lockScreenSwitch();
  }

  /**
   * The receiver is registered before the SSH service is started, so the connected or lost
   * broadcast can reach it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.desktop);
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Point size = new Point();
    wm.getDefaultDisplay().getSize(size);
    Log.d("Remote Ripple. Size.", "Width: " + size.x + ". Height: " + size.y);
    // Kept so the SSH dialog's cancel listener can stop the tunnel service.
    context = this;
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    // Main-looper handler, used to post creation of the connection progress dialog.
    handler = new Handler(getMainLooper());

    IntentFilter filter = new IntentFilter();
    filter.addAction(SSH_IS_CONNECTED_MESSAGE);
    filter.addAction(SSH_CONNECTION_LOST);
    filter.addAction(SSH_NEEDS_PASSWORD);
    filter.addAction(DISCONNECTED);
    LocalBroadcastManager.getInstance(this).registerReceiver(sshServiceReceiver, filter);

    ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
    dbAdapter.open();
    connectionItemSettings = dbAdapter.getConnectionItemSettings(DataDelegate.currentConnectionID);
    // The last-touched date is stored as epoch milliseconds in string form.
    dbAdapter.updateLastTouchedDate(DataDelegate.currentConnectionID, String.valueOf(System.currentTimeMillis()));
    dbAdapter.close();

    // check SSH
    if (connectionItemSettings != null && connectionItemSettings.isUseSsh()) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Cancelling this dialog stops the tunnel service and closes the activity. Otherwise it
      // stays up until a broadcast dismisses it.
      builder.setTitle(R.string.establishSSH)
              .setMessage("HOST: " + connectionItemSettings.getSshHostName() +
                      "\n" + "PORT: " + connectionItemSettings.getSshPortNumber())
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  context.stopService(sshIntent);
                  finish();
                }
              });
      sshConnectionDialog = builder.create();
      sshConnectionDialog.show();

      establishSSH();
    } else {
      continueConnection();
    }
  }

  /**
   * Passes the remote host and port plus the SSH credentials and fingerprint to SSHTunnelService
   * as extras. The outcome comes back as the SSH_IS_CONNECTED_MESSAGE or SSH_CONNECTION_LOST
   * broadcast.
   */
  protected void establishSSH() {
    sshIntent = new Intent(DesktopActivity.this, SSHTunnelService.class);
    sshIntent.putExtra("host", DataDelegate.host);
    sshIntent.putExtra("port", connectionItemSettings.getPort());
    sshIntent.putExtra("ssh_host", connectionItemSettings.getSshHostName());
    sshIntent.putExtra("ssh_port", connectionItemSettings.getSshPortNumber());
    sshIntent.putExtra("ssh_username", connectionItemSettings.getSshUserName());
    sshIntent.putExtra("ssh_password", connectionItemSettings.getSshPassword());
    sshIntent.putExtra("ssh_fingerprint", connectionItemSettings.getFingerPrint());
    startService(sshIntent);
  }

  /**
   * Reached either directly from onCreate or from the SSH-connected broadcast. Both paths run on
   * the main thread, which the posted runnables below rely on.
   */
  protected void continueConnection() {
    // recheck the screen frame on every layout change, e.g. orientation switch
    View rootView = findViewById(R.id.desktop_layout);
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                checkSwitchedOrientation();
              }
            });
    toolbarView = new ToolbarView(this);
    desktopView = findViewById(R.id.desktop_canvas);
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    mouseView = findViewById(R.id.cursor_view);
    MenuButtonView menuButtonView = findViewById(R.id.menu_button_view);
    mouseView.setMenuButtonView(menuButtonView);

    // Cancelling the progress dialog stops the connection and closes the activity.
    handler.post(new Runnable() {
      @Override
      public void run() {
        // create connection progress dialog
        desktopView.createConnectionDialog(connectionItemSettings);
        desktopView.getConnectionDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            connection.stop();
            finish();
          }
        });
      }
    });

    // create RFBProtocol thread
    KeyboardEmulator keyboardEmulator = findViewById(R.id.fake_edit_text);
    PasswordRetriever passwordRetriever = new PasswordRetriever();
    ConnectionIdRetriever connectionIdRetriever = new ConnectionIdRetriever();
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // The two retrievers passed here are what the connection thread calls when it needs a password
    // or a dispatcher ID.
    connection = new Connection(connectionItemSettings, passwordRetriever, connectionIdRetriever, desktopView, this, clipboardManager, this);

    // run RFBProtocol thread once the first layout has given the screen frame
    rootView.post(new Runnable() {
      @Override
      public void run() {
        new Thread(connection).start();
      }
    });

    // Runs before the posted thread start, because that runnable only executes after
    // continueConnection returns. The views are therefore packed before the connection thread
    // begins.
    desktopView.packWith(connection, toolbarView, mouseView, vibrator);
    toolbarView.packWith(this, connection, keyboardEmulator, findViewById(R.id.extended_keyboard),
            findViewById(R.id.extended_keyboard_older_froyo), findViewById(R.id.main_menu));

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    mouseView.setToolbar(toolbarView, findViewById(R.id.scroller_layout));

    keyboardEmulator.setConnection(connection);
    // Buttons
    View fitToScreen = findViewById(R.id.fit_to_screen_button);
    fitToScreen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        desktopView.fitToScreen();
      }
    });

    final Button hideMouseToolButton = findViewById(R.id.hide_mouse_tool_button);
    hideMouseToolButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mouseView.isMouseToolVisible()) {
          mouseView.hideMouseTool();
          hideMouseToolButton.setText(R.string.show_mouse_tool_text);
        } else {
          mouseView.showMouseTool();
          hideMouseToolButton.setText(R.string.hide_mouse_tool_text);
        }
        toolbarView.hideMainMenu();
        UniversalTracker.logEvent("UX", "Start To Use", "Hide/show mouse tool");
      }
    });

    final Button pinScreenButton = findViewById(R.id.pin_screen_button);
    pinScreenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        desktopView.lockScreenSwitch();
        if (desktopView.isScreenLocked()) {
          pinScreenButton.setText(R.string.unpin_screen);
        } else {
          pinScreenButton.setText(R.string.pin_screen);
        }
        toolbarView.hideMainMenu();
      }
    });

    // Tries again every 5 seconds until takeThumbnail reports success.
    final Runnable thumbnailRunnable = new Runnable() {
      @Override
      public void run() {
        if (!desktopView.takeThumbnail()) {
          desktopView.postDelayed(this, 5000);
        }
      }
    };

    // Restores the mouse-tool and pin states saved by cleanResources. The isScreenLocked check
    // keeps the toggle from unpinning an already locked screen.
    if (connectionItemSettings.isMouseHidden()) {
      mouseView.hideMouseTool();
      hideMouseToolButton.setText(R.string.show_mouse_tool_text);
    }

    if (connectionItemSettings.isPinned() && !desktopView.isScreenLocked()) {
      desktopView.lockScreenSwitch();
      pinScreenButton.setText(R.string.unpin_screen);
    }

    // The first thumbnail attempt comes 10 seconds after setup.
    desktopView.postDelayed(thumbnailRunnable, 10000);
  }


  /**
   * Dismissing a showing disconnect dialog here keeps it from outliving the activity window.
   */
  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(sshServiceReceiver);
    sensorManager.unregisterListener(this);
    if (disconnectingDialog != null && disconnectingDialog.isShowing())
      disconnectingDialog.dismiss();
    super.onDestroy();
  }

  /**
   * Toggles the custom main menu instead. Returning false keeps the system options menu from
   * appearing.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (toolbarView.isMainMenuShown())
      toolbarView.hideMainMenu();
    else
      toolbarView.showMainMenu();
    return false;
  }

  /**
   * The first back press only closes the soft keyboard. Otherwise the cancel message is left for
   * LoginActivity and the session is torn down. The activity closes later, when the DISCONNECTED
   * broadcast arrives.
   */
  @Override
  public void onBackPressed() {
    if (toolbarView.isKeyboardShown())
      toolbarView.hideKeyboard();
    else {
      LoginActivity.message = "Canceled by user.";
      desktopView.takeThumbnail();
      cleanResources();
    }
  }

  /**
   * The null check covers a pause before continueConnection has created the toolbar, for example
   * while waiting for SSH.
   */
  @Override
  protected void onPause() {
    if (toolbarView != null && toolbarView.isKeyboardShown()) {
      toolbarView.hideKeyboard();
    }
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Settings and about return true as handled. Refresh sends its request but still returns false.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.settings) {
      SettingsDialog.newInstance(connection.getSettings()).show(getSupportFragmentManager(), "Settings dialog");
      return true;
    } else if (itemId == R.id.about) {
      new AboutDialog().show(getSupportFragmentManager(), "About dialog");
      return true;
    } else if (itemId == R.id.refresh) {
      connection.sendRefresh();
    }
    return false;
  }

  /**
   * Recomputes the screen frame after an orientation or other configuration change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    checkSwitchedOrientation();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Records the screen for analytics and marks the desktop as the last view, with its start time.
   */
  @Override
  protected void onStart() {
    super.onStart();
    UniversalTracker.onStart(this, SCREEN_LABEL);
    DataDelegate.lastView = "desktop";
    DataDelegate.startTime = System.currentTimeMillis();
  }

  @Override
  protected void onStop() {
    super.onStop();
    UniversalTracker.onStop(this);
  }

  /**
   * A null message becomes the generic error string, and any of the listed memory texts becomes
   * the out-of-memory string. A message starting with "Auth" (for example "Auth failed") clears
   * the stored password, so the next attempt prompts for it again.
   */
  @Override
  public void rfbSessionStopped(String message) {
    desktopView.cleanResources();
    System.gc();
    if (message == null)
      message = getResources().getString(R.string.unexpectedly_exception);
    if (message.contains("OutOfMemory") || message.contains("bitmap size exceeds") || message.contains("Out of memory")) {
      message = getResources().getString(R.string.out_of_memory);
    }
    if (message.startsWith("Auth")) {
      ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(getApplicationContext());
      dbAdapter.open();
      dbAdapter.updatePassword(DataDelegate.currentConnectionID, null);
      dbAdapter.close();
    }
    LoginActivity.message = Utils.generateExceptionString(message, getResources());
    finish();
  }

  /**
   * The order matters. The mode and connection state are saved first, skipped for a connection
   * flagged for deletion or with no known resolution. Next, the disconnecting dialog is shown
   * before stopping the connection, so that the DISCONNECTED broadcast can close the activity.
   * Last, the SSH tunnel and the view resources are released.
   */
  private synchronized void cleanResources() {
    saveCurrentMode();
    // persist current cursor position for the connection
    if (connection != null && desktopView != null && !DataDelegate.shouldDeleteConnection && desktopView.getResolution() != null) {
      CursorPosition cursorPosition = new CursorPosition(desktopView.getCursorPosition(), desktopView.getMatrixValues(), desktopView.getResolution());
      ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
      dbAdapter.open();
      // The mouse-hidden flag is stored as the inverse of tool visibility.
      dbAdapter.saveConnectionState(DataDelegate.currentConnectionID, cursorPosition, desktopView.isScreenLocked(), !mouseView.isMouseToolVisible());
      dbAdapter.close();
    }
    if (connection != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.disconnecting_text)
              .setMessage(R.string.disconnecting_text);
      disconnectingDialog = builder.create();
      disconnectingDialog.show();
      connection.stop();
    }

    if (sshIntent != null)
      stopService(sshIntent);
    if (desktopView != null && desktopView.isEnabled()) {
      desktopView.endConnection();
      desktopView.cleanResources();
    }

    if (toolbarView != null && toolbarView.isEnabled()) {
      toolbarView.cleanResources();
    }
  }

  /**
   * The flag is set before the dialog is shown, so the retriever's polling loop waits from the
   * start.
   */
  private void showPasswordDialog() {
    waitForDialog = true;
    new PasswordDialog().show(getSupportFragmentManager(), "Password dialog");
  }

  private void showConnectionIdDialog() {
    waitForDialog = true;
    new ConnectionIdDialog().show(getSupportFragmentManager(), "Dispatcher connection ID dialog");
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  /**
   * Called by the connection thread. For a null or empty password it shows the dialog, sleeps in
   * 500 ms steps until a callback clears the flag, then rereads DataDelegate.password. After a
   * cancel, it returns whatever value is stored there.
   */
  public class PasswordRetriever implements IRequestString {
    @Override
    public String getResult() {
      String password = DataDelegate.password;
      if ("".equals(password) || password == null) {
        showPasswordDialog();
        while (waitForDialog) {
          SystemClock.sleep(500);
        }
        password = DataDelegate.password;
      }
      return password;
    }
  }

  /**
   * Same blocking pattern as PasswordRetriever, but for the dispatcher connection ID kept in
   * DataDelegate.dispatcherConnectionId.
   */
  public class ConnectionIdRetriever implements IRequestString {
    @Override
    public String getResult() {
      String connectionId = DataDelegate.dispatcherConnectionId;
      if ("".equals(connectionId) || connectionId == null) {
        showConnectionIdDialog();
        while (waitForDialog) {
          SystemClock.sleep(500);
        }
        connectionId = DataDelegate.dispatcherConnectionId;
      }
      return connectionId;
    }
  }

  /**
   * Skipped when the connection is flagged for deletion.
   */
  private void saveCurrentMode() {
    if (!DataDelegate.shouldDeleteConnection) {
      ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
      dbAdapter.open();
      dbAdapter.saveMode(DataDelegate.currentConnectionID, DataDelegate.mode);
      dbAdapter.close();
    }
  }

  /**
   * Measures the visible window frame and trims the display cutout from it. Reflection checks
   * first that Display has getCutout, and falls back to the untrimmed frame when it does not.
   */
  private void checkSwitchedOrientation() {
    Rect appFrame = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(appFrame);
    Display defaultDisplay = getWindowManager().getDefaultDisplay();
    boolean haveCutoutGetter = false;
    try {
      Display.class.getMethod("getCutout");
      haveCutoutGetter = true;
    } catch (NoSuchMethodException e) {
      Log.d("Android API", "Display class has no 'getCutout method here");
    }
    if (haveCutoutGetter) {
      if (defaultDisplay.getCutout() != null) {
        // Just subtract top of cut out rect. No need for precise calculations
        appFrame.bottom -= defaultDisplay.getCutout().getBoundingRectTop().height();
      }
    }
    // desktopView can still be null here when a configuration change arrives before
    // continueConnection has run.
    if (desktopView != null) {
      desktopView.setScreenFrame(appFrame);
      desktopView.updateKeyboardHeight(appFrame.bottom);
      ((MenuButtonView) findViewById(R.id.menu_button_view)).updateOrientation();
    }
  }
}
