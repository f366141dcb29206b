/*
 * Integration tests that drive the Installer's Swing windows with a temporary folder as
 * "user.home", against the local storage server that Storage starts before each test. Each test
 * opens the installer through start, which points "user.home" at the temporary folder so the
 * default paths land there. The test then reads the text fields, clicks through the windows with
 * InstallerDriver's helpers and checks both the success window's text and the files left in the
 * install folder. The tests that press a success-window button run the installer in a child JVM,
 * and afterEach disposes every window still open.
 */
package obritix.javautils.launcher;

import static obritix.javautils.launcher.InstallerDriver.all;
import static obritix.javautils.launcher.InstallerDriver.button;
import static obritix.javautils.launcher.InstallerDriver.click;
import static obritix.javautils.launcher.InstallerDriver.read;
import static obritix.javautils.launcher.InstallerDriver.text;
import static obritix.javautils.launcher.InstallerDriver.waitFor;
import static obritix.javautils.launcher.InstallerDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * O Installer com as suas janelas, contra o stand-in de storage, com o
 * "user.home" numa pasta temporária
 */
class InstallerIT {

	/**
	 * A fresh folder for each test; windowsShortcut reassigns it partway through to move the home
	 * to a subfolder.
	 */
	@TempDir
	Path home;

	@BeforeEach
	void storage() throws Exception {
		Storage.start();
	}

	/**
	 * Disposing all windows keeps frames from one test from being found by window() in the next.
	 */
	@AfterEach
	void closeWindows() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	void installsIntoTheUserHome() throws Exception {
		InstallerFrame frame = start(new Installer());
		Path dir = home.resolve(".exemplo/hml");
		// The three fields are the root folder, the environment label and the install folder,
		// which by default is the root plus ".exemplo/hml".
		assertEquals(List.of(home.toString(), "Homologação (hml)", dir.toString()), fields(frame));

		click(button(frame, "Instalar"));
		String text = text(window(InstallerSuccessFrame.class));
		assertInstalled(dir);
		assertTrue(Files.exists(home.resolve(".exemplo/installer.log")));
		assertTrue(text.contains("Instalação concluída com sucesso!"));
		assertTrue(text.contains("instalada em " + dir + " e pode ser executada com java -jar " + dir.resolve("launcher.jar")));
	}

	@Test
	void installsIntoTheChosenRootDirectory() throws Exception {
		InstallerFrame frame = start(new Installer());
		// The folder chooser is opened by clicking the first label that has an icon.
		JLabel chooser = all(frame, JLabel.class).stream().filter(label -> label.getIcon() != null).findFirst().get();
		// The click is posted with invokeLater so the test thread goes on to wait for the dialog
		// window.
		SwingUtilities.invokeLater(() -> chooser.dispatchEvent(new MouseEvent(chooser, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		JFileChooser fileChooser = all(window(JDialog.class), JFileChooser.class).get(0);
		Path root = Files.createDirectory(home.resolve("outra"));
		SwingUtilities.invokeAndWait(() -> {
			fileChooser.setSelectedFile(root.toFile());
			fileChooser.approveSelection();
		});
		Path dir = root.resolve(".exemplo/hml");
		// Polled, because the fields change on the event thread after the selection is approved.
		waitFor(() -> fields(frame).equals(List.of(root.toString(), "Homologação (hml)", dir.toString())));

		click(button(frame, "Instalar"));
		window(InstallerSuccessFrame.class);
		assertInstalled(dir);
	}

	@Test
	void windowsShortcut() throws Exception {
		// Forces the Windows branch on any host.
		Installer windows = new Installer() {
			@Override
			protected void execute(String[] args, Config config, OS os) {
				super.execute(args, config, OS.WINDOWS);
			}
		};
		// Sem diretório para o atalho: aviso, e a janela continua aberta
		InstallerFrame frame = start(windows);
		// With no Desktop folder under the home, the fourth field, for the shortcut folder, starts
		// empty.
		assertEquals("", fields(frame).get(3));
		click(button(frame, "Instalar"));
		JOptionPane warning = all(window(JDialog.class), JOptionPane.class).get(0);
		assertEquals("Informe o diretório onde o atalho será criado.", warning.getMessage());
		SwingUtilities.invokeAndWait(() -> warning.setValue(JOptionPane.OK_OPTION));
		assertTrue(frame.isShowing());

		// Sem atalho
		click(all(frame, JCheckBox.class).get(0));
		click(button(frame, "Instalar"));
		InstallerSuccessFrame success = window(InstallerSuccessFrame.class);
		// On Windows the install folder has no leading dot: "exemplo/hml".
		assertInstalled(home.resolve("exemplo/hml"));
		// Without a shortcut, the success window has two text panes.
		assertEquals(2, all(success, JTextPane.class).size());
		closeWindows();

		// Com atalho no primeiro diretório de desktopDirectories que existe
		home = Files.createDirectories(home.resolve("outro-usuario/Desktop")).getParent();
		frame = start(windows);
		Path desktop = home.resolve("Desktop");
		assertEquals(desktop.toString(), fields(frame).get(3));
		click(button(frame, "Instalar"));
		String text = text(window(InstallerSuccessFrame.class));
		Path shortcut = desktop.resolve("exemplo-hml.lnk");
		// O mslinks não grava o .lnk fora do Windows: a mensagem segue o que houve com o arquivo
		assertTrue(text.contains(Files.exists(shortcut) ? "Atalho criado em " + shortcut
				: "Não foi possível criar o atalho em " + shortcut + "; crie-o manualmente para "
						+ home.resolve("exemplo/hml/launcher.jar")));
	}

	@Test
	void successButtonsRunTheLauncherOrClose() throws Exception {
		Path dir = home.resolve(".exemplo/hml");
		// The child process exits with 0, and pressing "Fechar" never starts the launcher, so no
		// launcher.log appears.
		assertEquals(0, driver("Fechar"));
		assertFalse(Files.exists(dir.resolve("launcher.log")));

		assertEquals(0, driver("Executar"));
		waitFor(() -> read(dir.resolve("launcher.log")).contains("App output: --ambiente=hml"));
	}

	private InstallerFrame start(Installer installer) {
		// Set before start so the installer's defaults resolve inside the temporary folder.
		System.setProperty("user.home", home.toString());
		installer.start(new String[0]);
		return window(InstallerFrame.class);
	}

	private static List<String> fields(InstallerFrame frame) {
		return all(frame, JTextField.class).stream().map(JTextField::getText).collect(Collectors.toList());
	}

	private static void assertInstalled(Path dir) throws Exception {
		List<String> files = waitFor(() -> {
			// Version numbers are masked, for example "app.123.jar" becomes "app.*.jar". The
			// result is null while the folder cannot be listed, so waitFor tries again.
			try (var list = Files.list(dir)) {
				return list.map(file -> file.getFileName().toString().replaceAll("\\.\\d+\\.", ".*.")).sorted()
						.collect(Collectors.toList());
			} catch (Exception e) {
				return null;
			}
		});
		assertEquals(List.of("app.*.jar", "exemplo.ico", "launcher.jar", "parameters.*.json"), files);
	}

	/** O Installer num processo filho, que instala e clica no botão da tela de sucesso */
	private int driver(String button) throws Exception {
		// The child runs with the same temporary home and writes its output to "<button>.txt"
		// there.
		Process process = new ProcessBuilder("java", "-Duser.home=" + home, "-cp",
				"target/launcher.jar" + File.pathSeparator + "target/test-classes", InstallerDriver.class.getName(), button)
						.redirectErrorStream(true).redirectOutput(home.resolve(button + ".txt").toFile()).start();
		// A child still running after 60 seconds fails the test.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

}
