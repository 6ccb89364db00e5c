/*
 * Builds an SSH tunnel with the trilead library and exposes the remote host and port through a
 * local port forward; the chosen local port is published in DataDelegate.sshPort. onStartCommand
 * reads the intent extras into ConnectionItemSettings and runs isOnline and connect on a worker
 * thread. connect opens the session with this service as host key verifier and connection monitor,
 * runs authenticate, sends a local "ssh-is-connected" broadcast and calls enablePortForward. When
 * the host key needs confirming or the password is missing, the worker thread posts to
 * hostKeyHandler, which opens a dialog activity and registers hostKeyReceiver, and then waits on
 * passwordLock until the receiver gets the dialog's answer and notifies the lock. onDestroy closes
 * the forwarder and then the session on a separate thread.
 */
package com.ralrolor.common.backend.ssh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrolor.common.LoginActivity;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.ui.dialogs.FingerPrintDialog;
import com.ralrolor.common.ui.dialogs.SSHPasswordDialog;
import com.ralrolor.common.utils.DataDelegate;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.channel.LocalAcceptThread;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import static com.ralrolor.common.backend.connection.Connection.DEFAULT_PORT_NUMBER;
import static com.ralrolor.common.backend.connection.Connection.DEFAULT_SSH_PORT;

/**
 * Service that is responsible for establishing and maintaining an SSH
 * tunnel through the local port forward
 * <p/>
 * Parameters from startService intent extras:<p/>
 * host - raw TCP/IP host<p/>
 * port - raw TCP/IP port<p/>
 * ssh_host - SSH host<p/>
 * ssh_port - SSH port<p/>
 * ssh_username - SSH username<p/>
 * ssh_password - SSH password<p/>
 * ssh_fingerprint - SSH fingerprint for saved connections<p/>
 */
public class SSHTunnelService extends Service implements ServerHostKeyVerifier, InteractiveCallback, ConnectionMonitor {
    public static final String MESSAGE_TYPE = "message-type";
    public static final String FINGER_PRINT = "finger-print";
    public static final String FINGER_PRINT_ACTION = "finger-print-action";
    public static final String FINGER_PRINT_ACTION_ACCEPT = "finger-print-action-accept";
    /**
     * Value of MESSAGE_TYPE for host-key messages. hostKeyHandler only compares MESSAGE_TYPE with
     * REQUEST_PASSWORD, so any other value opens the fingerprint dialog.
     */
    public static final int ACCEPT_FINGERPRINT = 1987;
    public static final int REQUEST_PASSWORD = 1988;
    public static final String FINGERPRINT_STATE = "finger-print-state";
    /**
     * Sent under FINGERPRINT_STATE so the dialog can tell a host with no stored fingerprint from
     * one whose fingerprint differs from the stored one.
     */
    public static final int FINGER_PRINT_NEW = 121;
    public static final int FINGER_PRINT_CHANGED = 12;
    public static final String REQUEST_PASSWORD_ACTION = "request-password-action";
    public static final String CANCEL_PASSWORD_EXTRA = "cancel-password-extra";
    public static final String RECEIVED_PASSWORD_EXTRA = "received-password-extra";
    private static final String TAG = "Remote Ripple. SSH";
    private static final String AUTH_PUBLICKEY = "publickey";
    private static final String AUTH_PASSWORD = "password";
    private static final String AUTH_KEYBOARD_INTERACTIVE = "keyboard-interactive";

    /**
     * Static so other classes can check whether a connect attempt or a shutdown is still running
     * on its worker thread.
     */
    public static volatile boolean isConnecting = false;
    public static volatile boolean isStopping = false;

    private ConnectionItemSettings connectionSettings;
    /**
     * Written by verifyServerHostKey and by hostKeyReceiver, and read by the worker thread after
     * it wakes from passwordLock.
     */
    private boolean fingerPrintIsAccepted = false;

    private volatile boolean connected = false;

    private Connection connection;
    private LocalPortForwarder portForwarder;

    /**
     * Delivers a dialog's answer back to the worker thread blocked on passwordLock. It unregisters
     * itself after each broadcast, because hostKeyHandler registers it again for each dialog it
     * opens.
     */
    final BroadcastReceiver hostKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FINGER_PRINT_ACTION)) {
                if (intent.getBooleanExtra(FINGER_PRINT_ACTION_ACCEPT, false)) {
                    fingerPrintIsAccepted = true;
                    //continue SSH connection
                    synchronized (passwordLock) {
                        passwordLock.notifyAll();
                    }
                } else {
                    fingerPrintIsAccepted = false;
                    //interrupt SSH connection
                    synchronized (passwordLock) {
                        passwordLock.notifyAll();
                    }
                }
            } else if (intent.getAction().equals(REQUEST_PASSWORD_ACTION)) {
                // A missing cancel extra counts as a cancel. The waiting thread is woken and the
                // whole service is stopped.
                boolean isPasswordCanceled = intent.getBooleanExtra(CANCEL_PASSWORD_EXTRA, true);
                if (isPasswordCanceled) {
                    synchronized (passwordLock) {
                        passwordLock.notifyAll();
                    }
                    stopSelf();
                } else {
                    String sshPassword = intent.getStringExtra(RECEIVED_PASSWORD_EXTRA);
                    // The entered password is stored before the notify, so authenticate reads it
                    // once it wakes.
                    connectionSettings.setSshPassword(sshPassword);
                    synchronized (passwordLock) {
                        passwordLock.notifyAll();
                    }
                }
            }
            unregisterReceiver(hostKeyReceiver);
        }
    };
    /**
     * Shared by the host-key and password waits. Each wait is woken by notifyAll in
     * hostKeyReceiver.
     */
    private static final Object passwordLock = new Object();

    /**
     * Created when the service is created, so dialogs are started from the main thread even though
     * the requests come from the connecting worker thread.
     */
    final Handler hostKeyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Intent showDialogsIntent;
            IntentFilter showDialogsIntentFilter;
            // Host-key messages do not set MESSAGE_TYPE, so getInt returns 0 for them, which does
            // not match REQUEST_PASSWORD and selects the fingerprint dialog.
            int messageType = data.getInt(MESSAGE_TYPE);
            if (messageType != REQUEST_PASSWORD) {
                showDialogsIntent = new Intent(SSHTunnelService.this, FingerPrintDialog.class);
                showDialogsIntentFilter = new IntentFilter(FINGER_PRINT_ACTION);
            } else {
                showDialogsIntent = new Intent(SSHTunnelService.this, SSHPasswordDialog.class);
                showDialogsIntentFilter = new IntentFilter(REQUEST_PASSWORD_ACTION);
            }
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            showDialogsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showDialogsIntent.putExtras(data);
            SSHTunnelService.this.startActivity(showDialogsIntent);
            // From Android 13 (Tiramisu), registering a runtime receiver takes an export flag;
            // RECEIVER_NOT_EXPORTED limits the broadcasts to ones sent from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(hostKeyReceiver, showDialogsIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(hostKeyReceiver, showDialogsIntentFilter);
            }
        }
    };

    private void authenticate() {
        try {
            connection.getRemainingAuthMethods(connectionSettings.getSshUserName());
            // Tries "none" first. If it succeeds no credentials are needed, and an exception here
            // only means the server refuses that method.
            if (connection.authenticateWithNone(connectionSettings.getSshUserName())) {
                Log.d(TAG, "Authenticate with none");
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, "Host does not support 'none' authentication.");
        }
        try {
            if (connection.isAuthMethodAvailable(connectionSettings.getSshUserName(), AUTH_PASSWORD)) {

                // With no stored password, the worker thread asks for one through the dialog and
                // blocks until hostKeyReceiver notifies the lock.
                if (connectionSettings.getSshPassword() == null || connectionSettings.getSshPassword().equals("")) {
                    Bundle data = new Bundle();
                    data.putInt(MESSAGE_TYPE, REQUEST_PASSWORD);
                    Message msg = new Message();
                    msg.setData(data);
                    hostKeyHandler.sendMessage(msg);
                    synchronized (passwordLock) {
                        passwordLock.wait();
                    }
                }
                if (connection.authenticateWithPassword(connectionSettings.getSshUserName(), connectionSettings.getSshPassword())) {
                    Log.d(TAG, "Authenticate with password");
                    return;
                }
                // A rejected password leaves this error message in place and falls through to
                // keyboard-interactive.
                LoginActivity.message = "SSH authentication error!";
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Connection went away while we were trying to authenticate", e);
            LoginActivity.message = "SSH authentication error: " +  e.getLocalizedMessage();
        } catch (Exception e) {
            Log.e(TAG, "Problem during handleAuthentication()", e);
            LoginActivity.message ="SSH authentication error: " +  e.getLocalizedMessage();
        }
        try {
            if (connection.isAuthMethodAvailable(connectionSettings.getSshUserName(), AUTH_KEYBOARD_INTERACTIVE)) {
                // Its boolean result is not checked here; connect decides success with
                // isAuthenticationComplete.
                connection.authenticateWithKeyboardInteractive(connectionSettings.getSshUserName(), this);
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, "Host does not support 'Keyboard-Interactive' authentication.");
            LoginActivity.message = e.getLocalizedMessage();
        }
    }

    /**
     * Connect and do tasks
     */
    public boolean connect() {
        try {
            connection = new Connection(connectionSettings.getSshHostName(), connectionSettings.getSshPortNumber());
            connection.addConnectionMonitor(this);
            // This service checks the host key. In trilead's connect, 10000 is the TCP connect
            // timeout and 20000 the key-exchange timeout, both in milliseconds.
            connection.connect(this, 10000, 20000);
            connected = true;
            // Clears the error text left by any earlier failed attempt.
            LoginActivity.message = "";
        } catch (Exception e) {
            Log.e(TAG, "Problem in SSH connection thread during connecting", e);
            LoginActivity.message ="SSH Error: " +  e.getLocalizedMessage();
            return false;
        }

        // now authenticate
        try {
            if (connected) {
                if (!connection.isAuthenticationComplete()) {
                    authenticate();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem in SSH connection thread during authentication", e);
            LoginActivity.message ="SSH Error: " +  e.getLocalizedMessage();
            return false;
        }

        // now enable the local port forward
        try {

            // A session whose authentication methods all failed returns false here, and
            // onStartCommand's thread then stops the service.
            if (connection.isAuthenticationComplete()) {
                Intent intent = new Intent("ssh-is-connected");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return enablePortForward();
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem in SSH connection thread during enabling port", e);
            LoginActivity.message ="SSH Error: " +  e.getLocalizedMessage();
            return false;
        }

    }


    @Override
    public void connectionLost(Throwable reason) {
        Log.d(TAG, "Connection Lost");
        // Trilead calls this after the connection is lost. Receivers learn of it through the local
        // broadcast action "ssh-is-lost".
        Intent intent = new Intent("ssh-is-lost");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    public boolean enablePortForward() {
        try {
            // Port 0 lets the system pick a free local port, which the app can only learn from the
            // forwarder's socket through getPortNumber.
            portForwarder = connection.createLocalPortForwarder(0, connectionSettings.getHost(), connectionSettings.getPort() );
            DataDelegate.sshPort = getPortNumber(portForwarder);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not create local port forward", e);
            LoginActivity.message =   "SSH Error: Could not create local port forward: " +  e.getLocalizedMessage();
            return false;
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only checks that an active network exists; whether the SSH host can be reached is left
        // to connect.
        return activeNetwork != null;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // Null settings mean no start command ever ran, so there is nothing to close.
        if (connectionSettings != null) {
            isStopping = true;
            (new Thread() {
                @Override
                public void run() {
                    onDisconnect();
                    isStopping = false;
                }
            }).start();
        }
        super.onDestroy();
    }

    /**
     * Perform disconnect logic
     * <p/>
     * This call will end SSH session and close the local port forward
     */
    private void onDisconnect() {
        // shutdown
        connected = false;

        try {
            // The forwarder is closed before the session it runs over, and both fields are set to
            // null so later calls see them as closed.
            if (portForwarder != null) {
                portForwarder.close();
                portForwarder = null;
            }
        } catch (IOException ignored) {
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String host = intent.getStringExtra("host");
        int port = intent.getIntExtra("port", DEFAULT_PORT_NUMBER);
        String sshHost = intent.getStringExtra("ssh_host");
        int sshPort = intent.getIntExtra("ssh_port", DEFAULT_SSH_PORT);
        String sshUsername = intent.getStringExtra("ssh_username");
        String sshPassword = intent.getStringExtra("ssh_password");
        intent.getStringExtra("ssh_fingerprint");
        connectionSettings = new ConnectionItemSettings(host, port, null, 0, null, sshUsername, sshHost, sshPort, null, true);
        connectionSettings.setSshPassword(sshPassword);
        new Thread(new Runnable() {
            @Override
            public void run() {
                isConnecting = true;
                // isOnline is checked first, so without a network connect is never tried. Either
                // failure stops the service, and onDestroy then closes anything partly opened.
                if (!isOnline() || !connect()) {
                    connected = false;
                    stopSelf();
                }
                isConnecting = false;
            }
        }).start();
        // The tunnel serves only the session that started it, so it is not restarted (with a
        // null intent) after its process is killed.
        return START_NOT_STICKY;
    }

        @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public String[] replyToChallenge(String name, String instruction, int numPrompts,
                                     String[] prompt, boolean[] echo) throws Exception {
        String[] responses = new String[numPrompts];
        for (int i = 0; i < numPrompts; i++) {
            // Every prompt containing "password", in any letter case, gets the stored password;
            // other prompts are answered with null.
            if (prompt[i].toLowerCase().contains("password")) {
                responses[i] = connectionSettings.getSshPassword();
            }
        }
        return responses;
    }


    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
                                       byte[] serverHostKey) throws Exception {
        // The hex fingerprint of the offered key is compared with the one saved for
        // DataDelegate.currentConnectionID.
        String sshFingerPrint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
        ConnectionsDBAdapter db = new ConnectionsDBAdapter(this);
        db.open();
        String fingerprint = db.getFingerprint(DataDelegate.currentConnectionID);
        db.close();
        fingerPrintIsAccepted = sshFingerPrint.equals(fingerprint);
        // A match returns true without any dialog. With no saved value the user is asked to accept
        // a new key, and with a different value the user is asked to accept a changed key.
        if (fingerprint == null) {
            Bundle bundle = new Bundle();
            bundle.putString(FINGER_PRINT, sshFingerPrint);
            bundle.putInt(FINGERPRINT_STATE, FINGER_PRINT_NEW);
            Message msg = new Message();
            msg.setData(bundle);
            hostKeyHandler.sendMessage(msg);
            synchronized (passwordLock) {
                passwordLock.wait();
            }
        } else if (!fingerPrintIsAccepted) {
            Bundle bundle = new Bundle();
            bundle.putString(FINGER_PRINT, sshFingerPrint);
            bundle.putInt(FINGERPRINT_STATE, FINGER_PRINT_CHANGED);
            Message msg = new Message();
            msg.setData(bundle);
            hostKeyHandler.sendMessage(msg);
            synchronized (passwordLock) {
                passwordLock.wait();
            }
        }
        // After a dialog wait this is the user's answer from hostKeyReceiver; returning false
        // makes trilead abort the connection.
        return fingerPrintIsAccepted;
    }

    /**
     * Reads the bound local port by reflection through the forwarder's accept thread and its
     * server socket, using the private fields "lat" and "ss". Missing or inaccessible fields are
     * rethrown as IOException, which enablePortForward turns into a failed forward.
     */
    private int getPortNumber(LocalPortForwarder forwarder) throws IOException {
        try {
            Field acceptThreadField = forwarder.getClass()
                    .getDeclaredField("lat");
            acceptThreadField.setAccessible(true);
            LocalAcceptThread localAcceptThread = (LocalAcceptThread) acceptThreadField.get(forwarder);
            Field serverSocketField = localAcceptThread.getClass()
                    .getDeclaredField("ss");
            serverSocketField.setAccessible(true);
            ServerSocket serverSocket = (ServerSocket) serverSocketField.get(localAcceptThread);
            return serverSocket.getLocalPort();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IOException(e.getMessage());
        }
    }
}
