/*
 * Runs as a launcher process. It finds its own directory, makes sure the application JAR and a
 * JSON parameters file there are current, starts the application as a child process, and exits
 * once the child reports it is visible. In normal mode, the newest local copy of each file is kept
 * if its MD5 matches the digest published on the environment's storage URL. Otherwise the old
 * copies are deleted and a fresh one is downloaded. With launcher-cached, the newest local files
 * are used with no network access. The parameters file supplies the environment's arguments, and a
 * StreamLogger thread watches the child's standard error while the main thread reads its standard
 * output.
 */
package obritix.javautils.launcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe responsável por executar a aplicação e atualizá-la por versões.
 *
 */
public class Launcher extends Base {

  /**
   * Must equal the protocolVersion string in the parameters file. Any other value makes
   * buildParameters show the file's own warning and exit.
   */
  private static final String PROTOCOL_VERSION = "5";

  /**
   * Matched by prefix and split on ':', so launcher-debug:5005 turns on debugging with port 5005.
   */
  private static final String ARG_LAUNCHER_DEBUG = "launcher-debug";
  private static final String ARG_LAUNCHER_CACHED = "launcher-cached";

  /**
   * Line the application prints on standard output to signal that it is visible; reading it ends
   * the launcher.
   */
  public static final String APP_VISIBLE_MARKER = "APP-VISIBLE";

  private static final String APP_EXE_ERROR_MSG = "Ocorreu um erro ao executar a aplicação: ";

  @Override
  protected void execute(String[] args, Config config, OS os) {

    // Mensagem inicial
    logger.info("Atualizando a aplicação");
    if (args.length > 0) {
      logger.info("Argumentos recebidos:");
      for (String arg : args) {
        logger.info("   " + arg);
      }
    } else {
      logger.info("Nenhum argumento recebido.");
    }

    // Construção e exibição do SplashScreen, se houver
    SplashScreen splashScreen = this.buildSplashScreen(config);
    if (splashScreen != null) {
      // Splash changes are queued with invokeLater so that Swing calls run on the event dispatch
      // thread. Every later splash update does the same.
      SwingUtilities.invokeLater(() -> {
        splashScreen.setProgressBarIndeterminate(true);
        splashScreen.setVisible(true);
      });
    }

    try {
      Path environmentDir;
      // Obtém diretório em que o JAR (executável) está sendo executado
      try {
        // The code source this class was loaded from, turned into a path. Its parent is the
        // directory holding the JAR and the files managed below.
        final Path executingJar = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        environmentDir = executingJar.getParent();
      } catch (Exception e) {
        logger.severe("Não foi possível descobrir o diretório do JAR em execução: "
                + e.getMessage() + ". Será utilizado o workingDirectory do Java.");
        // Fallback when the location cannot be resolved, for example when the code source URI
        // cannot be turned into a path.
        environmentDir = Paths.get(System.getProperty("user.dir"));
      }
      logger.info("environmentDirectory: " + environmentDir);
      if (!Files.exists(environmentDir)) {
        throw new IllegalStateException("Diretório inexistente: " + environmentDir);
      }

      // Trocar arquivo de log
      this.setFileLogger(environmentDir.resolve("launcher.log"));

      // Obter argumentos relacionados ao Launcher
      boolean cached = false;
      boolean debug = false;
      String debugPort = "";
      List<String> receivedParameters = new ArrayList<>();
      // Launcher arguments are consumed here. All other arguments keep their order and are
      // appended after the parameters from the file.
      for (String arg : args) {
        if (arg.startsWith(ARG_LAUNCHER_DEBUG)) {
          String[] split = arg.split(":");
          // Exemplo de argumento:
          // launcher-debug:5005
          // O segundo campo é a porta do debug.
          if (split.length == 2) {
            debug = true;
            debugPort = split[1];
          }
        } else if (arg.equals(ARG_LAUNCHER_CACHED)) {
          cached = true;
        } else {
          receivedParameters.add(arg);
        }
      }

      Path appJarFile;
      Path parametersFile;
      if (!cached) {
        // Atualizar JAR e Parâmetros
        if (splashScreen != null) {
          SwingUtilities.invokeLater(() -> {
            splashScreen.setMessage("Atualizando a aplicação...");
          });
        }
        logger.info("Verificando se exista atualização para a aplicação...");
        // Both files go through the same check-or-download path. An exception from either aborts
        // the launch and reaches the catch below.
        appJarFile = updateFile(splashScreen, environmentDir, config, FileType.APP);
        parametersFile = updateFile(splashScreen, environmentDir, config, FileType.PARAMETERS);
      } else {
        // Apenas pegar a última versão
        appJarFile = getLastFile(environmentDir, FileType.APP);
        parametersFile = getLastFile(environmentDir, FileType.PARAMETERS);
        if (appJarFile == null) {
          throw new IllegalStateException(APP_EXE_ERROR_MSG + "ERROR-007");
        }
      }

      // Executar JAR
      logger.info("Abrindo a aplicação...");
      if (splashScreen != null) {
        SwingUtilities.invokeLater(() -> {
          splashScreen.setMessage("Abrindo a aplicação...");
        });
      }
      // Command order is JAR_CMD, the optional JDWP agent, the JAR path, the file parameters, then
      // the pass-through arguments.
      List<String> params = new ArrayList<>();
      Collections.addAll(params, JAR_CMD);
      if (debug) {
        // suspend=y makes the child JVM wait until a debugger attaches on debugPort before
        // running.
        params.add(String.format("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=%s", debugPort));
      }
      params.add(appJarFile.toString());
      params.addAll(buildParameters(parametersFile, config));
      params.addAll(receivedParameters);
      // The joined string is only for the log. ProcessBuilder receives the list, so an argument
      // containing spaces stays one argument.
      StringJoiner stringJoiner = new StringJoiner(" ");
      for (String param : params) {
        stringJoiner.add(param);
      }
      logger.info("Executando: " + stringJoiner);
      ProcessBuilder builder = new ProcessBuilder(params);
      Process process = builder.start();

      // Verifica o que está sendo impresso na saída de erro
      StreamLogger errorReader = new StreamLogger(splashScreen, process.getErrorStream());
      errorReader.start();

      // Aguarda o marcador de aplicação visível no canal de saída
      try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        // Stops at the marker or when the child closes its output, whichever comes first. Earlier
        // lines are only logged.
        while ((line = br.readLine()) != null && !line.equals(APP_VISIBLE_MARKER)) {
          logger.info("App output: " + line);
        }
      }
      // Finaliza Launcher
      System.exit(0);
    } catch (Exception e) {
      logException(e);
      this.showErrorAndExit(e.getMessage());
    } finally {
      if (splashScreen != null) {
        SwingUtilities.invokeLater(splashScreen::dispose);
      }
    }
  }

  private Path updateFile(SplashScreen splashScreen, Path environmentDir, Config config, FileType fileType) throws Exception {
    String storageRootUrl = config.environment.storageUrl;
    // The local copies in sorted order; the last one is treated as the current file.
    List<Path> filesInDirectory = getFilesInDirectory(environmentDir, fileType);
    if (filesInDirectory.size() > 0) {
      // Verificar se exite o arquivo e ele tem o MD5 correto
      logger.info(fileType + " localizado no diretório.");
      Path file = filesInDirectory.get(filesInDirectory.size() - 1);
      // pegar md5
      String correctMd5 = getMd5FromUrl(storageRootUrl + fileType.md5filename());
      logger.info("MD5 esperado: " + correctMd5);
      // gerar md5 do arquivo
      logger.info("Gerando MD5 do arquivo...");
      // printHexBinary gives upper-case hex and getMd5FromUrl lower-cases the remote text, so a
      // local AB12… becomes ab12… before the comparison.
      String md5File = getMd5(file).toLowerCase();
      logger.info("MD5 do arquivo: " + md5File);
      // verificar md5
      if (correctMd5.equals(md5File)) {
        logger.info("MD5 correto");
        return file;
      } else {
        logger.info("MD5s não são iguais");
      }
    }
    // Reached after a mismatch or when no copy exists; in the latter case there is nothing to
    // delete.
    if (filesInDirectory.size() > 0) {
      // limpar arquivo com versão antiga
      logger.info("Apagando arquivos antigos...");
      for (Path oldFile : filesInDirectory) {
        logger.info("Apagando: " + oldFile.toString());
        try {
          // A failed delete is only logged, so the file can still show up in the next listing.
          Files.delete(oldFile);
        } catch (Exception e) {
          logger.info("Erro ao apagar o arquivo: " + oldFile);
        }
      }
    }
    // baixar
    logger.info("Atualizando versão...");
    Path file = environmentDir.resolve(fileType.filenameWithTimestamp());
    // The remote name comes from filename(), while the local name comes from
    // filenameWithTimestamp().
    download(splashScreen, storageRootUrl + fileType.filename(), file);
    logger.info("Download do arquivo atualizado realizado com sucesso.");
    return file;
  }

  private List<Path> getFilesInDirectory(Path dir, FileType fileType) throws IOException {
    // Keeps regular files whose lower-cased name starts with the type's prefix and ends with its
    // extension, sorted in natural Path order.
    return Files.list(dir)
        .filter(file -> Files.isRegularFile(file))
        // Ignorar case-sensitive nas verificações
        .filter(path -> path.getFileName().toString().toLowerCase().startsWith(fileType.prefix))
        .filter(path -> path.getFileName().toString().toLowerCase().endsWith(fileType.extension))
        .sorted()
        .collect(Collectors.toList());
  }

  private Path getLastFile(Path dir, FileType fileType) throws IOException {
    List<Path> files = getFilesInDirectory(dir, fileType);
    // Returns null when no file matches, which the caller treats as a missing JAR.
    return files.isEmpty() ? null : files.get(files.size() - 1);
  }

  private String getMd5FromUrl(String md5Url) {
    logger.info("Obtendo MD5 de '" + md5Url + "'...");
    try {
      URL url = new URL(md5Url);
      URLConnection connection = url.openConnection();

      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder response = new StringBuilder();

      String inputLine;

      // readLine drops line breaks, so a digest file with a trailing newline still matches. Any
      // other text in it makes the comparison fail.
      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();
      return response.toString().toLowerCase();
    } catch (Exception e) {
      // Any network or parse failure is rethrown as IllegalStateException, which ends the launch
      // in execute's catch block.
      throw new IllegalStateException("Não foi possível obter o md5: " + md5Url, e);
    }
  }

  private String getMd5(Path path) {
    try (FileInputStream fis = new FileInputStream(path.toFile())) {
      MessageDigest md = MessageDigest.getInstance("MD5");

      // Read file data and update in message digest
      byte[] dataBytes = new byte[1024];

      int nread;

      // Hashes in 1024-byte chunks, so memory use does not grow with the file size.
      while ((nread = fis.read(dataBytes)) != -1) {
        md.update(dataBytes, 0, nread);
      }

      byte[] mdbytes = md.digest();

      return DatatypeConverter.printHexBinary(mdbytes);
    } catch (Exception e) {
      throw new IllegalStateException("Não foi possível obter o md5: " + path.toString(), e);
    }
  }

  private List<String> buildParameters(Path parametersFile, Config config) throws IOException, InterruptedException, InvocationTargetException {
    List<String> params = new ArrayList<>();
    logger.info("Lendo parâmetros...");
    Charset charset = StandardCharsets.UTF_8;
    // Without a configured name, or when Charset.forName rejects it, UTF-8 is used.
    if(config.parametersChartset != null) {
      logger.info("Instanciando chartset: " + config.parametersChartset);
      try {
        charset = Charset.forName(config.parametersChartset);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Erro ao instanciar chartset", e);
        charset = StandardCharsets.UTF_8;
      }
    }
    logger.info("Chartset utilizado: " + charset.name());
    StringBuilder json = new StringBuilder();
    // Lines are joined with no separator. This is enough for JSON, where line breaks only matter
    // as whitespace between tokens.
    for (String line : Files.readAllLines(parametersFile, charset)) {
      json.append(line);
    }
    JSONObject jsonObject = new JSONObject(json.toString());
    String protocolVersion = jsonObject.getString("protocolVersion");
    if (!PROTOCOL_VERSION.equals(protocolVersion)) {
      String wrongProtocolVersionMessage = jsonObject.getString("wrongProtocolVersionMessage");
      // invokeAndWait blocks until the dialog is dismissed, and only then does the JVM exit.
      SwingUtilities.invokeAndWait(() -> {
        JOptionPane.showMessageDialog(null, wrongProtocolVersionMessage, config.appAcronym, JOptionPane.WARNING_MESSAGE);
      });
      System.exit(0);
    }
    JSONObject environments = jsonObject.getJSONObject("environments");
    // environments maps each environment acronym to an array of argument strings. A missing key
    // throws and aborts the launch.
    JSONArray array = environments.getJSONArray(config.environment.acronym);
    for (int i = 0; i < array.length(); i++) {
      String param = array.getString(i);
      // Placeholders are replaced with the environment acronym and then with the launcher version.
      param = Replacement.LAUNCHER_ENV.replace(param, config.environment.acronym);
      param = Replacement.LAUNCHER_VERSION.replace(param, getVersion());
      params.add(param);
      logger.info("parâmetro " + (i + 1) + ": " + param);
    }
    return params;
  }

  /**
   * Responsável por verificar a saída de erro do output do JAR.
   * Caso haja ocorrência de algum erro, a aplicação o escreverá na saída
   * de erro padrão.
   * <p>
   * Essa classe manipulará a threads do SplashScreen (fechando-o),
   * e a dessa classe não será finalizada até que a leitura da stream
   * de erro tenha sido finalizada, o que significa que o BufferedReader
   * terá lido a stream até o final, fechando a thread após isso.
   *
   */
  static class StreamLogger extends Thread {
    final SplashScreen splashScreen;
    final InputStream errorStream;

    StreamLogger(SplashScreen splashScreen, InputStream errorStream) {
      this.splashScreen = splashScreen;
      this.errorStream = errorStream;
    }

    // Roda em uma thread separada, dentro dessa classe
    @Override
    public void run() {
      boolean hasError = false;
      try (BufferedReader br = new BufferedReader(new InputStreamReader(errorStream))) {
        String line;
        // Any line on standard error counts as an error, warnings included. The loop ends only
        // when the stream reaches its end.
        while ((line = br.readLine()) != null) {
          logger.severe(line);
          hasError = true;
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      // On error, the splash is closed and an error dialog is queued on the event dispatch thread.
      if (hasError) {
        if (splashScreen != null) {
          splashScreen.dispose();
        }
        SwingUtilities.invokeLater(() -> {
          JOptionPane.showMessageDialog(null, "Ocorreu erro ao abrir a aplicação", "Erro", JOptionPane.ERROR_MESSAGE);
        });
      }
    }
  }

  public static void main(String[] args) {
    Launcher launcher = new Launcher();
    // start receives the raw command-line arguments, and this class's execute does the launching.
    launcher.start(args);
  }
}
