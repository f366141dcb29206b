/*
 * Shows the window that follows a finished installation, with HTML text panes for a title, a
 * message and, when a shortcut path is given, the shortcut result. Above a row of two buttons.
 * Every message except the title first goes through applyReplacements, which fills in the
 * shortcut, launcher and application paths. The execute button hands control to the listener,
 * while the close button and closing the window both end the JVM.
 */
package obritix.javautils.launcher;

import java.awt.Color;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import net.miginfocom.swing.MigLayout;

/**
 * Tela de sucesso da instalação da aplicação.
 *
 */
public class InstallerSuccessFrame extends JFrame {
  private final Config config;
  private final Path launcherPath;
  private final Path shortcutPath;
  /**
   * Only read when shortcutPath is non-null, to pick the failure or success shortcut message.
   */
  private final boolean shortcutError;
  private final InstallerSuccessFrameListener listener;

  public InstallerSuccessFrame(Config config, ImageIcon icon, Path launcherPath, Path shortcutPath,
                               boolean shortcutError, InstallerSuccessFrameListener listener) {
    this.config = config;
    this.launcherPath = launcherPath;
    this.shortcutPath = shortcutPath;
    this.shortcutError = shortcutError;
    this.listener = listener;
    if (icon != null) {
      this.setIconImage(icon.getImage());
    }
    // Must come after the field assignments, because getBodyPanel reads config, shortcutPath and
    // shortcutError.
    this.setContentPane(getBodyPanel());
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    this.setTitle(config.appName + " - Instalador");
    this.setSize(450, 250);
    this.setLocationRelativeTo(null);
  }

  private JPanel getBodyPanel() {
    JPanel panel = new JPanel();
    panel.setBackground(Color.WHITE);

    // With a shortcut this becomes "[]16[]16[]16:push[]": three text rows 16px apart, then a
    // button row pushed to the bottom with a minimum 16px gap.
    String rowsConfig = "[]16[]";
    if (shortcutPath != null) {
      rowsConfig += "16[]";
    }
    rowsConfig += "16:push[]";
    panel.setLayout(new MigLayout("", "[grow]", rowsConfig));
    panel.add(this.buildTextArea(this.config.successInstallTitle), "wmin 0, grow x, wrap");
    String message = this.applyReplacements(this.config.successInstallMessage);
    panel.add(this.buildTextArea(message), "wmin 0, grow x, wrap");
    if (this.shortcutPath != null) {
      String shortcutMessage = "";
      if (shortcutError) {
        shortcutMessage = this.applyReplacements(this.config.failureShortcutMessage);
      } else {
        shortcutMessage = this.applyReplacements(this.config.successShortcutMessage);
      }
      panel.add(this.buildTextArea(shortcutMessage), "wmin 0, grow x, wrap");
    }
    // The push gap right-aligns the buttons, and split 2 keeps the close button in the same cell.
    panel.add(this.buildExecuteButton(), "gapleft push, split 2");
    panel.add(this.buildCloseButton(), "gapleft 8");
    return panel;
  }

  private JComponent buildTextArea(String message) {
    JTextPane textArea = new JTextPane();
    textArea.setEditable(false);
    textArea.setContentType("text/html");
    textArea.setText(message);
    return textArea;
  }

  private String applyReplacements(String message) {
    // A message missing from config shows as an empty pane.
    if (message == null) {
      return "";
    }
    if (shortcutPath != null) {
      message = Replacement.SHORTCUT_PATH.replace(message, shortcutPath.toString());
    }
    message = Replacement.LAUNCHER_PATH.replace(message, launcherPath.toString());
    // The application path is the launcher's parent directory, so launcherPath must have one, or
    // toString() fails on null.
    message = Replacement.APP_PATH.replace(message, launcherPath.getParent().toString());
    return message;
  }

  private JButton buildCloseButton() {
    JButton button = new JButton("Fechar");
    button.addActionListener(e -> {
      System.exit(0);
    });
    return button;
  }

  private JButton buildExecuteButton() {
    JButton button = new JButton(config.executeAppButtonText);
    button.addActionListener(e -> {
      // The frame stays open here, since what happens next is up to the listener.
      this.listener.onExecute();
    });
    return button;
  }
}
