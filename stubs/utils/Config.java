/*
 * Stand-in for the maker's utils.Config, which no registry serves: only the config directory the
 * program reads its .cfg files from.
 */
package utils;

public class Config {

    /** The program is laid out with etc/ beside its bin/. Start may replace it. */
    public static String configDir = "../etc";

    public static String getConfigDir() {
        return configDir;
    }
}
