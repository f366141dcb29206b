package obritix.javautils.launcher;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

/**
 * O stand-in de storage (stubs/storage.py), iniciado uma única vez para todos
 * os testes em target/it-storage, no endereço que o config.json indica, e
 * restaurado antes de cada teste
 */
final class Storage {

	/** URL do storage do ambiente default */
	static URL url;
	/** Pasta servida para o ambiente default */
	static Path dir;
	private static Path original;

	static synchronized void start() throws Exception {
		// dir is null only before the first call; synchronized keeps concurrent first calls from
		// starting two servers.
		if (dir == null) {
			serve();
		}
		// Overwrites the original files; files a test added are left in place.
		copyFiles(original, dir);
	}

	private static void serve() throws Exception {
		// Taken from config.json, so the server listens where the launcher connects.
		url = new URL(Config.load(Logger.getLogger("Storage")).environment.storageUrl);
		Path root = Paths.get("target/it-storage");
		Process server = new ProcessBuilder("python3", "stubs/storage.py", root.toString()).redirectErrorStream(true)
				.redirectOutput(Paths.get("target/it-storage.log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		InstallerDriver.waitFor(() -> {
			try (Socket socket = new Socket(url.getHost(), url.getPort())) {
				return true;
			} catch (IOException e) {
				// A dead server ends the wait with TRUE, so the check below reports its exit code
				// instead of a timeout.
				return server.isAlive() ? null : Boolean.TRUE;
			}
		});
		if (!server.isAlive()) {
			throw new IllegalStateException("Stand-in de storage terminou: " + server.exitValue());
		}
		// All slashes are removed, e.g. a URL path "/x/" gives target/it-storage/x.
		dir = root.resolve(url.getPath().replace("/", ""));
		original = Files.createTempDirectory("storage");
		// Snapshot taken once, before any test edits the files.
		copyFiles(dir, original);
	}

	private static void copyFiles(Path from, Path to) throws IOException {
		for (Path file : Files.newDirectoryStream(from)) {
			Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Regrava o .md5 de um arquivo do storage */
	static void updateMd5(String name) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(dir.resolve(name)));
		// BigInteger(1, …) keeps the value positive; %032x pads with leading zeros to 32 hex
		// digits.
		Files.writeString(dir.resolve(name + ".md5"), String.format("%032x", new BigInteger(1, digest)));
	}

	/** Altera (ou cria) uma entrada de um jar */
	static void editEntry(Path jar, String entry, UnaryOperator<String> edit) throws IOException {
		try (FileSystem fs = FileSystems.newFileSystem(jar, (ClassLoader) null)) {
			Path path = fs.getPath(entry);
			// A missing entry gives the edit "" and is created; the zip file system writes changes
			// back when it is closed.
			Files.writeString(path, edit.apply(Files.exists(path) ? Files.readString(path) : ""));
		}
	}

}
