/*
 * Holds one saved remote-desktop connection's settings: target host and port, encoding and image
 * options, viewer mode, credentials, saved cursor state, pin and mouse flags, SSH tunnel details
 * and a thumbnail. ConnectionsDBAdapter turns these objects into table rows and builds them back
 * from rows through the nineteen-argument constructor, which is the only constructor that fills
 * id, description, cursor state and the pinned and mouse-hidden flags. Besides plain accessors,
 * getVncFileName and getVncFileContent render the settings as a .vnc file name and an INI-style
 * text body.
 */
package com.ralrolor.common.backend.storage;

import android.graphics.Bitmap;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.rfb.encoding.EncodingType;

public class ConnectionItemSettings {
    /**
     * Row id as text; it stays null until the object is built from a database row, and string
     * concatenation in getVncFileName renders a null id as the text null.
     */
    private String id;
    private String host;
    private int port;
    /**
     * Encoder id from EncodingType; the no-argument and deprecated constructors set the TIGHT id,
     * while the ten-argument constructor leaves it at 0.
     */
    private int encoder;
    private boolean copyRect;
    private ImageQuality imageQuality;
    private String description;
    /**
     * Viewer mode as an int; the adapter compares it with ViewerMode.BASIC_MODE when it builds the
     * description.
     */
    private int mode;
    private String name;
    private String password;
    private CursorPosition cursorPosition;
    private boolean isPinned;
    private boolean isMouseHidden;
    private boolean useSsh;
    private String sshUserName;
    private String sshHostName;
    private int sshPortNumber;
    private String sshPassword;
    private String fingerPrint;
    /**
     * Kept in memory only; the adapter neither writes nor reads it.
     */
    private Bitmap thumbnail;

    /**
     * Starts with an empty name and password and the TIGHT encoder; every other object field,
     * imageQuality included, stays null.
     */
    public ConnectionItemSettings() {
        thumbnail = null;
        name = "";
        password = "";
        encoder = EncodingType.TIGHT.getId();
    }

    /**
     * Leaves id, password, fingerprint and description null, encoder at 0 and copyRect false;
     * passing such an object to saveConnection inserts a new row because its id is null.
     */
    public ConnectionItemSettings(
            String host,
            int port,
            ImageQuality imageQuality,
            int mode,
            String name,
            String sshUserName,
            String sshHostName,
            int sshPortNumber,
            String sshPassword,
            boolean useSsh)
    {
        this.thumbnail = null;
        this.host = host;
        this.port = port;
        this.imageQuality = imageQuality;
        this.mode = mode;
        this.name = name;
        this.sshUserName = sshUserName;
        this.sshHostName = sshHostName;
        this.sshPortNumber = sshPortNumber;
        this.sshPassword = sshPassword;
        this.useSsh = useSsh;
    }

    /**
     * Unlike the ten-argument form, this one also takes a password and fingerprint, and it sets
     * the TIGHT encoder and turns copy-rect on.
     */
    @Deprecated
    public ConnectionItemSettings(
            String host,
            int port,
            ImageQuality imageQuality,
            int mode,
            String name,
            String password,
            String sshUserName,
            String sshHostName,
            int sshPortNumber,
            String sshPassword,
            String fingerPrint,
            boolean useSsh)
    {
        this.thumbnail = null;
        this.host = host;
        this.port = port;
        this.imageQuality = imageQuality;
        this.mode = mode;
        this.name = name;
        this.password = password;
        this.sshUserName = sshUserName;
        this.sshHostName = sshHostName;
        this.sshPortNumber = sshPortNumber;
        this.sshPassword = sshPassword;
        this.fingerPrint = fingerPrint;
        this.useSsh = useSsh;
        encoder = EncodingType.TIGHT.getId();
        copyRect = true;
    }

    /**
     * Sets every field except the thumbnail; the adapter's constructConnectionItemSettings uses it
     * to rebuild a settings object from a row.
     */
    public ConnectionItemSettings(
            String id,
            String host,
            int port,
            int encoder,
            boolean copyRect,
            ImageQuality imageQuality,
            String description,
            int mode,
            String name,
            String password,
            CursorPosition cursorPosition,
            boolean isPinned,
            boolean isMouseHidden,
            boolean useSsh,
            String sshUserName,
            String sshHostName,
            int sshPortNumber,
            String sshPassword,
            String fingerPrint)
    {
        this.id = id;
        this.host = host;
        this.port = port;
        this.encoder = encoder;
        this.copyRect = copyRect;
        this.imageQuality = imageQuality;
        this.description = description;
        this.mode = mode;
        this.name = name;
        this.password = password;
        this.cursorPosition = cursorPosition;
        this.isPinned = isPinned;
        this.isMouseHidden = isMouseHidden;
        this.useSsh = useSsh;
        this.sshUserName = sshUserName;
        this.sshHostName = sshHostName;
        this.sshPortNumber = sshPortNumber;
        this.sshPassword = sshPassword;
        this.fingerPrint = fingerPrint;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setImageQuality(ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCopyRect(boolean copyRect) {
        this.copyRect = copyRect;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSshUserName(String sshUserName) {
        this.sshUserName = sshUserName;
    }

    public void setSshHostName(String sshHostName) {
        this.sshHostName = sshHostName;
    }

    public void setSshPortNumber(int sshPortNumber) {
        this.sshPortNumber = sshPortNumber;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return id;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setEncoder(int encoder) {
        this.encoder = encoder;
    }

    public int getEncoder() {
        return encoder;
    }

    public boolean isCopyRect() {
        return copyRect;
    }

    public ImageQuality getImageQuality() {
        return imageQuality;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public String getPassword() {
        return password;
    }

    public CursorPosition getCursorPosition() {
        return cursorPosition;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public boolean isMouseHidden() {
        return isMouseHidden;
    }

    public String getSshUserName() {
        return sshUserName;
    }

    public String getSshHostName() {
        return sshHostName;
    }

    public int getSshPortNumber() {
        return sshPortNumber;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public boolean isUseSsh() {
        return useSsh;
    }

    public void setUseSsh(boolean useSsh) {
        this.useSsh = useSsh;
    }

    /**
     * Joins id, name, host and port with hyphens; for example id "3", name "work", host "pc" and
     * port 5900 give "3-work-pc-5900.vnc".
     */
    public String getVncFileName() {
        return id + "-" + name + "-" + host + "-" + port + ".vnc";
    }

    /**
     * Writes host and port under [connection], then copy-rect as 1 or 0, the encoder id and the
     * image quality id under [options]; neither password is written.
     */
    public String getVncFileContent() {
        String vncFileContent = "[connection]" + "\n" +
                "host=" + nullToEmptyString(host) + "\n" +
                "port=" + port + "\n" +
                "[options]" + "\n" +
                "copyrect=" + (copyRect ? 1 : 0) + "\n" +
                "preferred_encoding=" + encoder + "\n" +
                "quality=" + imageQuality.getId() + "\n";
        // SSH lines are appended only when tunnelling is on, so they land at the end of the
        // [options] section.
        if (useSsh) {
            vncFileContent += "ssh_user_name=" + nullToEmptyString(sshUserName) + "\n";
            vncFileContent += "ssh_host_name=" + nullToEmptyString(sshHostName) + "\n";
            vncFileContent += "ssh_port_number=" + sshPortNumber + "\n";
        }
        return vncFileContent;
    }

    /**
     * Keeps the host and SSH name lines from printing the literal text null.
     */
    private String nullToEmptyString(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }
}
