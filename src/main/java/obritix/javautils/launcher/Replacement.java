/*
 * Placeholder tokens wrapped in underscores, such as "_APP_PATH_", which replace substitutes at
 * every occurrence in a template string.
 */
package obritix.javautils.launcher;

public enum Replacement {
    LAUNCHER_VERSION, LAUNCHER_ENV, SHORTCUT_PATH, LAUNCHER_PATH, APP_PATH;

    @Override
    public String toString() {
        return "_" + this.name() + "_";
    }

    public String replace(String fullString, String replacementValue) {
        return fullString.replace(this.toString(), replacementValue);
    }
}
