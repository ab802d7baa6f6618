/*
 * Loads one properties resource from the class path when the class is initialised, then serves its
 * values by key. The table is filled once and shared by all callers. If the resource is absent or
 * reading fails, the table stays empty and every lookup returns null.
 */
package com.dravivo.datahub.connector.email.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LibraryPropertiesProvider {

    static Properties libProperties = new Properties();
    static Logger logger = LoggerFactory.getLogger(LibraryPropertiesProvider.class);

    static {
        // PROPERTIES_FILE_NAME is a compile-time constant, so it already holds its value here
        // although it is declared below.
        loadProperties();
    }

    private static final String PROPERTIES_FILE_NAME = "mxconnector_Email_Connector.properties";

    LibraryPropertiesProvider() {
    }

    private static void loadProperties() {
        if (!libProperties.isEmpty()) {
            return;
        }

        try (final InputStream input = LibraryPropertiesProvider.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME)) {

            if (input == null) {
                return;
            }
            //load a properties file from class path, inside static method
            libProperties.load(input);

        } catch (IOException ex) {
            logger.debug("Library property file loading failed:", ex);
            // Clearing drops any entries read before the failure, so a partly loaded file is never
            // served.
            libProperties.clear();
        }
    }

    /**
     * @param property name
     * @return library property value from properties file
     */
    public static String getProperty(final String property) {
        if (property == null || property.isBlank()) {
            return null;
        }
        return libProperties.getProperty(property, null);
    }
}
