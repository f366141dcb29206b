/*
 * Kinds of launcher files, each named as prefix plus extension, optionally with the current
 * millisecond time between them, plus an ".md5" suffix for checksum files.
 */
package obritix.javautils.launcher;

public enum FileType {

	APP("app.", "jar"), PARAMETERS("parameters.", "json"), LAUNCHER("launcher.", "jar");

	public final String prefix;
	public final String extension;

	FileType(String prefix, String extension) {
		this.prefix = prefix;
		this.extension = extension;
	}

	public String filenameWithTimestamp() {
		// For example, PARAMETERS gives "parameters.<millis>.json", so names made in different
		// milliseconds differ.
		return prefix + System.currentTimeMillis() + "." + extension;
	}

	public String md5filenameWithTimestamp() {
		return filenameWithTimestamp() + ".md5";
	}

	public String filename() {
		return this.prefix + this.extension;
	}

	public String md5filename() {
		return filename() + ".md5";
	}

}
