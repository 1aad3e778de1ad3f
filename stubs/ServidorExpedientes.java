/*
 * Sustituto del servidor de expedientes (no es el servidor real).
 * Uso: java stubs/ServidorExpedientes.java CERTIFICADO_CA [PUERTO, por defecto 8080]
 * - GET de una ruta que termina en el nombre de archivo de URL_CA (ca.cer): los bytes del
 *   certificado de la CA, leido en cada pedido.
 * - POST a una ruta que termina en /expedientes/firma/guardarFirma.jsp: lee nombre, clave y firma
 *   como los manda AppletFirma1, los agrega a firmas.txt en la carpeta de trabajo (una linea por
 *   firma: nombre, clave y firma separados por tabuladores, sin los saltos de linea del base 64),
 *   los imprime y contesta una linea con lo guardado.
 * - Cualquier otro pedido: 404. Sirve con cualquier contexto (/ApiaExpedientes_INAU, ..._DEMO).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ServidorExpedientes {
	static final String ARCHIVO_CA = "/ca.cer";
	static final String GUARDAR_FIRMA = "/expedientes/firma/guardarFirma.jsp";
	static final String ARCHIVO_FIRMAS = "firmas.txt";

	public static void main(String[] args) throws IOException {
		Path ca = Path.of(args[0]);
		int puerto = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		servidor.createContext("/", ex -> atender(ex, ca));
		servidor.start();
		System.out.println("Servidor de expedientes en http://localhost:" + puerto + " (CA: " + ca + ")");
	}

	static void atender(HttpExchange ex, Path ca) throws IOException {
		String ruta = ex.getRequestURI().getPath();
		String metodo = ex.getRequestMethod();
		if (metodo.equals("GET") && ruta.endsWith(ARCHIVO_CA)) {
			responder(ex, 200, Files.readAllBytes(ca));
		} else if (metodo.equals("POST") && ruta.endsWith(GUARDAR_FIRMA)) {
			Map<String, String> form = leerFormulario(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			String nombre = form.get("nombre");
			String clave = form.get("clave").replaceAll("\\s", "");
			String firma = form.get("firma").replaceAll("\\s", "");
			try (PrintWriter out = new PrintWriter(new FileWriter(ARCHIVO_FIRMAS, true))) {
				out.println(nombre + "\t" + clave + "\t" + firma);
			}
			System.out.println("nombre: " + nombre + "\nclave: " + clave + "\nfirma: " + firma);
			responder(ex, 200, ("Firma guardada: " + nombre + "\n").getBytes(StandardCharsets.ISO_8859_1));
		} else {
			responder(ex, 404, "No encontrado\n".getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** El applet codifica cada valor dos veces y cambia los caracteres 17 y 18 y "strRes3". */
	static Map<String, String> leerFormulario(String cuerpo) {
		Map<String, String> form = new HashMap<String, String>();
		for (String par : cuerpo.split("&")) {
			String[] nv = par.split("=", 2);
			String valor = nv.length > 1 ? nv[1] : "";
			valor = URLDecoder.decode(URLDecoder.decode(valor, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
			valor = valor.replace("sep1", "\u0011").replace("sep2", "\u0012").replace("sep3", "strRes3");
			form.put(URLDecoder.decode(nv[0], StandardCharsets.ISO_8859_1), valor);
		}
		return form;
	}

	static void responder(HttpExchange ex, int codigo, byte[] cuerpo) throws IOException {
		ex.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}
}
