/*
 * Loads a properties file over a URL built from a host prefix and exposes launcher settings from
 * it. Message and file-name getters fall back to built-in Portuguese defaults. Server hosts are
 * mandatory and keyed by environment. load is the only way to build an instance, and each getter
 * then reads the already loaded Properties.
 */
package obritix.javautils.launcher;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;

public class LauncherProperties {

    public static final String SHORTCUT_CREATION_MESSAGE_PROPERTY = "shortcutCreationMessage";
    public static final String SHORTCUT_CREATION_SUCCESS_MESSAGE_PROPERTY = "shortcutCreationSuccessMessage";
    public static final String SHORTCUT_CREATION_ERROR_MESSAGE_PROPERTY = "shortcutCreationErrorMessage";
    public static final String LAUNCHER_FILENAME_PROPERTY = "launcherFilename";
    public static final String LAUNCHER_PROPERTIES_FILE = "launcher.properties";

    private final Properties properties;
    /**
     * Kept so that mandatory-property errors can name the file that lacked the key.
     */
    private final String propertiesUrl;
    private final Logger logger;

    private LauncherProperties(Properties properties, String propertiesUrl, Logger logger) {
        this.properties = properties;
        this.propertiesUrl = propertiesUrl;
        this.logger = logger;
    }

    public static LauncherProperties load(String host, Logger logger) {
        String propertiesUrl = host + LAUNCHER_PROPERTIES_FILE;
        logger.info("launcherPropertiesUrl: " + propertiesUrl);

        Properties properties = new Properties();
        try {
            URL url = new URL(propertiesUrl);
            // Read through a UTF-8 reader rather than Properties.load(InputStream), which assumes
            // ISO-8859-1, so accented messages survive.
            properties.load(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, whether a malformed URL or an I/O error, becomes an unchecked
            // exception, so no partially loaded instance is returned.
            throw new IllegalStateException("Não foi possível carregar o arquivo de propriedades: " + propertiesUrl, e);
        }
       
        return new LauncherProperties(properties, propertiesUrl, logger);
    }

    /**
     * Unlike getProperty, a missing key is fatal; an empty value still counts as present.
     */
    private String getMandatoryProperty(String property) {
        String value = properties.getProperty(property);
        if (value == null) {
            throw new IllegalStateException("A propriedade " + property + " não foi definida no arquivo de properties: " + propertiesUrl);
        }
        return value;
    }

    private String getProperty(String property, String defaultValue) {
        String value = properties.getProperty(property);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public String getLauncherFileName() {
        return getProperty(LAUNCHER_FILENAME_PROPERTY, "instalador.jar");
    }

    public String getShortcutCreationMessage() {
        return getProperty(SHORTCUT_CREATION_MESSAGE_PROPERTY, "Criando ícone na área de trabalho...");
    }

    public String getShortcutCreationSuccessMessage() {
        return getProperty(SHORTCUT_CREATION_SUCCESS_MESSAGE_PROPERTY, "Ícone criado com sucesso na sua área de trabalho.");
    }

    public String getShortcutCreationErrorMessage(String jarPath) {
        // The default uses %1$s for the jar path. A custom message may omit it, since
        // String.format ignores unused arguments, but any literal percent sign must be written as
        // %%.
        String message = getProperty(SHORTCUT_CREATION_ERROR_MESSAGE_PROPERTY, "Não foi possível criar o atalho para o arquivo '%1$s' na sua área de trabalho.\nSerá necessário criar manualmente.");
        return String.format(message, jarPath);
    }

    /**
     * The environment selects the key, e.g. "prod" reads serverHost.prod.
     */
    public String getServerURL(String environment) {
        return getMandatoryProperty("serverHost."+environment);
    }
}
