package obritix.javautils.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Conduz as janelas do Installer como um usuário. Como processo filho, clica
 * em "Instalar" e depois no botão da tela de sucesso passado como argumento.
 */
class InstallerDriver {

	/**
	 * Runs as a child JVM; user.home comes from the command line of the parent test.
	 */
	public static void main(String[] args) {
		try {
			Installer.main(new String[0]);
			click(button(window(InstallerFrame.class), "Instalar"));
			// args[0] is the label of the success-screen button; without it the call throws and
			// the process exits with 2.
			click(button(window(InstallerSuccessFrame.class), args[0]));
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure, including a missing button or a timeout, gives a nonzero exit that the
			// parent test detects.
			System.exit(2);
		}
	}

	/** Aguarda até que o valor não seja nulo nem falso */
	static <T> T waitFor(Supplier<T> supplier) {
		// Polls every 100 ms for up to 60 s. Boolean.FALSE counts as not ready, so a Boolean
		// supplier works as a condition.
		long end = System.currentTimeMillis() + 60_000;
		while (true) {
			T value = supplier.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Tempo esgotado");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static <T extends Window> T window(Class<T> type) {
		// Only showing windows match, so a disposed frame of the same type is skipped.
		return waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
				.map(type::cast).findFirst().orElse(null));
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				// Depth-first, each parent before its children; callers that take get(0) rely on
				// this order.
				found.addAll(all((Container) component, type));
			}
		}
		return found;
	}

	static AbstractButton button(Container root, String text) {
		// get() throws NoSuchElementException when no button has exactly this text.
		return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Os textos exibidos na janela */
	static String text(Container root) {
		return all(root, JTextPane.class).stream().map(pane -> {
			try {
				return pane.getDocument().getText(0, pane.getDocument().getLength());
			} catch (BadLocationException e) {
				throw new AssertionError(e);
			}
		}).collect(Collectors.joining("\n"));
	}

	/** O conteúdo do arquivo, ou vazio enquanto ele não existe */
	static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	static void click(AbstractButton button) {
		// Returns before the click is handled; callers wait for its effect with window or waitFor.
		SwingUtilities.invokeLater(button::doClick);
	}

}
