package obritix.javautils.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import mslinks.ShellLink;

public class Installer extends Base {

	@Override
	protected void execute(String[] args, Config config, OS os) {
		// Obtém o diretório default para instalar o app
		final Path defaultRootDirectory = getDefaultRootDirectory(os);
		// Obtém o diretório default para o atalho
		final Path defaultDesktopDirectory = getDefaultDesktopDirectory(config);
		// Inicialização da interface
		InstallerFrame frame = new InstallerFrame(os, defaultRootDirectory, config, defaultDesktopDirectory, getIcon(),
				(rootDirectory, desktopInstallDir) -> {
					// Obtém o diretório no qual será instalado a partir do diretório de usuário (que
					// é selecionado no campo do instalador)
					final Path rootAppInstallDir = getRootAppDirectory(rootDirectory, config, os);
					// A instalação é uma tarefa custosa, por isso é feita em uma thread separada
					Thread thread = new Thread(() -> install(rootAppInstallDir, desktopInstallDir, config, os));
					thread.start();
				});
		frame.setVisible(true);
	}

	private void install(Path rootAppInstallDir, Path desktopInstallDir, Config config, OS os) {
		logger.info("Instalando a aplicação");
		SplashScreen splashScreen = buildSplashScreen(config);
		if (splashScreen != null) {
			SwingUtilities.invokeLater(() -> {
				splashScreen.setMessage("Instalando a aplicação...");
				splashScreen.setProgressBarIndeterminate(true);
				splashScreen.setVisible(true);
			});
		}
		// Informações que serão envidas para as telas de confirmação, para informar o
		// que foi instalado
		Path launcherPath = null;
		Path shortcutPath = null;
		boolean shortcutError = false;
		// Execução da instalação
		try {
			// Criação do diretório raiz, caso não exista
			if (!Files.exists(rootAppInstallDir)) {
				logger.info("Criando diretório: " + rootAppInstallDir);
				Files.createDirectory(rootAppInstallDir);
			}
			// Configura o arquivo de log dentro do diretório de instalação
			setFileLogger(rootAppInstallDir.resolve("installer.log"));
			// Diretório específico de instalação para o ambiente da instalação
			final Path environmentInstallDir = rootAppInstallDir.resolve(config.environment.acronym);
			if (!Files.exists(environmentInstallDir)) {
				logger.info("Criando diretório: " + environmentInstallDir);
				Files.createDirectory(environmentInstallDir);
			}

			final String storageRootUrl = config.environment.storageUrl;

			final String iconName = config.appAcronym + ".ico";
			// Path do Launcher que será utilizado no botão Executar
			launcherPath = environmentInstallDir.resolve(FileType.LAUNCHER.filename());

			// Download dos arquivos (ícone, launcher, app, parameters)
			download(splashScreen, storageRootUrl + iconName, environmentInstallDir.resolve(iconName), 1);
			download(splashScreen, storageRootUrl + FileType.LAUNCHER.filename(), launcherPath, 2);
			download(splashScreen, storageRootUrl + FileType.APP.filename(),
					environmentInstallDir.resolve(FileType.APP.filenameWithTimestamp()), 3);
			download(splashScreen, storageRootUrl + FileType.PARAMETERS.filename(),
					environmentInstallDir.resolve(FileType.PARAMETERS.filenameWithTimestamp()), 4);

			if (os.equals(OS.WINDOWS) && desktopInstallDir != null) {
				if (!Files.exists(desktopInstallDir)) {
					throw new IllegalStateException(
							"Diretório para instalar atalho inexistente: " + desktopInstallDir);
				}
				// Criação do atalho (Desktop)
				String shortcutFilename = config.appAcronym + "-" + config.environment.acronym + ".lnk";
				shortcutPath = desktopInstallDir.resolve(shortcutFilename);
				ShellLink sl = ShellLink.createLink(launcherPath.toString());
				sl.setName(config.appName + " - " + config.environment.acronym);
				Path icoPath = environmentInstallDir.resolve(iconName);
				sl.setIconLocation(icoPath.toString());
				logger.info("Criando atalho: " + shortcutPath);
				try {
					sl.saveTo(shortcutPath.toString());
				} catch (Exception e) {
					shortcutError = true;
					logger.log(Level.SEVERE, "Erro ao criar atalho", e.toString());
				}
			}
			if (splashScreen != null) {
				SwingUtilities.invokeLater(() -> splashScreen.dispose());
			}
		} catch (Exception e) {
			logException(e);
			showErrorAndExit(e.getMessage());
		} finally {
			if (splashScreen != null) {
				SwingUtilities.invokeLater(() -> splashScreen.dispose());
			}
		}
		// Inicialização do frame de sucesso
		final Path finalLauncherPath = launcherPath;
		InstallerSuccessFrame frame = new InstallerSuccessFrame(config, getIcon(), launcherPath, shortcutPath,
				shortcutError, () -> onExecute(finalLauncherPath));
		SwingUtilities.invokeLater(() -> frame.setVisible(true));
	}

	private void download(SplashScreen splashScreen, String fileUrl, Path target, int current) {
		if (splashScreen != null) {
			SwingUtilities.invokeLater(() -> splashScreen.setMessage("Baixando arquivos (" + current + "/4)"));
		}
		download(splashScreen, fileUrl, target);
	}

	/**
	 * Diretório default para instalar o atalho da aplicação: o primeiro dos
	 * diretórios configurados que existir no home do usuário; se nenhum existir,
	 * retorna nulo (onde não será criado atalho)
	 * 
	 * @param config Configuração
	 * @return Path do diretório default para instalar o atalho
	 */
	private Path getDefaultDesktopDirectory(Config config) {
		for (String desktopDirName : config.desktopDirectories) {
			Path desktopDirectory = Paths.get(getUserHome(), desktopDirName);
			if (desktopDirectory.toFile().exists()) {
				logger.info("Diretório default para atalho localizado: " + desktopDirectory);
				return desktopDirectory;
			} else {
				logger.info("Diretório para atalho inexistente: " + desktopDirectory);
			}
		}
		return null;
	}

	/**
	 * Path default no qual será instalado a aplicação (não necessariamente é o
	 * mesmo usado para instalar de fato). Normalmente é o diretório do usuário.
	 * 
	 * @param os Sistema operacional
	 * @return Path default, onde será instalado a aplicação
	 */
	protected Path getDefaultRootDirectory(OS os) {
		return Paths.get(getUserHome());
	}

	/**
	 * Retornar o diretório raiz no qual será instalado o app a partir do diretório
	 * raiz de um usuário normalmente. Ex: rootDirectory='/home/user' ->
	 * ${rootDir}/${acronym} -> '/home/user/APP'. O caminho final é definido por
	 * 'OS#resolvePath(Path,String)'.
	 * 
	 * @param rootDirectory Diretório raiz de um usuário, normalmente é o diretório
	 *                      de usuário
	 * @param config        Configuração
	 * @param os            Sistema operacional
	 * @return Path no qual a aplicação será instalada
	 */
	protected final Path getRootAppDirectory(Path rootDirectory, Config config, OS os) {
		if (!Files.exists(rootDirectory)) {
			throw new IllegalStateException("Diretório raiz inexistente: " + rootDirectory);
		}
		return os.resolvePath(rootDirectory, config.appAcronym);
	}

	private void onExecute(Path launcherPath) {
		List<String> params = new ArrayList<>();
		Collections.addAll(params, Base.JAR_CMD);
		params.add(launcherPath.toString());

		StringJoiner stringJoiner = new StringJoiner(" ");
		for (String param : params) {
			stringJoiner.add(param);
		}
		logger.info("Executando: " + stringJoiner);
		try {
			ProcessBuilder builder = new ProcessBuilder(params);
			builder.directory(launcherPath.getParent().toFile());
			builder.start();
		} catch (Exception e) {
			logException(e);
			showErrorAndExit(e.getMessage());
		}
		System.exit(0);
	}

	public static void main(String[] args) {
		Installer installer = new Installer();
		installer.start(args);
	}

}
