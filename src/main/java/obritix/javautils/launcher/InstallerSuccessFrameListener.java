package obritix.javautils.launcher;

/**
 * Listener das ações da tela de sucesso da instalação.
 *
 */
public interface InstallerSuccessFrameListener {

  /**
   * Método chamado quando o usuário decide executar o Launcher após uma instalação bem sucedida.
   */
  void onExecute();
}
