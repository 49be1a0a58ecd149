/*
 * Stand-in for the maker's com.jalrolix.utility.PropertiesUtils, which no registry serves. It
 * reads a settings file as plain lines; the callers walk [section] headers and key=value lines
 * themselves, and getProperty finds the first key=value line of a key.
 */
package com.jalrolix.utility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class PropertiesUtils {

    private String[] lines = new String[0];

    /** The flag is taken as the callers pass it; this stand-in reads every file the same way. */
    public void loadProperties(String path, boolean flag) throws IOException {
        List<String> all = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        lines = all.toArray(new String[all.size()]);
    }

    public void loadPropertiesEpt(String path) throws IOException {
        loadProperties(path, false);
    }

    public String[] getProperties() {
        return lines;
    }

    public String getProperty(String key, String defaultValue) {
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                return line.substring(eq + 1).trim();
            }
        }
        return defaultValue;
    }
}
