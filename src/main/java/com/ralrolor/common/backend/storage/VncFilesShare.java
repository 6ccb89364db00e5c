/*
 * Exports connections as .vnc text files packed into one zip, and imports zip archives back into
 * the database. On export, each connection's content is first written to root/export through
 * saveFile, then streamed into a zip in that same folder. On import, each file entry is copied to
 * a temp file, parsed line by line for known key=value fields into a ConnectionItemSettings, and
 * saved through ConnectionsDBAdapter. Directory entries only create folders under
 * filesFolder/import, and only when their canonical path stays inside it.
 */
package com.ralrolor.common.backend.storage;

import android.content.Context;
import android.util.Log;

import com.ralrolor.common.backend.connection.ImageQuality;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * VNC files import/export:
 * save files, zip them for export,
 * extract imported archives and store the parsed connections
 */
public class VncFilesShare {

    /**
     * Matches an optional minus sign, digits, and an optional fractional part. "8080" and "-1.5"
     * match, while "1e3", " 80" and "80." do not.
     */
    private Pattern numberPattern = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final int BUFFER_SIZE = 2048;

    /**
     * Creates folderName and any missing parents under root, and returns the File either way.
     */
    public File createFolder(File root, String folderName) {
        File dir = new File(root, folderName);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public File saveFile(File root, String folderName,
                         String fileName, String fileContent) throws IOException {
        File destFolder = createFolder(root, folderName);
        File file = new File(destFolder.getPath(), fileName);

        // Replaces any existing file of the same name, and writes with the platform default
        // charset.
        FileWriter fileWriter = new FileWriter(file);
        fileWriter.write(fileContent);
        fileWriter.close();
        return file;
    }

    /**
     * The loose .vnc files and the zip share root/export, and each export replaces the previous
     * zip. Entries are named only by file name. If two connections share a vnc file name, the
     * second saveFile overwrites the first file and putNextEntry throws ZipException for the
     * duplicate entry.
     */
    public File zipConnections(File root, List<ConnectionItemSettings> connections) throws IOException {
        File destFolder = createFolder(root, "export");
        File zipFile = new File(destFolder.getPath(), "remote-ripple-connections.zip");

        FileOutputStream destFile = new FileOutputStream(zipFile);
        ZipOutputStream zipOutputStream = new ZipOutputStream(destFile);
        byte[] buffer = new byte[BUFFER_SIZE];

        for (ConnectionItemSettings connection : connections) {
            File file = saveFile(root, "export", connection.getVncFileName(),
                    connection.getVncFileContent());
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zipOutputStream.putNextEntry(zipEntry);

            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream =
                    new BufferedInputStream(fileInputStream, BUFFER_SIZE);
            int count;

            // read returns -1 at end of file, and the single buffer is reused for every
            // connection.
            while ((count = bufferedInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                zipOutputStream.write(buffer, 0, count);
            }
            bufferedInputStream.close();
        }
        // finish writes the zip central directory, and close then closes the underlying
        // FileOutputStream.
        zipOutputStream.finish();
        zipOutputStream.close();
        return zipFile;
    }

    public void importFile(Context context, File filesFolder, InputStream zipFile) throws IOException {
        // Closing this stream at the end also closes the caller's zipFile stream.
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(zipFile));
        File destFolder = createFolder(filesFolder, "import");

        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Entry names such as "../x" that resolve outside the import folder are skipped.
                if (isInsideFolder(destFolder, new File(destFolder, entryName))) {
                    createFolder(destFolder, entryName);
                }
            } else {
                // File entries are not written under destFolder. Each one goes to a temp file in
                // the default temp directory and is deleted after parsing.
                File tempFile = File.createTempFile("connection", "vnc");

                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                byte[] bytes = new byte[BUFFER_SIZE];
                int length;

                // On a ZipInputStream, read stops at the end of the current entry, so only this
                // entry's bytes are copied.
                while ((length = zipInputStream.read(bytes)) > 0) {
                    fileOutputStream.write(bytes, 0, length);
                }
                // FileOutputStream is unbuffered, so the copied bytes are already in the file even
                // though the stream is closed only afterwards.
                ConnectionItemSettings connection = parseVncFile(tempFile);
                // A fresh adapter is opened and closed for each entry, so every file entry is
                // saved as its own connection.
                ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(context);

                dbAdapter.open();
                dbAdapter.saveConnection(connection);
                dbAdapter.close();

                Log.d("Remote Ripple", connection.getVncFileContent());

                fileOutputStream.close();
                tempFile.delete();
                zipInputStream.closeEntry();
            }
        }
        zipInputStream.close();
    }

    private boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * A line is matched by prefix against the fields in enum order, and the first match wins. The
     * value is the text after the first '='; with no '=', indexOf gives -1 and the whole line is
     * kept. Example: "port=5900" maps PORT to "5900". A repeated key keeps its last value.
     */
    private ConnectionItemSettings parseVncFile(File vncFile) throws IOException {
        Scanner scanner = new Scanner(vncFile);
        Map<VncField, String> fileFields = new HashMap<>();

        // hasNext looks for a token, so reading stops once only blank lines remain.
        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            for (VncField field : VncField.values()) {
                if (line.startsWith(field.getFieldName())) {
                    fileFields.put(field, line.substring(line.indexOf("=") + 1));
                    break;
                }
            }
        }
        scanner.close();

        ConnectionItemSettings settings = new ConnectionItemSettings();
        // The default quality stays in place unless a quality line parses.
        settings.setImageQuality(ImageQuality.AUTO_QUALITY);
        // HashMap order is unspecified, but each field drives a different setter, so order does
        // not change the result.
        for (VncField fileField : fileFields.keySet()) {
            String value = fileFields.get(fileField);

            if (value == null || value.isEmpty()) {
                continue;
            }

            switch (fileField) {
                case HOST:
                    settings.setHost(value);
                    break;
                case PORT:
                    // Numeric values are parsed as double and then truncated, so "5900.7" becomes
                    // 5900.
                    if (isNumeric(value)) {
                        settings.setPort((int) Double.parseDouble(value));
                    }
                    break;
                case PREFERRED_ENCODING:
                    if (isNumeric(value)) {
                        settings.setEncoder((int) Double.parseDouble(value));
                    }
                    break;
                case COPY_RECT:
                    if (isNumeric(value)) {
                        // The result is true only when the truncated value is 1: "1" and "1.9"
                        // give true, "2" gives false.
                        settings.setCopyRect((int) Double.parseDouble(value) == 1);
                    }
                    break;
                case IMAGE_QUALITY:
                    try {
                        // Integer.parseInt rejects "5.0". The value is then logged and
                        // AUTO_QUALITY is kept.
                        settings.setImageQuality(ImageQuality.getById(Integer.parseInt(value)));
                    } catch (NumberFormatException ex) {
                        Log.e("Remote Ripple", "Could not parse Image Quality from .vnc file: " + ex.getMessage());
                    }
                    break;
                case SSH_USER_NAME:
                    settings.setSshUserName(value);
                    break;
                case SSH_PORT_NUMBER:
                    if (isNumeric(value)) {
                        settings.setSshPortNumber((int) Double.parseDouble(value));
                    }
                    break;
                case SSH_HOST_NAME:
                    settings.setSshHostName(value);
                    break;
                // VIEW_ONLY is recognised while reading but not applied to the settings.
                default:
                    break;
            }
        }

        return settings;
    }

    public boolean isNumeric(String str) {
        if (str == null)
            return false;

        return numberPattern.matcher(str).matches();
    }

    /**
     * Field names are the key prefixes searched for in .vnc lines. Their declaration order decides
     * which field wins when one name is a prefix of a line for another.
     */
    private enum VncField {
        HOST("host"),
        PORT("port"),
        COPY_RECT("copyrect"),
        VIEW_ONLY("viewonly"),
        PREFERRED_ENCODING("preferred_encoding"),
        IMAGE_QUALITY("quality"),
        SSH_USER_NAME("ssh_user_name"),
        SSH_HOST_NAME("ssh_host_name"),
        SSH_PORT_NUMBER("ssh_port_number");

        private String fieldName;

        VncField(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
