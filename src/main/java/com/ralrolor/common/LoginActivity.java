/*
 * Shows the VNC connections stored through ConnectionsDBAdapter and starts DesktopActivity for the
 * chosen one. It shares state with other screens through the static fields of DataDelegate and the
 * public static message string. onCreate builds the toolbar, drawer and list, counts launches for
 * the rating prompt, and, if the launching intent carries a vnc: URI, saves that connection and
 * connects at once. onResume is the central dispatcher: from message it decides whether to
 * reconnect, retry at lower image quality, show an error dialog, or just rebuild the list. connect
 * checks for a network or an active hotspot before opening the desktop, and NoConnectionDialog's
 * retry callback calls it again.
 */
package com.ralrolor.common;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrolor.common.analytics.UniversalTracker;
import com.ralrolor.common.backend.ViewerMode;
import com.ralrolor.common.backend.VncUriScheme;
import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.backend.storage.VncFilesShare;
import com.ralrolor.common.ui.dialogs.AboutDialog;
import com.ralrolor.common.ui.dialogs.ExceptionDialog;
import com.ralrolor.common.ui.dialogs.NoConnectionDialog;
import com.ralrolor.common.ui.dialogs.RateUsDialog;
import com.ralrolor.common.ui.dialogs.RemoveConnectionItemDialog;
import com.ralrolor.common.ui.views.list.ConnectionListAdapter;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.common.utils.UriParseException;
import com.ralrolor.common.utils.Utils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends AppCompatActivity implements
        NoConnectionDialog.NoConnectionListener,
        RemoveConnectionItemDialog.RemoveConnectionListener
{

	/**
	 * Request code sent with the storage permission request; onResume checks the permission itself
	 * each time, so the one-time database migration simply waits until it has been granted.
	 */
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3456;
	/**
	 * Status or error text that is public and static, so other classes can set it; onResume acts
	 * on its prefix and resets it to "" once handled, as do connect and onDestroy, so a stale text
	 * is not acted on twice.
	 */
	public static String message = "";
    protected ListView hostsList;
    /**
     * Rows loaded by createConnectionsList; list click and context-menu positions index straight
     * into it, so it must stay the same list object and order the adapter was built from.
     */
    ArrayList<ConnectionItemSettings> connections;

    /**
     * Minimum time since DataDelegate.startTime before rateSystemShowDialog may offer the rating
     * prompt.
     */
    private static final long TWO_MINUTES_IN_MILLIS = TimeUnit.MINUTES.toMillis(2);
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used to turn Utils.DAYS_UNTIL_RATE into milliseconds.
     */
    private static final int ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Screen name handed to UniversalTracker.onStart.
     */
    public static final String SCREEN_LABEL = "Connection List";

    private int orientation;
    /**
     * Equal to this once onCreate has run; the anonymous listeners use it to start activities.
     */
    private Activity context;
    /**
     * Read by connect to test for an active network; assigned in onCreate before parseURI, which
     * may already call connect.
     */
    private ConnectivityManager connectivityManager;

    // Variables used in importing files
    private Intent requestFileIntent;
    /**
     * Tells the file picker's result apart from NewConnectionActivity's in onActivityResult.
     */
    private static final int IMPORT_FILE_REQUEST_CODE = 2;
    /**
     * Writes exported .vnc files and zips into the app's files directory and reads imported files
     * back.
     */
    private VncFilesShare vncFilesSharer = new VncFilesShare();

    // Navigation drawer opened by the hamburger button next to the toolbar
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Set a Toolbar to replace the ActionBar and a DrawerLayout container of UI
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        // setupDrawer assigns drawerLayout, which onBackPressed and onOptionsItemSelected read, so
        // it has to run during creation.
        setupDrawer(findViewById(R.id.root));

        context = this;

        // Set up File Explorer to look for files to import
        requestFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is offered; deciding what can be read is left to VncFilesShare.importFile.
        requestFileIntent.setType("*/*");

        // Ask for the external storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is not awaited; onCreate carries on, and the migration in onResume runs
            // only on a later resume when the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        // Cleared before parseURI so that the only message onResume sees is one raised by this
        // launch's URI.
        message = "";
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen density is stored in DataDelegate for other screens to read.
        DataDelegate.dpi = metrics.densityDpi;

        // Analytics
        UniversalTracker.initTracker(this);

        // Each creation starts at automatic quality; onResume may store LOW_QUALITY for one
        // connection after an out-of-memory error.
        DataDelegate.currentImageQuality = ImageQuality.AUTO_QUALITY;
        // Runs once per creation, so the launch counter counts activity creations.
        rateSystemPrepare();
        getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // list of connections
        hostsList = findViewById(R.id.hosts_list);
        hostsList.setFocusable(false);

        // icon in the emptiness (when no connections) is shown
        findViewById(R.id.no_connections_icon).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Logs only on ACTION_DOWN so one tap makes one event; returning true consumes the
                // whole gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    UniversalTracker.logEvent("UX", "Open/Tap", "RR Icon in No Connection");
                return true;
            }
        });
        // "+" (plus) button (add a non-saved connection)
        findViewById(R.id.new_connection_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("New Connection", "new connection button pressed");
                UniversalTracker.logEvent("UX", "Open/Tap", "New Connection Button [+]");
                // DataDelegate is reset before the form opens with NEW_EXTRA true, the flag that
                // separates creating from editing (checkAction passes false).
                DataDelegate.toDefault();
                Intent intent = new Intent(context, NewConnectionActivity.class);
                intent.putExtra("NEW_EXTRA", true);
                startActivityForResult(intent, NewConnectionActivity.CREATE_CONNECTION_REQUEST);
            }
        });

        // getData is null for a normal launch; parseURI ignores null and any scheme other than
        // vnc.
        Uri uri = getIntent().getData();
        try {
            parseURI(uri);
        } catch (UriParseException e) {
            // A malformed URI does not stop the activity: the formatted error goes into message,
            // and onResume handles it like any other message.
            LoginActivity.message = Utils.generateExceptionString(e.getMessage(), getResources());
        }
    }

    @Override
    public void onBackPressed() {
        // If hamburger menu is open, it should be closed first on a Back press
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // A Back press with the drawer open only closes it; the activity is left only when the
            // drawer is already closed.
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
        // A message starting with Auth or auth reconnects straight away, unless it contains
        // "many", in which case it falls through to the list and the error dialog below.
        if (message != null &&
                (message.startsWith("Auth") || message.startsWith("auth")) &&
                !(message.contains("many"))) {
            connect();
        } else if (message != null && message.contains("IllegalArgumentException")) {
            connect();
        } else if (message != null && message.startsWith(getString(R.string.out_of_memory))) {
            // Out of memory: the first time, the current connection's stored quality is set to
            // LOW_QUALITY and connect runs again; if it was already LOW_QUALITY, the error is
            // shown and cleared, so there is at most one downgrade.
            ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
            dbAdapter.open();
            boolean isLowQualityAlready = (dbAdapter.getImageQuality(DataDelegate.currentConnectionID) == ImageQuality.LOW_QUALITY);
            dbAdapter.close();
            if (!isLowQualityAlready) {
                // The adapter is reopened because it was closed right after reading the quality.
                dbAdapter.open();
                dbAdapter.updateImageQuality(DataDelegate.currentConnectionID, ImageQuality.LOW_QUALITY);
                dbAdapter.close();
                connect();
            } else {
                ExceptionDialog.newInstance(LoginActivity.message).show(getSupportFragmentManager(), "About dialog");
                LoginActivity.message = "";
            }
        } else {
            // Any other message, including the empty one, rebuilds the list from the database.
            createConnectionsList();
            // Free version users should get their DB migrated to Full version, once storage may be read
            if (!settings.getBoolean("ran-once-flag", false) && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Runs once: the flag is stored only after a migration attempt made with
                // permission granted, and the list is rebuilt afterwards so copied rows appear.
                loadDBFromFreeVersion();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("ran-once-flag", true);
                editor.apply();
                createConnectionsList();
            }
            if (LoginActivity.message != null && !LoginActivity.message.equals("")) {
                // Messages starting with Canceled, Cannot read or Connection closed count as
                // normal endings: no error dialog, and the rating prompt may be offered instead;
                // either way the message is cleared.
                if (!LoginActivity.message.startsWith("Canceled") &&
                        !LoginActivity.message.startsWith("Cannot read")
                        && !LoginActivity.message.startsWith("Connection closed")) {
                    ExceptionDialog.newInstance(LoginActivity.message).show(getSupportFragmentManager(), "About dialog");
                } else {
                    rateSystemShowDialog();
                }
                LoginActivity.message = "";
            }
        }
        // A connection from a vnc: URI that is not meant to be saved stays in the database only
        // for its session: when desktopIsShown (reset to false in parseURI) and
        // shouldDeleteConnection are both set, its row is deleted, both flags reset and this
        // screen finishes; empty and "-1" IDs are skipped.
        if (DataDelegate.desktopIsShown && DataDelegate.shouldDeleteConnection && DataDelegate.currentConnectionID != null && !"".equals(DataDelegate.currentConnectionID) && !"-1".equals(DataDelegate.currentConnectionID)) {
            ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
            dbAdapter.open();
            dbAdapter.removeConnection(DataDelegate.currentConnectionID);
            dbAdapter.close();
            DataDelegate.shouldDeleteConnection = false;
            DataDelegate.desktopIsShown = false;
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the orientation.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static text here keeps a leftover message from reaching the next instance
        // of this screen.
        LoginActivity.message = "";
        super.onDestroy();
    }

    /**
     * Inflates context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_context_menu, menu);
        UniversalTracker.logEvent("UX", "Open/Tap", "Context Menu");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu is registered on hostsList in createConnectionsList, so the info is an
        // AdapterContextMenuInfo whose position indexes connections.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        checkAction(item.getItemId(), info.position);
        return super.onContextItemSelected(item);
    }

    /**
     * Callback for handling intents for starting other activities.
     * As we call the other activity with startActivityForResult,
     * this method is called when the other activity returns.
     *
     * @param requestCode is used to determine which activity we came back to
     * @param resultCode is used choose where to go next
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NewConnectionActivity.CREATE_CONNECTION_REQUEST) {
            // CONNECTED_RESPONSE means the form has filled DataDelegate, so connect can go
            // straight on.
            if (resultCode == NewConnectionActivity.CONNECTED_RESPONSE) {
                connect();
            } else if (resultCode == NewConnectionActivity.SAVED_RESPONSE) { // saved and closed: reload the list
                // onResume is called directly to rebuild the list with the saved row; it also runs
                // the message checks.
                onResume(); 
            }
        }
        // The picker's result is used only when the user chose a file and data is not null.
        if (requestCode == IMPORT_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();

                try {
                    // Set up a stream to get data from the file. Need a ContentResolver for that
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // The stream and the files directory go to importFile; the list is refreshed
                    // because onResume runs after this callback returns.
                    vncFilesSharer.importFile(this, getFilesDir(), inputStream);
                } catch (IOException e) {
                    Log.e("Remote Ripple", "Count find file for imported .zip: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Controls what happens when you activate a specific context menu item.
     * 
     * @param id the id of the chosen menu item
     * @param listPosition the position of the connection in the list
     * 
     */
    public void checkAction(int id, int listPosition) {
        // The adapter is only used by the remove_all case.
        ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
        switch (id) {
        case R.id.edit:
            UniversalTracker.logEvent("UX", "Open/Tap", "Context Menu: Edit");
            // Only the ID is passed on; NEW_EXTRA false tells NewConnectionActivity it is editing
            // an existing row.
            DataDelegate.currentConnectionID = connections.get(listPosition).getId();
            Intent intent = new Intent(context, NewConnectionActivity.class);
            intent.putExtra("NEW_EXTRA", false);
            startActivityForResult(intent, NewConnectionActivity.CREATE_CONNECTION_REQUEST);
            break;
        case R.id.remove:
            UniversalTracker.logEvent("UX", "Open/Tap", "Context Menu: Remove");
            // Removal is confirmed first; the row is deleted only when the dialog calls back
            // onRemoveItem with the ID.
            RemoveConnectionItemDialog dialog = RemoveConnectionItemDialog.newInstance(connections.get(listPosition).getHost(), connections.get(listPosition).getPort(), connections.get(listPosition).getId());
            dialog.show(getSupportFragmentManager(), "Remove connection item dialog");
            break;
        case R.id.remove_all:
            UniversalTracker.logEvent("UX", "Open/Tap", "Context Menu: Remove All");
            dbAdapter.open();
            // Deletes every row without confirmation, then onResume rebuilds the now empty list.
            dbAdapter.removeAllRows();
            dbAdapter.close();
            onResume();
            break;
        case R.id.export:
            try {
                ConnectionItemSettings connectionToExport = connections.get(listPosition);
                // The connection's .vnc text is written under the "export" name in the files
                // directory and then shared; an IOException is only logged.
                File savedFile = vncFilesSharer.saveFile(
                        getFilesDir(),
                        "export",
                        connectionToExport.getVncFileName(),
                        connectionToExport.getVncFileContent());
                shareFile(savedFile);
            } catch (IOException e) {
                Log.e("Remote Ripple", "Could not export .vnc file: " + e.getMessage());
            }
            break;
        default:
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells other code, through the shared DataDelegate, that the connection list was the last
        // screen shown.
        DataDelegate.lastView = "connections";
        UniversalTracker.onStart(this, SCREEN_LABEL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UniversalTracker.onStop(this);
    }

    /**
     * Used to correctly handle a touch on a left hamburger button in the action bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the hamburger icon installed by setupToolbar, so it opens the
        // drawer instead of navigating up.
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Expects DataDelegate.host and the other connection fields to be filled already, by a list
     * click, parseURI or NewConnectionActivity.
     */
    private void connect() {
        UniversalTracker.logEvent("Backend", "Start To Use", "Start To Connect");
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isWifiApOn;
        // Stays 0 if reflection fails, so the hotspot then counts as off.
        int wifiApState = 0;
        // Hotspot state is read by reflection; 13 means the access point is enabled
        try {
            wifiApState = (Integer) wifiManager.getClass().getMethod("getWifiApState").invoke(wifiManager);
        } catch (IllegalAccessException e) {
            Log.e("Remote Ripple", "Error getting WiFi state. IllegalAccessException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("Remote Ripple", "Error getting WiFi state. InvocationTargetException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("Remote Ripple", "Error getting WiFi state. NoSuchMethodException: " + e.getMessage());
        }
        isWifiApOn = (wifiApState == 13);

        // Goes ahead when a connected active network exists or the hotspot is on; otherwise it
        // logs and shows NoConnectionDialog, whose retry calls connect again.
        if ((connectivityManager.getActiveNetworkInfo() == null ||
                !connectivityManager.getActiveNetworkInfo().isConnected()) && !isWifiApOn) {
            UniversalTracker.logEvent("Error", "Start To Use", "No Internet Connection");
            new NoConnectionDialog().show(getSupportFragmentManager(), "No connection dialog");
        } else {
            LoginActivity.message = "";
            // The host is split at its first colon, keeping the colon in the suffix: "myhost:1"
            // gives host "myhost" and hostSuffix ":1"; without a colon the suffix is cleared so an
            // earlier value does not carry over.
            if (DataDelegate.host.contains(":")) {
                String hostWithSuffix = DataDelegate.host;
                DataDelegate.host = hostWithSuffix.substring(0, hostWithSuffix.indexOf(":"));
                DataDelegate.hostSuffix = hostWithSuffix.substring(hostWithSuffix.indexOf(":"), hostWithSuffix.length());
            } else {
                DataDelegate.hostSuffix = "";
            }
            // DesktopActivity starts with the values now in DataDelegate.
            showDesktop();
        }
    }
    @SuppressWarnings("unused")
	private String getSHA1ForEmail(String email) {
        String res = "";
        MessageDigest mdSha = null;
        try {
            mdSha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("RemoteRipple.Connection", "Error in getting SHA-1 digest.");
        }
        mdSha.update(email.toLowerCase().getBytes(), 0, email.toLowerCase().length());
        res = new BigInteger(1, mdSha.digest()).toString(16);
        return res;
    }

    /**
     * Picks target group 1 or 2 from the first account: its name is hashed with MD5 and the byte
     * at index 4 decides. A null or empty array leaves target_group unchanged, a null first entry
     * gives 1, and the chosen group is logged in every case.
     */
    private void chooseTargetGroup(Account[] amas){
        MessageDigest mdMd = null;
        try {
            mdMd = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            DataDelegate.target_group = 1;
        }
        if (amas == null || amas.length == 0){
            // not a problem.
        } else if (amas[0] == null) {
            DataDelegate.target_group = 1;
        } else {
            byte[] digest = amas[0].name.getBytes();
            mdMd.update(digest, 0, digest.length);
            digest = mdMd.digest();
            // Java bytes are signed, so 0..127 gives group 1 and -128..-1 gives group 2, splitting
            // digests into halves.
            if (digest[4] >= 0) {
                DataDelegate.target_group = 1;
            } else {
                DataDelegate.target_group = 2;
            }
        }
        UniversalTracker.logEvent("Billing", "target-group-action-" +  String.valueOf(DataDelegate.target_group), "chosen-target-" +  String.valueOf(DataDelegate.target_group));
    }

    /**
     * Fills the list of stored connections.
     * 
     */
    protected void createConnectionsList() {
        // Each call reloads every row and replaces connections, so the click listener always
        // indexes the current list.
        ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
        dbAdapter.open();
        connections = dbAdapter.selectAllRows();
        if (connections.isEmpty()) {
            findViewById(R.id.empty_connection_list_image).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty_connection_list_image).setVisibility(View.GONE);
        }
        // Thumbnails are attached before the adapter is built so they show on the first draw.
        fillConnectionsWithThumbnails();
        dbAdapter.close();
        renewList();
        // Registering enables the long-press menu handled by onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(hostsList);
        hostsList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UniversalTracker.logEvent("UX", "Open/Tap", "Item From Connection List");
                // The connection's fields are copied into DataDelegate because connect and
                // DesktopActivity read them from there.
                ConnectionItemSettings connection = connections.get(position);
                DataDelegate.currentConnectionID = connection.getId();
                DataDelegate.name = connection.getName();
                DataDelegate.host = connection.getHost();
                DataDelegate.port = connection.getPort();
                DataDelegate.password = connection.getPassword();
                DataDelegate.mode = connection.getMode();
                connect();
            }
        });
    }

    protected void fillConnectionsWithThumbnails() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap defaultThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.icon_thumbnail);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        String vncDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vncDir = context.getFilesDir().toString();
        } else {
            vncDir = Environment.getExternalStorageDirectory().toString();
        }
        for (ConnectionItemSettings connection : connections) {
            try {
                Bitmap thumbnail = BitmapFactory.decodeFile(vncDir + getBaseContext().getString(R.string.thumbnails_path) + "/" + connection.getId() + ".png", options);
                /* lets try to check old version of file path */
                if (thumbnail == null) {
                    thumbnail = BitmapFactory.decodeFile(vncDir + getBaseContext().getString(R.string.thumbnails_path) + "/" + connection.getHost() + "--" + connection.getPort() + ".png", options);
                }
                if (thumbnail != null) {
                    connection.setThumbnail(thumbnail);
                } else {
                    connection.setThumbnail(defaultThumbnail);
                }
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }
    }

    protected void renewList() {
        // The adapter wraps the connections list itself, so positions it reports match indexes
        // into connections.
        final ConnectionListAdapter adapter = new ConnectionListAdapter(this,
                android.R.layout.simple_expandable_list_item_1, connections, true);
        hostsList.setAdapter(adapter);
        UniversalTracker.logEvent("UX", "Start To Use", "connections-number-" + String.valueOf(hostsList.getCount() - 1));
    }

    /**
     * Counts launches and records the first launch time for the rating prompt; once the user has
     * rated or opted out, nothing more is stored.
     */
    protected void rateSystemPrepare(){
        SharedPreferences settings = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
        if (!settings.getBoolean(Utils.RATED_PREF, false) && !settings.getBoolean(Utils.NEVER_RATE_PREF, false)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(Utils.LAUNCHES_COUNT_PREF, settings.getInt(Utils.LAUNCHES_COUNT_PREF, 0) + 1);
            // 0 means not set yet, so the first launch time is written only once.
            if (settings.getLong(Utils.FIRST_LAUNCH_PREF, 0) == 0L) {
                editor.putLong(Utils.FIRST_LAUNCH_PREF, System.currentTimeMillis());
            }
            editor.apply();
        }
    }


    protected void rateSystemShowDialog(){
        // Shown only after a session that has run over two minutes, with enough launches and days
        // since FIRST_LAUNCH_PREF; afterwards startTime is zeroed and the first launch time is
        // reset to now, so the day count starts again.
        if(DataDelegate.startTime != 0 && (System.currentTimeMillis() - DataDelegate.startTime) > TWO_MINUTES_IN_MILLIS){
            SharedPreferences settings = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
            boolean isRated = settings.getBoolean(Utils.RATED_PREF, false);
            boolean isRateUsNever = settings.getBoolean(Utils.NEVER_RATE_PREF, false);
            Log.d("Rate Us", "isRated: " + isRated + "; isRateUsNever: " + isRateUsNever);
            if (!isRated && !isRateUsNever && settings.getInt(Utils.LAUNCHES_COUNT_PREF, 0) >= Utils.LAUNCHES_UNTIL_RATE &&
                    ((System.currentTimeMillis() - settings.getLong(Utils.FIRST_LAUNCH_PREF, 0)) >= Utils.DAYS_UNTIL_RATE * ONE_DAY_IN_MILLIS)) {
                new RateUsDialog().show(getSupportFragmentManager(), "Rate us dialog");
                DataDelegate.startTime = 0;
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong(Utils.FIRST_LAUNCH_PREF, System.currentTimeMillis());
                editor.apply();
            }
        }
    }

    private void showHelpActivity() {
        Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        startActivity(intent);
    }
    
    /**
     * DesktopActivity takes its connection from DataDelegate, not from intent extras.
     */
    private void showDesktop() {
        Intent intent = new Intent(getApplicationContext(), DesktopActivity.class);
        startActivity(intent);
    }
    
    /**
     * Copies the backup file rippledb from a folder on external storage onto this package's
     * database file under the data directory, but only if the backup folder exists; a missing file
     * raises FileNotFoundException, which is caught and printed like any other IOException.
     */
    private void loadDBFromFreeVersion() {
        //import db from free version backup
        try {
            String packageName = getPackageName();
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
 
            String  currentFolderPath = "//Remote Ripple//backup//";
            String  currentDBPath = "rippledb";
            String  backupPath = "//data//" + packageName + "//databases//rippledb";
            File currentDir = new File(sd, currentFolderPath);
            if(currentDir.exists()){
                File backupDB = new File(data, backupPath);
                File currentDB = new File(sd, currentFolderPath + currentDBPath);

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // One transferFrom call copies src.size() bytes starting at position 0.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        
    }

    private void parseURI (Uri uri) throws UriParseException {
        // Only vnc: URIs are handled; anything else leaves the list to be shown as usual.
        if (uri != null && "vnc".equals(uri.getScheme())) {
            final String host = VncUriScheme.getHost(uri);
            final int port = VncUriScheme.getPort(uri);
            final String name = VncUriScheme.getConnectionName(uri);
            VncUriScheme.getVncUsername(uri);
            final String password = VncUriScheme.getVncPassword(uri);
            VncUriScheme.getSecurityType(uri);
            final boolean sshEnabled = VncUriScheme.useSSH(uri);
            final String sshHost = VncUriScheme.getSshHost(uri);
            final int sshPort = VncUriScheme.getSshPort(uri);
            final String sshUser = VncUriScheme.getSshUsername(uri);
            final String sshPassword = VncUriScheme.getSshPassword(uri);
            VncUriScheme.getIdHashAlgorithm(uri);
            final String idHash = VncUriScheme.getIdHash(uri);
            final ImageQuality imageQuality = VncUriScheme.getImageQuality(uri);
            VncUriScheme.isViewOnly(uri);
            final boolean isSaveConnection = VncUriScheme.isSaveConnection(uri);
            VncUriScheme.getLaunchKey(uri);

            // The connection is saved now even when it should not be kept; shouldDeleteConnection
            // lets onResume delete it after the desktop has been shown.
            DataDelegate.shouldDeleteConnection = !isSaveConnection;
            DataDelegate.desktopIsShown = false;

            // URI connections always start in BASIC_MODE.
            ConnectionItemSettings newConnection = new ConnectionItemSettings(
                    host, port, imageQuality, ViewerMode.BASIC_MODE, name, password,
                    sshUser, sshHost, sshPort, sshPassword,
                    idHash, sshEnabled
            );
            ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
            dbAdapter.open();
            // saveConnection returns the new row's ID, which becomes the current connection.
            DataDelegate.currentConnectionID = dbAdapter.saveConnection(newConnection);
            dbAdapter.close();
            DataDelegate.name = newConnection.getName();
            DataDelegate.host = newConnection.getHost();
            DataDelegate.port = newConnection.getPort();
            DataDelegate.password = newConnection.getPassword();
            DataDelegate.mode = newConnection.getMode();
            // Connects at once, so a URI launch goes to the desktop without the list.
            connect();
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Replaces the up arrow with a menu icon, making the home button the drawer's
            // hamburger.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupDrawer(DrawerLayout drawer) {
        drawerLayout = drawer;
        drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark);
        final NavigationView navigationView = drawerLayout.findViewById(R.id.navigation_view);
        // Every item closes the drawer after its action and reports the selection as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.about_button:
                        new AboutDialog().show(getSupportFragmentManager(), "About dialog");
                        break;
                    case R.id.send_feedback_button:
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("message/rfc822");
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"\"Example Support\" <" + "support@feedback.example" + ">"});
                        email.putExtra(Intent.EXTRA_SUBJECT, "Remote Ripple Feedback");

                        try {
                            startActivity(Intent.createChooser(email, getResources().getString(R.string.send_feedback_chooser_title)));
                        } catch (ActivityNotFoundException e) {
                            Snackbar.make(navigationView, R.string.no_email_clients, Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.rate_app_button:
                        // Opens the app's store page through a market: URI; if no app can handle
                        // it, a Snackbar says so.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Snackbar.make(navigationView, "Couldn't launch the market", Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.show_help_button:
                        showHelpActivity();
                        break;
                    case  R.id.import_all:
                        requestFile();
                        break;
                    case R.id.export_all:
                        try {
                            // Zips the connections as last loaded by createConnectionsList and
                            // shares the archive.
                            File savedZip = vncFilesSharer.zipConnections(getFilesDir(), connections);
                            shareFile(savedZip);
                        } catch (IOException e) {
                            Log.e("Remote Ripple", "Could not save a file during Export all connections");
                        }
                        break;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    @Override
    public void onRetry() {
        connect();
    }

    @Override
    public void onRemoveItem(String connectionId) {
        ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(this);
        dbAdapter.open();
        dbAdapter.removeConnection(connectionId);
        dbAdapter.close();
        onResume();
    }

    private void shareFile(File file) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // in a path that provider exposes, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(
                this,
                "com.ralrolor.rrviewer.fileprovider",
                file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The MIME type is taken from the content URI, and the grant flags let the receiving app
        // open it.
        intent.setType(getContentResolver().getType(contentUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(intent);
    }

    private void requestFile() {
        // The chosen file comes back to onActivityResult under IMPORT_FILE_REQUEST_CODE.
        startActivityForResult(requestFileIntent, IMPORT_FILE_REQUEST_CODE);
    }
}
