package com.wm.app.b2b.util;

import com.wm.util.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facts about the licence key installed for the program: the properties file named by the
 * setting watt.server.licenseKeyFile. No key is made or shipped with the program.
 */
public class KeyInfo {

    /**
     * True when the installed key is a partner licence (its LicenseType is "Partner"); false when
     * no key is installed or it cannot be read.
     */
    public static boolean isPartner() {
        // With no key file setting there is no key to read, so the answer is false.
        String file = Config.getProperty("watt.server.licenseKeyFile");
        if (file == null)
            return false;
        Properties key = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            key.load(in);
        } catch (IOException e) {
            // A missing or unreadable file counts as no key, not as an error.
            return false;
        }
        // The case of the value is ignored, and a key without LicenseType gives false.
        return "Partner".equalsIgnoreCase(key.getProperty("LicenseType"));
    }
}
