/*
 * Base window for showing launcher progress. Subclasses supply the message, error and progress-bar
 * display, while setIcon loads the window icon from a URL.
 */
package obritix.javautils.launcher;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public abstract class SplashScreen extends JFrame {
    public abstract void setMessage(String message);

    public abstract void error(String message);

    public abstract void setProgressBarIndeterminate(boolean value);

    public abstract void setProgressBarValue(int i);

    public void setIcon(URL url) {
        ImageIcon icon = new ImageIcon(url);
        this.setIconImage(icon.getImage());
    }
}
