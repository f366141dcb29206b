/*
 * Shows a Swing form where the user picks an installation root folder and, when the OS allows it,
 * a folder for a desktop shortcut, then passes both paths to an InstallerFrameListener. The
 * constructor builds the panel, fills the read-only path fields from the current state and matches
 * the shortcut controls to the checkbox. Getters create and cache each component whose state
 * changes later, so the update methods and listeners always touch the same instances that were
 * added to the panel. Picking a folder refreshes its field and, for the root, the derived final
 * install directory; the Install button checks the input and then notifies the listener.
 */
package obritix.javautils.launcher;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Tela cadastral para o usuário definir o local de instalação da aplicação.
 *
 */
public class InstallerFrame extends JFrame {
  /**
   * Its allowsShortcut flag decides whether the shortcut rows are laid out and whether a shortcut
   * folder is required when installing.
   */
  private final OS os;
  /**
   * May be null; replaced whenever the user approves a folder in the root chooser.
   */
  private Path rootDirectory;
  private JTextField rootDirectoryField;
  private final Config config;
  private final Environment environment;
  private JTextField finalInstallDirectoryField;
  private JCheckBox shortcutCheckBox;
  private JLabel shortcutDirectoryChooserButton;
  private JLabel shortcutTitleLabel;
  private Path shortcutDirectory;
  private JTextField shortcutDirectoryField;
  /**
   * May be null, in which case Install only closes the frame.
   */
  private final InstallerFrameListener listener;

  public InstallerFrame(OS os, Path rootDirectory, Config config, Path shortcutDirectory,
                        ImageIcon icon, InstallerFrameListener listener) {
    this.os = os;
    this.rootDirectory = rootDirectory;
    this.config = config;
    this.environment = config.environment;
    this.shortcutDirectory = shortcutDirectory;
    this.listener = listener;
    if (icon != null) {
      this.setIconImage(icon.getImage());
    }
    this.setContentPane(getBodyPanel());
    // Closing the window ends the JVM, while the dispose call in onInstall does not trigger this.
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    this.setTitle(this.config.appName + " - Instalador");
    this.updateRootDirectoryField();
    this.updateFinalInstallDirectoryField();
    this.updateShortcutDirectoryField();
    // Called once here so the shortcut label, field and chooser start enabled to match the
    // checkbox, which starts selected.
    this.onShortcutCheckBoxChange();
    // pack sizes the frame from its preferred sizes first, so that centring on the screen uses the
    // real size.
    this.pack();
    this.setLocationRelativeTo(null);
  }

  private JPanel getBodyPanel() {
    JPanel panel = new JPanel();
    panel.setBackground(Color.WHITE);

    // MigLayout row constraints: each label/field pair has a 0 gap and groups are 16 apart. The
    // string must list one row per wrapped line added below: 6 base rows, 3 more for the shortcut,
    // then 1 for the button (7 or 10 in total).
    StringBuilder rowsConfig = new StringBuilder("[]0[]16[]0[]16[]0[]");
    if (os.allowsShortcut) {
      rowsConfig.append("16[][]0[]");
    }
    rowsConfig.append("16[]");
    panel.setLayout(new MigLayout("", "grow", rowsConfig.toString()));

    // Diretório raiz de instalação
    panel.add(this.getRootDirectoryTitleLabel(), "wrap");
    // The field and the folder icon share one cell, with the field taking the spare width.
    panel.add(this.getRootDirectoryField(), "split 2, grow x");
    panel.add(this.getRootDirectoryChooserButton(), "wrap");

    // Ambiente
    panel.add(this.getEnvironmentTitleLabel(), "wrap");
    panel.add(this.getEnvironmentField(), "wrap");

    // Diretório final de instalação
    panel.add(this.getFinalInstallDirectoryTitleLabel(), "wrap");
    panel.add(this.getFinalInstallDirectoryField(), "grow x, wrap");

    if (os.allowsShortcut) {
      // Shortcut
      panel.add(this.getShortcutCheckBox(), "wrap");
      panel.add(this.getShortcutTitleLabel(), "wrap");
      panel.add(this.getShortcutDirectoryField(), "split 2, grow x");
      panel.add(this.getShortcutDirectoryChooserButton(), "wrap");
    }

    // Botão final de instalação
    panel.add(this.getInstallButton(), "gapleft push");
    return panel;
  }

  private JLabel getRootDirectoryTitleLabel() {
    return new JLabel("Diretório raiz de instalação:");
  }

  private JLabel getEnvironmentTitleLabel() {
    return new JLabel("Ambiente:");
  }

  private JLabel getFinalInstallDirectoryTitleLabel() {
    return new JLabel("Diretório final de instalação:");
  }

  /**
   * Cached so updateFinalInstallDirectoryField writes into the same field that is shown.
   */
  private JTextField getFinalInstallDirectoryField() {
    if (this.finalInstallDirectoryField == null) {
      this.finalInstallDirectoryField = new JTextField(40);
      this.finalInstallDirectoryField.setEditable(false);
    }
    return this.finalInstallDirectoryField;
  }

  private JTextField getShortcutDirectoryField() {
    if (this.shortcutDirectoryField == null) {
      this.shortcutDirectoryField = new JTextField();
      this.shortcutDirectoryField.setEditable(false);
    }
    return this.shortcutDirectoryField;
  }

  private void updateFinalInstallDirectoryField() {
    // The environment acronym is appended as the last path segment under whatever os.resolvePath
    // returns for the root and the app acronym.
    Path path = os.resolvePath(this.rootDirectory, this.config.appAcronym).resolve(this.environment.acronym);
    this.getFinalInstallDirectoryField().setText(path.toString());
  }

  /**
   * Not cached, because its text is set once and never changes.
   */
  private JTextField getEnvironmentField() {
    JTextField field = new JTextField(40);
    field.setText(this.environment.toString());
    field.setEditable(false);
    return field;
  }

  private JTextField getRootDirectoryField() {
    if (this.rootDirectoryField == null) {
      this.rootDirectoryField = new JTextField(40);
      this.rootDirectoryField.setEditable(false);
    }
    return this.rootDirectoryField;
  }

  /**
   * A JLabel acts as the button. If the icon resource is absent, it has neither icon nor text.
   */
  private JLabel getRootDirectoryChooserButton() {
    JLabel button = new JLabel();
    URL url = InstallerFrame.class.getResource("/folder_icon_24.png");
    if (url != null) {
      ImageIcon icon = new ImageIcon(url);
      button.setIcon(icon);
    }
    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click produces click counts 1 and then 2, so only the first click opens the
        // chooser.
        if (e.getClickCount() == 1) {
          InstallerFrame.this.onRootDirectoryChoose();
        }
      }
    });
    return button;
  }

  private void onShortcutCheckBoxChange() {
    boolean enabled = this.getShortcutCheckBox().isSelected();
    this.getShortcutDirectoryField().setEnabled(enabled);
    this.getShortcutDirectoryChooserButton().setEnabled(enabled);
    this.getShortcutTitleLabel().setEnabled(enabled);
  }

  private void onRootDirectoryChoose() {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (this.rootDirectory != null) {
      fileChooser.setCurrentDirectory(this.rootDirectory.toFile());
    }
    // The dialog is modal. Cancelling leaves rootDirectory and both fields unchanged.
    int option = fileChooser.showOpenDialog(this);
    if (option == JFileChooser.APPROVE_OPTION) {
      this.rootDirectory = fileChooser.getSelectedFile().toPath();
      this.updateRootDirectoryField();
    }
  }

  private void updateRootDirectoryField() {
    if (this.rootDirectory == null) {
      this.getRootDirectoryField().setText("");
    } else {
      this.getRootDirectoryField().setText(this.rootDirectory.toString());
    }
    // The final directory depends on the root, so it is recomputed on every root change.
    this.updateFinalInstallDirectoryField();
  }

  private JCheckBox getShortcutCheckBox() {
    if (this.shortcutCheckBox == null) {
      this.shortcutCheckBox = new JCheckBox("Instalar atalho na área de trabalho");
      this.shortcutCheckBox.setOpaque(false);
      // Starts selected, so a shortcut folder is required by default on systems that allow
      // shortcuts.
      this.shortcutCheckBox.setSelected(true);
      // Each toggle re-runs the enable/disable sync for the three shortcut controls.
      this.shortcutCheckBox.addActionListener(e -> this.onShortcutCheckBoxChange());
    }
    return this.shortcutCheckBox;
  }

  /**
   * Cached, unlike the root chooser, because onShortcutCheckBoxChange must disable the same
   * instance that is shown.
   */
  private JLabel getShortcutDirectoryChooserButton() {
    if (this.shortcutDirectoryChooserButton == null) {
      this.shortcutDirectoryChooserButton = new JLabel();
      URL url = InstallerFrame.class.getResource("/folder_icon_24.png");
      if (url != null) {
        ImageIcon icon = new ImageIcon(url);
        this.shortcutDirectoryChooserButton.setIcon(icon);
      }
      this.shortcutDirectoryChooserButton.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (e.getClickCount() == 1) {
            InstallerFrame.this.onShortcutDirectoryChoose();
          }
        }
      });
    }
    return this.shortcutDirectoryChooserButton;
  }

  private JLabel getShortcutTitleLabel() {
    if (this.shortcutTitleLabel == null) {
      this.shortcutTitleLabel = new JLabel("Atalho será criado em:");
    }
    return this.shortcutTitleLabel;
  }

  private void onShortcutDirectoryChoose() {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (this.shortcutDirectory != null) {
      fileChooser.setCurrentDirectory(this.shortcutDirectory.toFile());
    }
    int option = fileChooser.showOpenDialog(this);
    if (option == JFileChooser.APPROVE_OPTION) {
      // Cancelling keeps the previous folder, so the initial value from the constructor stays in
      // effect.
      this.shortcutDirectory = fileChooser.getSelectedFile().toPath();
      this.updateShortcutDirectoryField();
    }
  }

  private void updateShortcutDirectoryField() {
    if (this.shortcutDirectory == null) {
      this.getShortcutDirectoryField().setText("");
    } else {
      this.getShortcutDirectoryField().setText(this.shortcutDirectory.toString());
    }
  }

  private JButton getInstallButton() {
    JButton button = new JButton("Instalar");
    button.addActionListener(e -> this.onInstall());
    return button;
  }

  private void onInstall() {
    // Blocks only when shortcuts are allowed, the box is ticked and no folder is set. The frame
    // stays open so the user can fix it.
    if (this.os.allowsShortcut && this.getShortcutCheckBox().isSelected() && this.shortcutDirectory == null) {
      JOptionPane.showMessageDialog(null, this.config.requiredShortcutDirectory, "Atenção", JOptionPane.WARNING_MESSAGE);
      return;
    }
    // The frame is disposed before the listener runs, so the callback works without this window on
    // screen.
    this.dispose();
    if (this.listener != null) {
      // Follows the listener contract: a null shortcut path means no shortcut is wanted.
      if (this.getShortcutCheckBox().isSelected()) {
        this.listener.onInstall(this.rootDirectory, this.shortcutDirectory);
      } else {
        this.listener.onInstall(this.rootDirectory, null);
      }
    }
  }
}
