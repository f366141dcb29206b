/**
 * Stand-in da aplicação que o Launcher inicia com "java -jar app.<timestamp>.jar ...": escreve na saída
 * padrão cada argumento recebido, um por linha, e depois o marcador APP-VISIBLE
 * (Launcher.APP_VISIBLE_MARKER). Compilado em app.jar por stubs/storage.py.
 */
public class App {

	public static void main(String[] args) {
		for (String arg : args) {
			System.out.println(arg);
		}
		System.out.println("APP-VISIBLE");
	}

}
