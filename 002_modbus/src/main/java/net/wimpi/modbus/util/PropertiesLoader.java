package net.wimpi.modbus.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Reads the client's settings file, modbus_client.properties in the working folder. Its keys
 * are ip_address and port, the address and port of the measurement server.
 */
public class PropertiesLoader {

    /** Name of the settings file. */
    public static final String FILE_NAME = "modbus_client.properties";
    private static final Category m_cat = Category.getInstance(PropertiesLoader.class);
    private final File m_File;
    private final Properties m_Properties = new Properties();

    public PropertiesLoader() {
        m_File = new File(System.getProperty("user.dir"), FILE_NAME);
    }

    public boolean isFileExist() {
        return m_File.isFile();
    }

    /**
     * Loads the file, and returns false when it can't be read.
     */
    public boolean loadProperties() {
        boolean ret = true;
        try (InputStream in = new FileInputStream(m_File)) {
            m_Properties.load(in);
        } catch (IOException ex) {
            ret = false;
            m_cat.error("Problem reading " + m_File, ex);
        }
        return ret;
    }

    /**
     * Returns the value of a key, null when the file has none.
     */
    public String getProperty(String key) {
        return m_Properties.getProperty(key);
    }
}
