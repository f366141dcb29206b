package obritix.javautils.launcher;

import static obritix.javautils.launcher.InstallerDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * O Launcher como os usuários o executam: "java -jar launcher.jar" numa pasta
 * de instalação, contra o stand-in de storage
 */
class LauncherIT {

	@TempDir
	Path dir;

	@BeforeEach
	void install() throws Exception {
		// Restores the storage files, so each test starts from the original ones.
		Storage.start();
		// Some tests edit config.json inside this jar, so each test needs its own copy.
		Files.copy(Paths.get("target/launcher.jar"), dir.resolve("launcher.jar"), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void updatesByMd5AndStartsTheApplication() throws Exception {
		// "extra" must reach the app after the launcher's own arguments.
		assertEquals(0, exit(launch(Map.of(), "extra")));
		Path app = last("app.");
		String version = ResourceBundle.getBundle("version").getString("version");
		assertTrue(read("launcher.log").contains("Executando: java -jar " + app + " --ambiente=hml --launcher="
				+ version + " extra\n"));
		// Removes each line's prefix, e.g. "... App output: extra" becomes "extra", so the app's
		// printed arguments match as consecutive lines.
		assertTrue(read("launcher.log").replaceAll(".* App output: ", "")
				.contains("\n--ambiente=hml\n--launcher=" + version + "\nextra\n"));
		Path parameters = last("parameters.");

		// Mesmo MD5: as cópias locais são mantidas
		assertEquals(0, exit(launch(Map.of())));
		// Unchanged MD5 means nothing is downloaded and the file list stays the same.
		assertEquals(List.of(app, parameters), files("app.", "parameters."));

		// Novo app.jar no storage: a cópia antiga é apagada e a nova é baixada
		Storage.editEntry(Storage.dir.resolve("app.jar"), "nova-versao.txt", text -> "2");
		Storage.updateMd5("app.jar");
		assertEquals(0, exit(launch(Map.of())));
		assertEquals(List.of(last("app."), parameters), files("app.", "parameters."));
		assertNotEquals(app, last("app."));
		assertArrayEquals(Files.readAllBytes(Storage.dir.resolve("app.jar")), Files.readAllBytes(last("app.")));
	}

	@Test
	void cachedUsesTheNewestLocalCopyWithoutStorage() throws Exception {
		// With no local copy, cached mode fails with exit 1.
		assertEquals(1, closeDialog(launch(Map.of(), "launcher-cached"), "ERROR-007"));

		Files.copy(Storage.dir.resolve("app.jar"), dir.resolve("app.1.jar"));
		Files.copy(Storage.dir.resolve("app.jar"), dir.resolve("app.2.jar"));
		Files.copy(Storage.dir.resolve("parameters.json"), dir.resolve("parameters.1.json"));
		// Of app.1 and app.2 the higher-numbered copy must be chosen.
		assertEquals(0, exit(launch(Map.of(), "launcher-cached")));
		String log = read("launcher.log");
		assertTrue(log.contains("Executando: java -jar " + dir.resolve("app.2.jar") + " --ambiente=hml"));
		// No storage request may appear in the log.
		assertFalse(log.contains(Storage.url.toString()));
	}

	@Test
	void debugAgentComesBeforeTheAppJar() throws Exception {
		// Free at the time of the check only.
		int port = freePort();
		Process launcher = launch(Map.of(), "launcher-debug:" + port);
		try {
			// suspend=y keeps the app waiting for a debugger, so it never exits by itself; wait
			// for the listening line instead.
			waitFor(() -> read("launcher.log").contains("App output: Listening for transport dt_socket at address: " + port));
			assertTrue(read("launcher.log").contains("Executando: java -jar -agentlib:jdwp=transport=dt_socket,server=y,"
					+ "suspend=y,address=" + port + " " + last("app.") + " --ambiente=hml"));
		} finally {
			// Descendants first, while they can still be found under the launcher; otherwise the
			// suspended app JVM keeps running.
			launcher.descendants().forEach(ProcessHandle::destroy);
			launcher.destroy();
		}
	}

	@Test
	void otherProtocolVersionWarnsAndDoesNotStartTheApplication() throws Exception {
		Path parameters = Storage.dir.resolve("parameters.json");
		Files.writeString(parameters, Files.readString(parameters).replace("\"protocolVersion\": \"5\"",
				"\"protocolVersion\": \"4\""));
		Storage.updateMd5("parameters.json");
		// Exit code 0 is expected even though the dialog warns.
		assertEquals(0, closeDialog(launch(Map.of()), "Chartset utilizado"));
		// saida.txt holds only the launcher's output, so no "Executando" means the app was never
		// started.
		assertFalse(read("saida.txt").contains("Executando"));
	}

	@Test
	void applicationErrorsAreLoggedAsSevere() throws Exception {
		// A JVM da aplicação escreve esta linha na saída de erro
		assertEquals(0, exit(launch(Map.of("JAVA_TOOL_OPTIONS", "-Dlauncher.teste=1"))));
		assertTrue(read("launcher.log").contains(" SEVERE Picked up JAVA_TOOL_OPTIONS: -Dlauncher.teste=1\n"));
	}

	@Test
	void startAndStorageErrorsShowTheMessageAndExit1() throws Exception {
		String appUrl = Storage.url + "app.jar";
		Files.delete(Storage.dir.resolve("app.jar"));
		assertEquals(1, closeDialog(launch(Map.of()), "Erro ao realizar download: " + appUrl));
		assertTrue(read("saida.txt").contains("SEVERE " + appUrl + "\n"));

		int port = freePort();
		// The jar's config.json now points at a port with no server, giving a refused connection.
		Storage.editEntry(dir.resolve("launcher.jar"), "config.json", config -> config.replace(":" + Storage.url.getPort() + "/", ":" + port + "/"));
		assertEquals(1, closeDialog(launch(Map.of()), "Erro ao realizar download: http://localhost:" + port + "/"));
		assertTrue(read("saida.txt").contains("SEVERE Connection refused"));

		// A fresh jar first, so only the environment change is in effect.
		Files.copy(Paths.get("target/launcher.jar"), dir.resolve("launcher.jar"), StandardCopyOption.REPLACE_EXISTING);
		Storage.editEntry(dir.resolve("launcher.jar"), "config.json",
				config -> config.replace("\"defaultEnvironment\": \"hml\"", "\"defaultEnvironment\": \"xyz\""));
		assertEquals(1, closeDialog(launch(Map.of()), "localizado no config.json"));
	}

	private Process launch(Map<String, String> environment, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("java", "-jar", "launcher.jar"));
		Collections.addAll(command, args);
		// stdout and stderr merged into saida.txt, which closeDialog and the assertions read.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("saida.txt").toFile());
		builder.environment().putAll(environment);
		return builder.start();
	}

	private static int exit(Process process) throws InterruptedException {
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	/**
	 * Aguarda o texto na saída do Launcher e fecha o diálogo em que ele para,
	 * retornando o código de saída
	 */
	private int closeDialog(Process process, String text) throws Exception {
		waitFor(() -> read("saida.txt").contains(text));
		Robot robot = new Robot();
		// Presses Enter every 500 ms, at most 60 times (about 30 s), until the process ends. Needs
		// a display for Robot.
		for (int i = 0; i < 60 && !process.waitFor(500, TimeUnit.MILLISECONDS); i++) {
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
		return exit(process);
	}

	private String read(String name) {
		return InstallerDriver.read(dir.resolve(name));
	}

	private List<Path> files(String... prefixes) throws IOException {
		try (var list = Files.list(dir)) {
			// Strips a trailing number and extension: "app.12.jar" gives "app.", while
			// "launcher.jar" has no number and stays as is.
			return list.filter(f -> List.of(prefixes).contains(f.getFileName().toString().replaceAll("\\d+\\.\\w+$", "")))
					.sorted().collect(Collectors.toList());
		}
	}

	private Path last(String prefix) throws IOException {
		List<Path> found = files(prefix);
		// Sorted as strings, so this is the greatest name; throws when no file has the prefix.
		return found.get(found.size() - 1);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

}
