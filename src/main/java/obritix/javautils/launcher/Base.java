package obritix.javautils.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

abstract class Base {

	protected static final Logger logger = Logger.getLogger("Launcher");

	protected static final String[] JAR_CMD = { "java", "-jar" };

	private Config config;
	private String version;

	public Base() {
		logger.setUseParentHandlers(false);
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new LoggerFormatter());
		logger.addHandler(consoleHandler);
	}

	/**
	 * Carrega a versão do launcher a partir do arquivo version.properties
	 * 
	 * @throws IOException
	 */
	protected void loadVersionProperties() throws IOException {
		logger.info("Carregando arquivo de versão...");
		Properties properties = new Properties();
		properties.load(Installer.class.getResourceAsStream("/version.properties"));
		this.version = properties.getProperty("version");
		logger.info("Versão do launcher: " + version);
	}

	protected String getVersion() {
		return version;
	}

	/**
	 * Inicia uma implementação padrão de splash screen que por sua vez será
	 * atualizada conforme o seu preenchimento é atualizado
	 * 
	 * @param config Configuração com propriedades, como URL de storage, logo,
	 *               mensagens, etc
	 * @return Splash screen
	 */
	protected SplashScreen buildSplashScreen(Config config) {
		DefaultSplashScreen splashScreen = new DefaultSplashScreen();
		ImageIcon icon = getIcon();
		if (icon != null) {
			splashScreen.setIconImage(icon.getImage());
		}
		splashScreen.setTitle(config.appAcronym + " - " + config.environment.acronym);
		splashScreen.setLocationRelativeTo(null);
		return splashScreen;
	}

	/**
	 * Método responsável por iniciar a aplicação
	 * 
	 * @param args Parâmetros opcionais do custom installer
	 */
	public final void start(String[] args) {
		try {
			// Versão
			loadVersionProperties();
			// Carga das propriedades
			config = Config.load(logger);
			// Checa a versão do Java
			String javaVersion = System.getProperty("java.version");
			if (javaVersion == null) {
				throw new IllegalStateException("Não foi possível obter a versão do Java");
			}
			logger.info("Java version: " + javaVersion);
			OS os = OS.getOS();
			if (os == null) {
				throw new IllegalStateException("Não foi possível obter o sistema operacional.");
			}
			execute(args, config, os);
		} catch (Exception e) {
			logException(e);
			showErrorAndExit(e.getMessage());
		}
	}

	/**
	 * Ícone carregado a partir do config
	 * 
	 * @return Ícone
	 */
	protected ImageIcon getIcon() {
		final URL url = getClass().getResource("/" + config.resourceIconName);
		if (url != null) {
			return new ImageIcon(url);
		} else {
			return null;
		}
	}

	/**
	 * Abstração do método principal do sistema
	 * 
	 * @param args   Parâmetros opcionais do custom installer
	 * @param config Configuração com propriedades, como URL de storage, logo,
	 *               mensagens, etc
	 * @param os     Sistema operacional
	 * @throws Exception
	 */
	protected abstract void execute(String[] args, Config config, OS os) throws Exception;

	/**
	 * Exibe a mensagem de erro gerada e finaliza o custom installer
	 * 
	 * @param message Mensagem de erro
	 */
	protected final void showErrorAndExit(String message) {
		try {
			SwingUtilities
					.invokeAndWait(() -> JOptionPane.showMessageDialog(null, message, "Erro", JOptionPane.ERROR_MESSAGE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(1);
	}

	/**
	 * Trata a exception gerada, buscando todas as suas causas e exibindo as
	 * stackTraces completas
	 * 
	 * @param e Exception
	 */
	protected final void logException(Exception e) {
		Throwable cause = e;
		while (cause != null) {
			logger.severe(cause.getMessage());
			for (StackTraceElement stackTraceElement : cause.getStackTrace()) {
				logger.severe(stackTraceElement.toString());
			}
			cause = cause.getCause();
		}
	}

	/**
	 * Path do usuário atual (utilizando a system property "user.home")
	 * 
	 * @return Path do usuário atual
	 */
	protected String getUserHome() {
		String userHome = System.getProperty("user.home");
		if (userHome == null) {
			throw new IllegalStateException(
					"Não foi possível obter o home do usuário utilizando a propriedade 'user.home'.");
		}
		return userHome;
	}

	/**
	 * Insere o arquivo de log passado como argumento utilizado pelo logger
	 * 
	 * @param fileLog Arquivo de log
	 * @throws IOException
	 */
	protected final void setFileLogger(final Path fileLog) throws IOException {
		FileHandler fileHandler = new FileHandler(fileLog.toString());
		fileHandler.setFormatter(new LoggerFormatter());
		logger.addHandler(fileHandler);
	}

	/**
	 * Download de um arquivo para um determinado destino
	 * 
	 * @param splashScreen Splash screen atualizado de acordo com o download do
	 *                     arquivo
	 * @param fileUrl      URL do arquivo para realizar download
	 * @param target       Arquivo de destino
	 */
	protected final void download(final SplashScreen splashScreen, final String fileUrl, final Path target) {
		logger.info("Iniciando download '" + fileUrl + "' para '" + target + "'");
		URLConnection connection = null;
		try {
			URL url = new URL(fileUrl);
			connection = url.openConnection();
		} catch (Exception e1) {
			throw new IllegalStateException("Erro ao realizar download: " + fileUrl, e1);
		}

		try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(target.toFile()),
						1024);) {
			if (splashScreen != null) {
				SwingUtilities.invokeLater(() -> splashScreen.setProgressBarIndeterminate(false));
			}
			double completeFileSize = connection.getContentLength();
			byte[] data = new byte[1024];
			double downloadedFileSize = 0d;
			int bytesRead;
			while ((bytesRead = in.read(data, 0, 1024)) >= 0) {
				downloadedFileSize = downloadedFileSize + bytesRead;
				// Percentual (0-100) para a barra de progresso
				final int currentProgress = (int) ((downloadedFileSize * 100) / completeFileSize);
				if (splashScreen != null) {
					SwingUtilities.invokeLater(() -> splashScreen.setProgressBarValue(currentProgress));
				}
				bout.write(data, 0, bytesRead);
			}
			logger.info("Download '" + fileUrl + "' finalizado com sucesso");
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao realizar download: " + fileUrl, e);
		}
	}

}
