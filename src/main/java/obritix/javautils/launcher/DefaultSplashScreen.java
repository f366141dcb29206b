/*
 * A white splash window shows a centred status message above a progress bar and implements the
 * SplashScreen callbacks. The getters create the label and the bar lazily, so the constructor and
 * every callback use the same two components.
 */
package obritix.javautils.launcher;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class DefaultSplashScreen extends SplashScreen {

	private JLabel messageLabel;
	private JProgressBar progressBar;

	public DefaultSplashScreen() {
		super();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel panel = new JPanel();
		// One growing column with 10-pixel margins: the first row (the label) takes any extra
		// height, and the second row (the bar) keeps its preferred height.
		panel.setLayout(new MigLayout("", "10[grow]10", "10[grow]10[]10"));
		panel.setBackground(Color.WHITE);
		panel.add(getMessageLabel(), "grow x, wrap");
		panel.add(getProgressBar(), "grow x");
		setContentPane(panel);
		setSize(450, 150);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		// The preferred width is pinned at 350 whatever the content asks for; only the height
		// comes from the layout.
		return new Dimension(350, dim.height);
	}

	public JLabel getMessageLabel() {
		if (messageLabel == null) {
			messageLabel = new JLabel();
			messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return messageLabel;
	}

	public JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setBorderPainted(false);
			progressBar.setForeground(new Color(100, 100, 255));
			progressBar.setBackground(Color.LIGHT_GRAY);
		}
		return progressBar;
	}

	@Override
	public void setMessage(String message) {
		getMessageLabel().setText(message);
	}

	/**
	 * Errors get no separate styling; they replace the label text exactly as setMessage does.
	 */
	@Override
	public void error(String message) {
		getMessageLabel().setText(message);
	}

	@Override
	public void setProgressBarIndeterminate(boolean indeterminate) {
		getProgressBar().setIndeterminate(indeterminate);
		// Switching mode resets the bar to 0 of 100, so later setProgressBarValue calls are read
		// as percentages.
		getProgressBar().setValue(0);
		getProgressBar().setMaximum(100);
	}

	@Override
	public void setProgressBarValue(int progress) {
		getProgressBar().setValue(progress);
	}

}
