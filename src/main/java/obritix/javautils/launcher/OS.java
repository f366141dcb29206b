/*
 * Detects the running operating system from the os.name property and gives each platform a prefix
 * for the application folder name and a flag saying whether desktop shortcuts are allowed.
 */
package obritix.javautils.launcher;

import java.nio.file.Path;

public enum OS {
    WINDOWS("", true), LINUX(".", false), MAC(".", false), SOLARIS(".", false);

    private String pathPrefix;
    public final boolean allowsShortcut;

    OS(String pathPrefix, boolean allowsShortcut) {
        this.pathPrefix = pathPrefix;
        this.allowsShortcut = allowsShortcut;
    }

    public static OS getOS() {
        String operSys = System.getProperty("os.name").toLowerCase();
        // The name is lower-cased first and tested in order, so the first match wins and an
        // unknown system returns null.
        if (operSys.contains("win")) {
            return OS.WINDOWS;
        } else if (operSys.contains("nix") || operSys.contains("nux") || operSys.contains("aix")) {
            return OS.LINUX;
        } else if (operSys.contains("mac")) {
            return OS.MAC;
        } else if (operSys.contains("sunos")) {
            return OS.SOLARIS;
        } else {
            return null;
        }
    }

    /**
     * On WINDOWS, root /u and acronym "app" give /u/app; on the others they give /u/.app.
     */
    public Path resolvePath(Path rootPath, String appAcronym) {
        return rootPath.resolve(pathPrefix + appAcronym);
    }
}
