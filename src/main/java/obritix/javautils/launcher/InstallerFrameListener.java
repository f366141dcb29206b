package obritix.javautils.launcher;

import java.nio.file.Path;

/**
 * Listener das ações da tela do instalador.
 *
 */
public interface InstallerFrameListener {

  /**
   * Método chamado quando o usuário confirma a instalação da aplicação
   *
   * @param rootDirectory Diretório raiz da instalação
   * @param shortcutDirectory Diretório do atalho a ser criado (ou null se a instalação não deve incluir um atalho)
   */
  void onInstall(Path rootDirectory, Path shortcutDirectory);
}
