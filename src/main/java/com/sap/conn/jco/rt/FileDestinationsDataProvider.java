/*
 * Maps a destination or server name to a file in one fixed directory by appending a type-specific
 * suffix, and loads that file as Properties on every lookup. The directory is checked once, in the
 * constructor. Each lookup checks that the file exists, opens it, loads it and always closes the
 * stream, turning a missing or unreadable file into a JCoRuntimeException with code 106.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads destinations from <code>&lt;name&gt;.jcoDestination</code> and servers from
 * <code>&lt;name&gt;.jcoServer</code> property files in one directory.
 */
public class FileDestinationsDataProvider implements DestinationDataProvider, ServerDataProvider {

    /**
     * For example, the destination name ABC is read from ABC.jcoDestination in the directory.
     */
    static final String DESTINATION_FILE_SUFFIX = ".jcoDestination";
    static final String SERVER_FILE_SUFFIX = ".jcoServer";

    private final File directory;

    /**
     * @throws FileNotFoundException if the directory does not exist
     */
    FileDestinationsDataProvider(String directory) throws FileNotFoundException {
        File dir = new File(directory);
        // Checked only here; a directory that disappears later makes each lookup fail at the file
        // check instead.
        if (!dir.isDirectory())
            throw new FileNotFoundException("Destination directory " + dir.getAbsolutePath() + " does not exist");
        this.directory = dir;
    }

    /**
     * Files are read again on every request, so no change events are sent.
     */
    public boolean supportsEvents() {
        return false;
    }

    public void setDestinationDataEventListener(DestinationDataEventListener listener) {
        // no events from files
    }

    public Properties getDestinationProperties(String destinationName) {
        return load(destinationName, DESTINATION_FILE_SUFFIX);
    }

    public Properties getServerProperties(String serverName) {
        return load(serverName, SERVER_FILE_SUFFIX);
    }

    private Properties load(String name, String suffix) {
        File file = new File(directory, name + suffix);
        // A missing file, or a name that resolves to a directory, throws rather than returning
        // null or empty properties.
        if (!file.isFile())
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", "File " + file.getAbsolutePath() + " does not exist");
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException ex) {
            // The IOException is kept as the cause, and the finally block still closes the stream.
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", "File " + file.getAbsolutePath() + " could not be read: " + ex.getMessage(), ex);
        } finally {
            if (in != null) {
                // A failure on close is ignored, because the properties are already loaded or a
                // load error is already being thrown.
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        // A new Properties object per call, so a caller's changes never affect later lookups.
        return properties;
    }
}
