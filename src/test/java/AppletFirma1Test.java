import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import conf.Configuration;

import helper.Parser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/** El applet como lo carga el plug-in (el visor sustituto), contra el servidor sustituto. */
public class AppletFirma1Test {
	static final Configuration CONF = new Configuration();
	static final String CLAVE = "usuario.a@correo.example";

	@BeforeClass
	public static void preparar() throws Exception {
		Entorno.preparar();
	}

	static List<String> firmas() throws Exception {
		Path p = Path.of(ServidorExpedientes.ARCHIVO_FIRMAS);
		return Files.exists(p) ? Files.readAllLines(p) : List.of();
	}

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
		List<String> nuevas = todas.subList(antes, todas.size());
		assertEquals(applet.MAX_FILES, nuevas.size());
		byte[] clavePublica = Entorno.certificados(Entorno.CERTS).getCertificate(CLAVE).getPublicKey().getEncoded();
		byte[] datos = new Parser().decodifica("C:/temp/Actuacion_test.pdf");
		for (String linea : nuevas) {
			String[] campos = linea.split("\t");
			assertEquals("Actuacion_test.pdf", campos[0]);
			assertEquals(new Parser().codifica(clavePublica).replaceAll("\\s", ""), campos[1]);
			assertTrue(Entorno.verifica(clavePublica, datos, campos[2]));
		}

		AppletFirma1 segundo = cargar(false);
		assertEquals(CONF.getParam("MSG_ERROR_90"), segundo.TEXTO1);
		assertEquals(CONF.getParam("MSG_ERROR_91"), segundo.TEXTO2);
		assertEquals(antes + applet.MAX_FILES, firmas().size());
	}

	@Test
	public void sinCertificadoParaLaClaveMuestraElError4() throws Exception {
		KeyStore ks = Entorno.certificados(Entorno.CERTS);
		File guardado = new File("certificados.p12");
		Files.move(Path.of("/ApiaCerts/certificados.p12"), guardado.toPath());
		try {
			ks.deleteEntry(CLAVE);
			try (java.io.FileOutputStream out = new java.io.FileOutputStream("/ApiaCerts/certificados.p12")) {
				ks.store(out, "cambiar".toCharArray());
			}
			assertEquals(CONF.getParam("MSG_ERROR_4").replace("<USR>", "usuarioa@correoexample"), cargar(true).TEXTO1);
		} finally {
			Files.move(guardado.toPath(), Path.of("/ApiaCerts/certificados.p12"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void unaCANoReconocidaPorElServidorMuestraElError6() throws Exception {
		int antes = firmas().size();
		Entorno.servirCA(new File("otra/CAs/ca.cer"));
		try {
			assertEquals(CONF.getParam("MSG_ERROR_6"), cargar(true).TEXTO1);
		} finally {
			Entorno.servirCA(new File("/ApiaCerts/CAs/ca.cer"));
		}
		assertEquals(antes, firmas().size());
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
		assertEquals("nombre=a+b&clave=x%3Dy%26z",
				new AppletFirma1().getParamsCodificados(new String[] {"nombre", "clave"}, new String[] {"a b", "x=y&z"}, "iso-8859-1"));
	}
}
