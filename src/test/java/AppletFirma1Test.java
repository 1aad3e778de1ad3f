/*
 * Drives the signing applet through the substitute viewer against the local substitute server.
 * Each test checks the two status texts the applet leaves and the lines the server appends to its
 * signatures file. Every test that counts lines records the count before loading and compares
 * afterwards, so lines left by earlier tests do not matter. Tests that swap the keystore, the
 * served CA or the signatures file restore them in finally blocks so later tests see the shared
 * fixture again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import conf.Configuration;

import helper.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/** El applet como lo carga el plug-in (el visor sustituto), contra el servidor sustituto. */
public class AppletFirma1Test {
	/**
	 * Source of the expected message texts; several contain placeholders that the tests fill in
	 * before comparing.
	 */
	static final Configuration CONF = new Configuration();
	static final String CLAVE = "usuario.a@correo.example";

	@BeforeClass
	public static void preparar() throws Exception {
		Entorno.preparar();
	}

	/**
	 * Returns an empty list while the server has not yet written the file, so a first count is 0
	 * rather than an exception.
	 */
	static List<String> firmas() throws Exception {
		Path p = Path.of(ServidorExpedientes.ARCHIVO_FIRMAS);
		return Files.exists(p) ? Files.readAllLines(p) : List.of();
	}

	/**
	 * FLAG is static and survives between applets in one JVM, so only a "first" load clears it.
	 * mostrar runs init and start before returning, which is why callers can read the texts right
	 * away.
	 */
	static AppletFirma1 cargar(boolean primero) {
		if (primero) {
			AppletFirma1.FLAG = "";
		}
		AppletFirma1 applet = new AppletFirma1();
		AppletViewer.mostrar(applet);
		return applet;
	}

	@Test
	public void firmaEnviaYUnSegundoAppletRapidoBorraElCertificado() throws Exception {
		int antes = firmas().size();
		AppletFirma1 applet = cargar(true);
		assertEquals(CONF.getParam("MSG_OK0").replace("<ELEMENTO>", "elemento a firmar"), applet.TEXTO1);
		assertEquals(CONF.getParam("MSG_OK1"), applet.TEXTO2);
		List<String> todas = firmas();
		// Keeps only this load's lines: with 4 earlier lines and 6 now, subList(4, 6) yields the
		// last two.
		List<String> nuevas = todas.subList(antes, todas.size());
		assertEquals(applet.MAX_FILES, nuevas.size());
		byte[] clavePublica = Entorno.certificados(Entorno.CERTS).getCertificate(CLAVE).getPublicKey().getEncoded();
		byte[] datos = new Parser().decodifica("C:/temp/Actuacion_test.pdf");
		for (String linea : nuevas) {
			String[] campos = linea.split("\t");
			assertEquals("Actuacion_test.pdf", campos[0]);
			// The server strips whitespace from the key, so the locally encoded key must be
			// stripped the same way to compare.
			assertEquals(new Parser().codifica(clavePublica).replaceAll("\\s", ""), campos[1]);
			assertTrue(Entorno.verifica(clavePublica, datos, campos[2]));
		}

		// FLAG is left as the first applet set it; the second load must report errors 90 and 91
		// and add no lines.
		AppletFirma1 segundo = cargar(false);
		assertEquals(CONF.getParam("MSG_ERROR_90"), segundo.TEXTO1);
		assertEquals(CONF.getParam("MSG_ERROR_91"), segundo.TEXTO2);
		assertEquals(antes + applet.MAX_FILES, firmas().size());
	}

	/** Corre r con p12 en lugar de /ApiaCerts/certificados.p12. */
	static void conCertificados(Path p12, Runnable r) throws Exception {
		// The real keystore is parked in the working directory. Because it has been moved away,
		// the plain copy into its place does not need REPLACE_EXISTING, and the finally block puts
		// it back even when r fails.
		Path actual = Path.of("/ApiaCerts/certificados.p12"), guardado = Path.of("certificados.p12");
		Files.move(actual, guardado, StandardCopyOption.REPLACE_EXISTING);
		try {
			Files.copy(p12, actual);
			r.run();
		} finally {
			Files.move(guardado, actual, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void sinCertificadoParaLaClaveMuestraElError4() throws Exception {
		KeyStore ks = Entorno.certificados(Entorno.CERTS);
		// The entry is removed in memory only; storing with the same password keeps the file
		// readable by the applet.
		ks.deleteEntry(CLAVE);
		try (FileOutputStream out = new FileOutputStream("sin-clave.p12")) {
			ks.store(out, "cambiar".toCharArray());
		}
		conCertificados(Path.of("sin-clave.p12"), () ->
				assertEquals(CONF.getParam("MSG_ERROR_4").replace("<USR>", "usuarioa@correoexample"), cargar(true).TEXTO1));
	}

	@Test
	public void unaCANoReconocidaPorElServidorOPorElEquipoMuestraElError6() throws Exception {
		int antes = firmas().size();
		// The applet must reject both a served CA it does not know and a certificate from that CA;
		// no signature may reach the server.
		Entorno.servirCA(new File("otra/CAs/ca.cer"));
		try {
			assertEquals(CONF.getParam("MSG_ERROR_6"), cargar(true).TEXTO1);
			// la CA servida emitio el certificado, pero no esta en PATH_CAs ni en KEY_STORE_CA
			conCertificados(Path.of("otra/certificados.p12"), () -> assertEquals(CONF.getParam("MSG_ERROR_6"), cargar(true).TEXTO1));
		} finally {
			Entorno.servirCA(new File("/ApiaCerts/CAs/ca.cer"));
		}
		assertEquals(antes, firmas().size());
	}

	@Test
	public void unSegundoAppletQueTardaEnFirmarEnviaLasFirmas() throws Exception {
		int antes = firmas().size();
		// Simulates an applet already running, so this load is a "second" applet.
		AppletFirma1.FLAG = "YA ESTABA LEVANTADO";
		// el servidor sustituto atiende de a un pedido: uno a medias lo demora mas que TIME_SING_DATA
		Socket pedido = new Socket("localhost", 8080);
		pedido.getOutputStream().write("GET /ca.cer HTTP/1.1\r\n".getBytes());
		new Thread(() -> {
			try (pedido) {
				// Waiting TIME_SING_DATA plus 500 ms keeps the server busy past the applet's
				// timing window; reading the reply then lets the exchange finish.
				Thread.sleep(Long.parseLong(CONF.getParam("TIME_SING_DATA")) + 500);
				pedido.getOutputStream().write("Host: localhost\r\nConnection: close\r\n\r\n".getBytes());
				pedido.getInputStream().readAllBytes();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		// Gives the partial request 300 ms to reach the server before the applet starts.
		Thread.sleep(300);
		AppletFirma1 applet = cargar(false);
		assertEquals(CONF.getParam("MSG_OK1"), applet.TEXTO2);
		assertEquals(antes + applet.MAX_FILES, firmas().size());
	}

	@Test
	public void siElServidorNoGuardaLasFirmasNoMuestraElExito() throws Exception {
		Path firmas = Path.of(ServidorExpedientes.ARCHIVO_FIRMAS), guardadas = Path.of("firmas.guardadas");
		boolean habia = Files.exists(firmas);
		if (habia) {
			Files.move(firmas, guardadas);
		}
		// A directory with the signatures file's name makes the server's append fail, so the
		// applet must show an error and no success text.
		Files.createDirectory(firmas);
		try {
			AppletFirma1 applet = cargar(true);
			assertTrue(applet.TEXTO1, applet.TEXTO1.startsWith("ERROR: "));
			assertEquals("", applet.TEXTO2);
		} finally {
			// Files.delete removes the directory only because it is still empty.
			Files.delete(firmas);
			if (habia) {
				Files.move(guardadas, firmas);
			}
		}
	}

	@Test
	public void testAppletFirmaYEnviaFueraDelNavegador() throws Exception {
		int antes = firmas().size();
		AppletFirma1.FLAG = "";
		String salida = Entorno.salida(() -> TestApplet.main(new String[0]));
		assertTrue(salida, salida.contains("Firma guardada: Actuacion_test.pdf"));
		assertEquals(antes + Integer.parseInt(CONF.getParam("MAX_FILES")), firmas().size());
	}

	@Test
	public void pruebaAppletMuestraSuEtiqueta() {
		PruebaApplet applet = new PruebaApplet();
		AppletViewer.mostrar(applet);
		assertEquals("Aplet de Prueba", ((JLabel) applet.getContentPane().getComponent(0)).getText());
	}

	@Test
	public void getParamsCodificados() {
		// Pairs are joined with '&' and values are form-encoded: a space becomes '+', '=' becomes
		// %3D and '&' becomes %26.
		assertEquals("nombre=a+b&clave=x%3Dy%26z",
				new AppletFirma1().getParamsCodificados(new String[] {"nombre", "clave"}, new String[] {"a b", "x=y&z"}, "iso-8859-1"));
	}
}
