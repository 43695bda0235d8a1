/*
 * Reads the version once, on the class's first use, from version.properties on the classpath; a
 * missing file, a read failure or an absent version key each give 0.0.0.
 */
package com.obdevex.machineintuition;

import java.io.InputStream;
import java.util.Properties;

/** The version stamped by the build into version.properties. */
public final class BuildVersion {
    private static final String VERSION = load();

    private BuildVersion() {
    }

    public static String get() {
        return VERSION;
    }

    private static String load() {
        Properties props = new Properties();
        try (InputStream in = BuildVersion.class.getResourceAsStream("/version.properties")) {
            if (in != null) props.load(in);
        } catch (Exception ignored) {
        }
        return props.getProperty("version", "0.0.0");
    }
}
