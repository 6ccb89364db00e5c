/*
 * Lets the user create or edit a saved connection (host, port, image quality, view-only mode and
 * optional SSH settings), then stores it through ConnectionsDBAdapter and closes. onCreate reads
 * whether the item is new and wires listeners on the form. For an existing item it then fills the
 * form from the row whose id is DataDelegate.currentConnectionID. Both floating buttons set a
 * result code and validate the form; if validation passes, the row is written and its name, host,
 * port and password are copied into the static DataDelegate fields. DataDelegate is shared state:
 * the view-only switch writes its mode, save reads it, and save replaces currentConnectionID with
 * the row id the adapter returns.
 */
package com.ralrolor.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralrolor.common.analytics.UniversalTracker;
import com.ralrolor.common.backend.ViewerMode;
import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.ui.spinners.CustomSpinner;
import com.ralrolor.common.ui.spinners.QualityListener;
import com.ralrolor.common.ui.spinners.SpinnerAdapter;
import com.ralrolor.common.ui.spinners.SpinnerItem;
import com.ralrolor.common.utils.DataDelegate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Create new connection settings activity. Containing new connection preparation and storing UI.
 */

public class NewConnectionActivity extends AppCompatActivity {

    /**
     * Intent extra key. When the extra is missing the item counts as new, so a caller that wants
     * to edit an item must pass false.
     */
    public static final String NEW_EXTRA = "NEW_EXTRA";
    public static final int CREATE_CONNECTION_REQUEST = 80;
    /**
     * Result codes returned to the caller. Each button sets its code before validating, so the
     * code delivered is the one from the last press.
     */
    public static final int CONNECTED_RESPONSE = 2;
    public static final int SAVED_RESPONSE = 3;
    private boolean isNewConnection;
    private CustomSpinner qualitySpinner;
    private QualityListener qualityListener;
    /**
     * Copy of DataDelegate.port. The host watcher falls back to it when the host text has no
     * colon.
     */
    private int savedPort;
    private EditText hostEditText;


    public NewConnectionActivity() {
        isNewConnection = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_dialog);

        // Read before setupToolbar, because setupToolbar picks the title from this flag.
        isNewConnection = getIntent().getBooleanExtra(NEW_EXTRA, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        EditText connectionName = findViewById(R.id.name_edit_text);
        hostEditText = findViewById(R.id.host_edit_text);
        EditText portEditText = findViewById(R.id.port_edit_text);
        Switch viewOnlySwitch = findViewById(R.id.start_in_view_only);

        RadioButton plainConnectionRadio = findViewById(R.id.plain_connection_radio);
        RadioButton sshConnectionRadio = findViewById(R.id.ssh_connection_radio);
        EditText sshHostEditText = findViewById(R.id.ssh_host);
        View sshOptions = findViewById(R.id.ssh_options);

        FloatingActionButton connectButton = findViewById(R.id.connect_button);
        FloatingActionButton saveButton = findViewById(R.id.save_connection);

        setupRadioButtons(plainConnectionRadio, sshConnectionRadio, sshHostEditText, sshOptions);
        setupViewOnlySwitch(viewOnlySwitch);
        setupQualitySpinner();
        // Attached before the form is filled below, so putting the stored host into the field runs
        // this watcher and enables the buttons.
        setupHostAutocomplete(hostEditText, portEditText, connectButton, saveButton);
        setupFloatingButtons(connectButton, saveButton);


        if (!isNewConnection) {
            ConnectionsDBAdapter connectionsDBAdapter = new ConnectionsDBAdapter(this);
            connectionsDBAdapter.open();

            // Looks the row up by the shared id. A null result leaves the form empty, as for a new
            // item.
            ConnectionItemSettings connectionItem =
                    connectionsDBAdapter.getConnectionItemSettings(DataDelegate.currentConnectionID);

            connectionsDBAdapter.close();

            // Host is set before port on purpose. Setting the host text fires the watcher, which
            // rewrites the port field, so the stored port has to be written afterwards.
            if (connectionItem != null) {
                ((EditText) findViewById(R.id.name_edit_text)).
                        setText(connectionItem.getName());
                ((EditText) findViewById(R.id.host_edit_text)).
                        setText(connectionItem.getHost());
                ((EditText) findViewById(R.id.port_edit_text)).
                        setText(String.format("%d", connectionItem.getPort()));

                ((RadioButton) findViewById(R.id.ssh_connection_radio)).setChecked(connectionItem.isUseSsh());
                ((RadioButton) findViewById(R.id.plain_connection_radio)).setChecked(!connectionItem.isUseSsh());
                // Visibility is set here directly because the radio listeners fire only when a
                // button's checked state actually changes.
                findViewById(R.id.ssh_options).setVisibility(
                        connectionItem.isUseSsh() ? View.VISIBLE : View.GONE);

                if (connectionItem.getSshHostName() != null)
                    ((EditText) findViewById(R.id.ssh_host)).setText(connectionItem.getSshHostName());
                // Zero means no SSH port is stored, so the layout's default text stays in place.
                if (connectionItem.getSshPortNumber() != 0)
                    ((EditText) findViewById(R.id.ssh_port)).setText("" + connectionItem.getSshPortNumber());
                if (connectionItem.getSshUserName() != null)
                    ((EditText) findViewById(R.id.ssh_username)).setText(connectionItem.getSshUserName());
                if (connectionItem.getSshPassword() != null)
                    ((EditText) findViewById(R.id.ssh_password)).setText(connectionItem.getSshPassword());

                // The stored quality is copied to DataDelegate so the switch below can map it to a
                // spinner position.
                DataDelegate.currentImageQuality = connectionItem.getImageQuality();
                // The stored mode too, since the switch below writes it only when its state changes.
                DataDelegate.mode = connectionItem.getMode();

                // Only the view-only mode turns the switch on; any other stored mode leaves it off.
                viewOnlySwitch.setChecked(connectionItem.getMode() == ViewerMode.VIEW_ONLY_MODE);
                qualityListener.setQuality(connectionItem.getImageQuality());

                // Spinner positions follow the list from SpinnerItem.populatePictureQualityList: 0
                // is auto, and 1 to 4 are low, medium, high and ultra; any other value selects 0.
                // Each branch also logs which quality came into use.
                switch (DataDelegate.currentImageQuality) {
                    case LOW_QUALITY:
                        qualitySpinner.setSelection(1);
                        UniversalTracker.logEvent("Settings", "Start To Use", "Low Quality");
                        break;
                    case MEDIUM_QUALITY:
                        qualitySpinner.setSelection(2);
                        UniversalTracker.logEvent("Settings", "Start To Use", "Medium Quality");
                        break;
                    case HIGH_QUALITY:
                        qualitySpinner.setSelection(3);
                        UniversalTracker.logEvent("Settings", "Start To Use", "High Quality");
                        break;
                    case ULTRA_QUALITY:
                        qualitySpinner.setSelection(4);
                        UniversalTracker.logEvent("Settings", "Start To Use", "Ultra Quality");
                        break;
                    default:
                        qualitySpinner.setSelection(0);
                        UniversalTracker.logEvent("Settings", "Start To Use", "Auto Quality");
                        break;
                }

            }
        }

        // Captured only after the form is filled; until then savedPort holds its default 0.
        savedPort = DataDelegate.port;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up works like back: the activity closes without saving, and no result code is set unless
        // a button set one earlier.
        onBackPressed();
        return true;
    }

    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            setTitle(isNewConnection ? R.string.new_connection_title : R.string.edit_connection_title);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupViewOnlySwitch(Switch viewOnlySwitch) {
        // Writes the shared mode on every toggle. fillConnectionSettings later reads
        // DataDelegate.mode, not the switch itself.
        viewOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DataDelegate.mode = ViewerMode.VIEW_ONLY_MODE;
                } else {
                    DataDelegate.mode = ViewerMode.BASIC_MODE;
                }
            }
        });
    }

    private void setupQualitySpinner() {
        qualitySpinner = findViewById(R.id.bit_per_pixel_spinner);

        final SpinnerAdapter adapter = new SpinnerAdapter(this,
                android.R.layout.simple_spinner_item,
                SpinnerItem.populatePictureQualityList(getResources()));
        qualitySpinner.setAdapter(adapter);
        qualityListener = new QualityListener();
        // QualityListener keeps the selected quality, which fillConnectionSettings reads on save.
        qualitySpinner.setOnItemSelectedListener(qualityListener);
    }

    private void setupRadioButtons(final RadioButton plainConnectionRadio, final RadioButton sshConnectionRadio,
                                   final View sshHostEditText, final View sshOptions) {
        // Each radio listener runs on both check and uncheck, and each handler sets the other
        // button to the opposite state. setChecked notifies only on a real change, so the pair
        // settles after one round. For example, tapping SSH makes turnOnSSH uncheck plain. Plain's
        // listener then calls turnOnPlain, which sets SSH to checked again (no change, so no
        // event) and does nothing more, since plain is unchecked.
        plainConnectionRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                turnOnPlain(plainConnectionRadio, sshConnectionRadio, sshOptions);
            }
        });
        sshConnectionRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                turnOnSSH(plainConnectionRadio, sshConnectionRadio, sshHostEditText, sshOptions);
            }
        });
    }

    private void setupHostAutocomplete(final EditText hostEditText,
                                       final EditText portEditText,
                                       final FloatingActionButton connectButton,
                                       final FloatingActionButton saveButton) {
        hostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both buttons stay disabled while the host text is empty.
                connectButton.setEnabled(!"".equals(s.toString()));
                saveButton.setEnabled(!"".equals(s.toString()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Derives the port from a suffix of the host text on every edit, overwriting
                // whatever the port field held.
                String host = hostEditText.getText().toString();
                // A double colon takes everything after its last occurrence, e.g. "fe80::1::5901"
                // gives "5901".
                if (host.contains("::")) {
                    // port after ipv6 form
                    String portText = host.substring(host.lastIndexOf("::") + 2);
                    portEditText.setText(portText);
                } else if (host.contains(":")) {
                    // With a single colon, "pc:1" gives "1", padded to "5901", and "pc:12" gives
                    // "5912". Three or more digits, e.g. "pc:5905", are used as they are, and
                    // "pc:" yields an empty port.
                    String portText = host.substring(host.lastIndexOf(":") + 1);
                    // a short value is a display number
                    if (portText.length() == 1)
                        portText = "590" + portText;
                    else if (portText.length() == 2)
                        portText = "59" + portText;
                    portEditText.setText(portText);
                } else {
                    // No colon: falls back to the port captured at the end of onCreate.
                    portEditText.setText("" + savedPort);
                }
            }
        });
    }

    private void setupFloatingButtons(final FloatingActionButton connectButton,
                                      final FloatingActionButton saveButton) {
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalTracker.logEvent("UX", "Open/Tap", "Edit Connection: Connect Button");

                LoginActivity.message = "";
                // setResult only stores the code; if validation fails, the activity stays open.
                setResult(CONNECTED_RESPONSE);
                validateAndSaveConnectionItem();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalTracker.logEvent("UX", "Open/Tap", "Edit Connection: Save Button");

                setResult(SAVED_RESPONSE);
                validateAndSaveConnectionItem();
            }
        });
    }

    /**
     * Checks host, then port, then SSH port, and stops at the first failure. It resets that one
     * field, shows a toast and does not save. A port passes if it is one to five digits and at most
     * 65535, so "0" passes while "", "59a0" and "05900000" fail. The SSH port is checked even when plain is chosen,
     * because fillConnectionSettings parses it either way.
     */
    private void validateAndSaveConnectionItem() {
        EditText hostInput = findViewById(R.id.host_edit_text);
        EditText portInput = findViewById(R.id.port_edit_text);
        EditText sshPortInput = findViewById(R.id.ssh_port);

        String hostValue = hostInput.getText().toString();
        String portValue = portInput.getText().toString();
        String sshPortValue = sshPortInput.getText().toString();

        // A single quote anywhere in the host clears the whole host field.
        if (hostValue.contains("'")) {
            hostInput.setText("");
            Toast.makeText(this, R.string.host_value_error, Toast.LENGTH_SHORT).show();
        } else if (!portValue.matches("^\\d+$") ||
                (portValue.matches("^\\d+$") && (portValue.length() > 5 || Integer.parseInt(portValue) > 65535))) {
            portInput.setText("5900");
            Toast.makeText(this, R.string.port_value_error, Toast.LENGTH_SHORT).show();
        } else if (!sshPortValue.matches("^\\d+$") ||
                (sshPortValue.matches("^\\d+$") && (sshPortValue.length() > 5 || Integer.parseInt(sshPortValue) > 65535))) {
            sshPortInput.setText("5900");
            Toast.makeText(this, R.string.port_value_error, Toast.LENGTH_SHORT).show();
        } else
            saveConnectionItem();
    }

    private void saveConnectionItem() {
        ConnectionItemSettings connectionItem;
        String rowID;
        String currentConnectionID = DataDelegate.currentConnectionID;

        ConnectionsDBAdapter connectionsDBAdapter = new ConnectionsDBAdapter(this);
        // New item: inserts it and takes the returned row id as the current connection.
        if (isNewConnection) {
            // add new item to the database
            connectionsDBAdapter.open();

            connectionItem = fillConnectionSettings(
                    new ConnectionItemSettings());

            rowID = connectionsDBAdapter.saveConnection(connectionItem);

            DataDelegate.currentConnectionID = rowID;
            connectionsDBAdapter.close();

            // finish only schedules the close, so the DataDelegate assignments below still run.
            finish();
        } else {
            // update old one
            connectionsDBAdapter.open();

            // Existing item: reloads the stored row so fields the form does not set keep their
            // stored values, then overwrites the form's fields and updates the row by id.
            connectionItem = connectionsDBAdapter.getConnectionItemSettings(currentConnectionID);
            // A missing row is filled in from a new item, which updateConnection then inserts.
            connectionItem = fillConnectionSettings(connectionItem != null ? connectionItem : new ConnectionItemSettings());
            rowID = connectionsDBAdapter.updateConnection(currentConnectionID, connectionItem);

            DataDelegate.currentConnectionID = rowID;
            connectionsDBAdapter.close();

            finish();
        }
        // put for connectionItem in data delegate
        DataDelegate.name = connectionItem.getName();
        // Copies the saved values into the shared DataDelegate fields, including the password,
        // which the form never sets.
        DataDelegate.host = connectionItem.getHost();
        DataDelegate.port = connectionItem.getPort();
        DataDelegate.password = connectionItem.getPassword();
    }

    /**
     * Copies every form value into the given item and returns the same object. It relies on
     * validateAndSaveConnectionItem having checked both ports, since Integer.parseInt throws on
     * non-digit text. Mode comes from DataDelegate.mode, not from the switch.
     */
    private ConnectionItemSettings fillConnectionSettings(ConnectionItemSettings connectionItem) {
        String hostName = ((EditText) findViewById(R.id.host_edit_text)).getText().toString();
        int port = Integer.parseInt(((EditText) findViewById(R.id.port_edit_text)).getText().toString());
        ImageQuality quality = qualityListener.getImageQuality();
        int mode = DataDelegate.mode;
        String connName = ((EditText) findViewById(R.id.name_edit_text)).getText().toString();

        boolean useSsh = ((RadioButton) findViewById(R.id.ssh_connection_radio)).isChecked();
        String sshUsername = ((EditText)findViewById(R.id.ssh_username)).getText().toString();
        String sshHost = ((EditText)findViewById(R.id.ssh_host)).getText().toString();
        int sshPort = Integer.parseInt(((EditText)findViewById(R.id.ssh_port)).getText().toString());
        String sshPassword = ((EditText)findViewById(R.id.ssh_password)).getText().toString();

        connectionItem.setHost(hostName);
        connectionItem.setPort(port);
        connectionItem.setImageQuality(quality);
        connectionItem.setMode(mode);
        connectionItem.setName(connName);
        connectionItem.setSshUserName(sshUsername);
        connectionItem.setSshHostName(sshHost);
        connectionItem.setSshPortNumber(sshPort);
        connectionItem.setSshPassword(sshPassword);
        connectionItem.setUseSsh(useSsh);

        return connectionItem;
    }

    private void turnOnPlain(final RadioButton plain,
                             final RadioButton ssh,
                             final View sshOptions) {
        // Puts the opposite state on the SSH button; setupRadioButtons explains how the two
        // handlers settle.
        ssh.setChecked(!plain.isChecked());
        if (plain.isChecked()) {
            sshOptions.setVisibility(View.GONE);

            // Clears a host of exactly "localhost", undoing the value turnOnSSH puts into an empty
            // host.
            if ("localhost".equals(hostEditText.getText().toString()))
                hostEditText.setText("");
            if (getCurrentFocus() != null)
                getCurrentFocus().clearFocus();
            hostEditText.focusSearch(View.FOCUS_UP);
        }
    }

    private void turnOnSSH(final RadioButton plain, final RadioButton ssh,
                           final View sshHostEditText, final View sshOptions) {
        plain.setChecked(!ssh.isChecked());
        if (ssh.isChecked()) {
            sshOptions.setVisibility(View.VISIBLE);

            // An empty host becomes "localhost" when SSH is chosen. Through the watcher, this also
            // enables the buttons and, since there is no colon, sets the port to savedPort.
            if ("".equals(hostEditText.getText().toString()))
                hostEditText.setText("localhost");
            if (getCurrentFocus() != null)
                getCurrentFocus().clearFocus();
            sshHostEditText.focusSearch(View.FOCUS_UP);
        }
    }
}
