/*
 * Builds the shared fixture once per JVM; the synchronized method with the listo flag makes
 * repeated calls return at once. It sets aside any existing /ApiaCerts and restores it at JVM
 * exit, generates certificates with a shell script, starts the substitute server on port 8080,
 * builds the PKCS12 files behind the Windows stub and writes the input PDFs.
 */
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import helper.Parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Lo que las pruebas comparten, hecho una vez por JVM (la carpeta de trabajo es target/):
 * certificados en /ApiaCerts (sustituto de la CA), otra CA en otra/, el servidor sustituto en el
 * puerto 8080 sirviendo ca-servida.cer, los almacenes de Windows en windows/ y los PDF de entrada.
 */
public class Entorno {
	static final File CERTS = new File("/ApiaCerts");
	static final File ANTES = new File("/ApiaCerts.antes");
	static final Path CA_SERVIDA = Path.of("ca-servida.cer");
	static final String ALMACEN = "windows";
	private static boolean listo = false;

	static synchronized void preparar() throws Exception {
		if (listo) {
			return;
		}
		if (CERTS.exists()) {
			CERTS.renameTo(ANTES);
		}
		// The generated folder must be removed before the rename, since renameTo fails while the
		// target exists.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			ejecutar("rm", "-rf", CERTS.getPath());
			ANTES.renameTo(CERTS);
		}));
		// Creates a CA plus one certificate per listed alias, numeric and mail-style, under
		// /ApiaCerts.
		ejecutar("bash", "../stubs/certificados.sh", CERTS.getPath(), "11111111", "22222222", "33333333", "44444444",
				"usuario.a@correo.example", "usuario.b@correo.example", "usuario.d@correo.example");
		// A second, unrelated CA whose certificate for usuario.a feeds the "CA not recognized"
		// tests.
		ejecutar("bash", "../stubs/certificados.sh", "otra", "usuario.a@correo.example");
		servirCA(new File(CERTS, "CAs/ca.cer"));
		// The server reads the CA file on every request, so servirCA can swap it later without a
		// restart; main returns once the server thread is running.
		ServidorExpedientes.main(new String[] {CA_SERVIDA.toString(), "8080"});
		new File(ALMACEN).mkdirs();
		// Old stores are deleted so keytool writes fresh files with the "windows" password the
		// stub expects.
		Files.deleteIfExists(Path.of(ALMACEN, "Windows-MY.p12"));
		Files.deleteIfExists(Path.of(ALMACEN, "Windows-ROOT.p12"));
		ejecutar("keytool", "-importkeystore", "-noprompt", "-srckeystore", "/ApiaCerts/certificados.p12", "-srcstorepass",
				"cambiar", "-destkeystore", ALMACEN + "/Windows-MY.p12", "-deststorepass", "windows");
		ejecutar("keytool", "-importcert", "-noprompt", "-alias", "ca", "-file", "/ApiaCerts/CAs/ca.cer", "-keystore",
				ALMACEN + "/Windows-ROOT.p12", "-storetype", "pkcs12", "-storepass", "windows");
		System.setProperty("windows.almacen", ALMACEN);
		// On a Unix file system "C:" and "c:" are ordinary, distinct directory names relative to
		// the working directory.
		pdf("C:/temp/Actuacion_test.pdf", "Actuacion");
		pdf("C:/coco.pdf", "Coco");
		pdf("c:/HelloWorld.pdf", "Hello World");
		listo = true;
	}

	static void servirCA(File ca) throws Exception {
		Files.copy(ca.toPath(), CA_SERVIDA, StandardCopyOption.REPLACE_EXISTING);
	}

	static void ejecutar(String... comando) {
		try {
			// Output and errors of every command are appended to comandos.log.
			Process p = new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("comandos.log"))).start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("Fallo: " + String.join(" ", comando));
			}
		} catch (Exception e) {
			// Also wraps the non-zero-exit exception thrown just above, so every failure surfaces
			// as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	static void pdf(String ruta, String texto) throws Exception {
		new File(ruta).getParentFile().mkdirs();
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(ruta));
		d.open();
		d.add(new Paragraph(texto));
		d.close();
	}

	/** Lo que r imprime en System.out. */
	static String salida(Runnable r) {
		PrintStream antes = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush on; the finally block restores System.out even when r throws, in which case
		// nothing is returned.
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(antes);
		}
		return b.toString();
	}

	/** El almacen que Helper.firmar lee de /ApiaCerts. */
	static KeyStore certificados(File carpeta) throws Exception {
		KeyStore ks = KeyStore.getInstance("pkcs12");
		ks.load(new FileInputStream(new File(carpeta, "certificados.p12")), "cambiar".toCharArray());
		return ks;
	}

	static boolean verifica(byte[] clave, byte[] datos, String firma) throws Exception {
		// The generated keys are DSA: the key comes from its X.509 encoding and the base64
		// signature is decoded before verifying.
		Signature s = Signature.getInstance("SHA1withDSA");
		s.initVerify(KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(clave)));
		s.update(datos);
		return s.verify(new Parser().decodifica(firma));
	}
}
