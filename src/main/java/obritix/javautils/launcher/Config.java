package obritix.javautils.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class Config {

	/**
	 * Ambiente atual
	 */
	public final Environment environment;

	/**
	 * Sigla da aplicação que está sendo executada pelo Launcher
	 */
	public final String appAcronym;

	/**
	 * Nome da aplicação que está sendo executada pelo Launcher
	 */
	public final String appName;

	/**
	 * Lista de diretórios que será criado o atalho no Desktop caso exista, o
	 * primeiro diretório encontrado será usado.
	 */
	public final List<String> desktopDirectories;

	/**
	 * Nome do recurso que contém o ícone.
	 */
	public final String resourceIconName;

	/**
	 * Texto exibido após a instalação para informar que o atalho foi criado com
	 * sucesso.
	 */
	public final String successShortcutMessage;

	/**
	 * Texto exibido após a instalação para informar que não foi possível criar o
	 * atalho.
	 */
	public final String failureShortcutMessage;

	/**
	 * Texto exibido após a instalação para informar que aplicação foi instalada
	 * com sucesso.
	 */
	public final String successInstallMessage;

	/**
	 * Título exibido na janela de confirmação informando que aplicação instalada
	 * com sucesso.
	 */
	public final String successInstallTitle;

	/**
	 * Texto exibido para informar que a instalação será feita no Desktop mas o
	 * diretório do Desktop não foi localizado.
	 */
	public final String requiredShortcutDirectory;

	/**
	 * Texto exibido no botão para executar a aplicação com os argumentos passados
	 * pelo usuário.
	 */
	public final String executeAppButtonText;

	/**
	 * Charset utilizado nos parametros enviados para a aplicação, exemplo:
	 * "ISO-8859-1" ou "UTF-8"
	 */
	public final String parametersChartset;

	public Config(String appAcronym, String appName, Environment environment, List<String> desktopDirectories,
			String resourceIconName, String successShortcutMessage, String failureShortcutMessage,
			String successInstallMessage, String successInstallTitle, String requiredShortcutDirectory,
			String executeAppButtonText, String parametersChartset) {
		this.environment = environment;
		this.appAcronym = appAcronym;
		this.appName = appName;
		this.desktopDirectories = desktopDirectories;
		this.resourceIconName = resourceIconName;
		this.successShortcutMessage = successShortcutMessage;
		this.failureShortcutMessage = failureShortcutMessage;
		this.successInstallMessage = successInstallMessage;
		this.successInstallTitle = successInstallTitle;
		this.requiredShortcutDirectory = requiredShortcutDirectory;
		this.executeAppButtonText = executeAppButtonText;
		this.parametersChartset = parametersChartset;
	}

	/**
	 * Retorno essencial para a instalação, está fortemente acoplado ao formato,
	 * nome dos campos do 'config.json' Carrega as propriedades necessárias para a
	 * configuração do sistema como, por exemplo, o ambiente atual de execução.
	 * 
	 * @return Configuração com as propriedades, caso contrário irá lançar uma
	 *         exception
	 * @throws IOException
	 */
	public static Config load(Logger logger) throws IOException {
		// Carrega as propriedades do arquivo config.json
		logger.info("Carregando 'config.json'...");
		InputStream inputStream = Config.class.getResourceAsStream("/config.json");
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		inputStreamReader.close();
		inputStream.close();
		JSONObject jsonObject = new JSONObject(sb.toString());

		String appAcronym = jsonObject.getString("appAcronym");
		logger.info("appAcronym: " + appAcronym);

		String defaultEnvironment = jsonObject.getString("defaultEnvironment");
		logger.info("defaultEnvironment: " + defaultEnvironment);

		// Busca o ambiente definido como default
		Environment environment = null;
		JSONArray environments = jsonObject.getJSONArray("environments");
		for (int i = 0; i < environments.length(); i++) {
			JSONObject env = environments.getJSONObject(i);
			final String acronym = env.getString("acronym");
			if (acronym.equals(defaultEnvironment)) {
				logger.info("Carregando propriedades do ambiente '" + defaultEnvironment + "' carregadas...");
				final String name = env.getString("name");
				logger.info("name: " + name);
				final String storageUrl = env.getString("storageUrl");
				logger.info("storageUrl: " + storageUrl);
				environment = new Environment(acronym, name, storageUrl);
				logger.info("Ambiente '" + defaultEnvironment + "' carregado.");
				break;
			}
		}
		if (environment == null) {
			logger.severe(defaultEnvironment + " não localizado.");
			throw new IllegalStateException("Ambiente não localizado no config.json");
		}

		List<String> desktopDirectories = new ArrayList<>();
		if (jsonObject.has("desktopDirectories")) {
			JSONArray desktopDirectoriesArray = jsonObject.getJSONArray("desktopDirectories");
			for (int i = 0; i < desktopDirectoriesArray.length(); i++) {
				final String dir = desktopDirectoriesArray.getString(i);
				logger.info(String.format("Diretório para atalho (%s): %s", i + 1, dir));
				desktopDirectories.add(dir);
			}
		}

		String appName = getStringFrom(logger, jsonObject, "appName");
		String resourceIconName = getStringFrom(logger, jsonObject, "resourceIconName");
		String successShortcutMessage = getStringFrom(logger, jsonObject, "successShortcutMessage");
		String failureShortcutMessage = getStringFrom(logger, jsonObject, "failureShortcutMessage");
		String successInstallMessage = getStringFrom(logger, jsonObject, "successInstallMessage");
		String successInstallTitle = getStringFrom(logger, jsonObject, "successInstallTitle");
		String requiredShortcutDirectory = getStringFrom(logger, jsonObject, "requiredShortcutDirectory");
		String executeAppButtonText = getStringFrom(logger, jsonObject, "executeAppButtonText");
		String parametersChartset = null;
		if (jsonObject.has("parametersChartset")) {
			parametersChartset = getStringFrom(logger, jsonObject, "parametersChartset");
		}

		return new Config(appAcronym, appName, environment, Collections.unmodifiableList(desktopDirectories),
				resourceIconName, successShortcutMessage, failureShortcutMessage, successInstallMessage, successInstallTitle,
				requiredShortcutDirectory, executeAppButtonText, parametersChartset);
	}

	private static String getStringFrom(Logger logger, JSONObject jsonObject, String key) {
		final String value = jsonObject.getString(key);
		logger.info(key + ": " + value);
		return value;
	}

}
