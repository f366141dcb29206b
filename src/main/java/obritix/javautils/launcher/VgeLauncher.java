/*
 * Adapts the generic Launcher to one application by supplying its splash screen, fixed name
 * strings, default URL and environment, and command-line parameters; main passes its arguments to
 * the inherited start method.
 */
package obritix.javautils.launcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Classe responsável por lançar o VGE
 *
 */
public class VgeLauncher extends Launcher {

	@Override
	protected SplashScreen buildSplashScreen() {
		DefaultSplashScreen splashScreen = new DefaultSplashScreen();
		URL url = VgeLauncher.class.getResource("/vge-16x16.gif");
		ImageIcon icon = new ImageIcon(url);
		splashScreen.setIconImage(icon.getImage());
		splashScreen.setTitle("VGE");
		return splashScreen;
	}

	@Override
	protected String getApplicationAcronym() {
		return "vge";
	}

	@Override
	protected String getAppURL() {
		return "http://launcher-host.example:18080/vge";
	}

	@Override
	protected String getDefaultEnvironment() {
		return "prd";
	}

	@Override
	protected String getLinkName() {
		return "VGE";
	}

	@Override
	protected List<String> buildParameters(String serverHost, String launcherVersion) {
		List<String> params = new ArrayList<String>();
		params.add("--server_url csbase://" + serverHost);
		params.add("--extension_prefix /conf/vge/ext/");
		params.add("--locale pt_BR");
		// The launcher's own version is passed on to the application.
		params.add("--launcher " + launcherVersion);
		return params;
	}

	public static void main(String[] args) throws Exception {
		VgeLauncher launcher = new VgeLauncher();
		launcher.start(args);
	}

}
