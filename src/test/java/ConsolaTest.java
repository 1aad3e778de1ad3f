/*
 * Runs the console programs and signing threads against the shared fixture. It captures their
 * standard output and checks marker counts, status texts and DSA signatures made with the
 * generated certificates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import conf.Configuration;

import helper.FileSign;
import helper.Helper;
import helper.Parser;

import java.io.File;
import java.util.Hashtable;

import org.junit.BeforeClass;

import test.Resumenes;
import util.Utilidades;

/** Los programas de consola, con los certificados en /ApiaCerts y el servidor sustituto. */
public class ConsolaTest {
	static final Configuration CONF = new Configuration();

	@BeforeClass
	public static void preparar() throws Exception {
		Entorno.preparar();
	}

	/**
	 * Counts literal occurrences: Pattern.quote disables regex meaning, and limit -1 keeps
	 * trailing empty pieces, so "aXbX" split on "X" gives 3 pieces and a count of 2.
	 */
	static int veces(String texto, String parte) {
		return texto.split(java.util.regex.Pattern.quote(parte), -1).length - 1;
	}

	@org.junit.Test
	public void pruebaFirmaFirmaElResumenDelArchivo() throws Exception {
		String archivo = "C:/temp/Actuacion_test.pdf", ci = "usuario.b@correo.example";
		String salida = Entorno.salida(() -> new TestFirma().pruebaFirma(archivo, ci));
		// The signature is the text after "campoFirma: " up to the end of that line.
		String firma = salida.split("campoFirma: ")[1].split("\\R")[0];
		byte[] clave = Entorno.certificados(Entorno.CERTS).getCertificate(ci).getPublicKey().getEncoded();
		// The signature covers the decoded SHA digest of the file, not the file bytes.
		assertTrue(Entorno.verifica(clave, new Parser().decodifica(new Resumenes().digestSHA(archivo)), firma));
		assertTrue(salida, salida.contains("fin - pruebaFirma"));
	}

	@org.junit.Test
	public void testFirmaUnaVez() {
		String salida = Entorno.salida(() -> Test.main(new String[0]));
		assertEquals(salida, 1, veces(salida, "fin - pruebaFirma"));
		assertTrue(salida.contains("tiempo: "));
	}

	@org.junit.Test
	public void test11FirmaTresVeces() {
		String salida = Entorno.salida(() -> Test11.main(new String[0]));
		assertEquals(salida, 3, veces(salida, "fin - pruebaFirma"));
		assertTrue(salida.trim().endsWith("fin"));
	}

	@org.junit.Test
	public void threadFirmaFirmaYDetectaLaFirmaRapidaOLaFaltaDeArchivos() throws Exception {
		Hashtable<String, FileSign> archivos = new Hashtable<String, FileSign>();
		for (int i = 1; i <= 2; i++) {
			archivos.put("FILE" + i, new FileSign());
		}
		// With two empty entries, firmarActuacion returns false and sets MSG_ERROR_2.
		ThreadFirma vacio = new ThreadFirma("vacio", "", "", 2, "F", "11111111", "expediente", new Helper());
		vacio.setHtFiles(archivos);
		assertFalse(vacio.firmarActuacion(2, "F", "11111111", "expediente", new Helper()));
		assertEquals(CONF.getParam("MSG_ERROR_2"), vacio.getTEXTO1());

		// Only FILE2 gets content; join waits at most 20 s, so a hung thread fails the asserts
		// instead of blocking.
		archivos.get("FILE2").setFILE(new Parser().codificaFromFile("C:/coco.pdf"));
		ThreadFirma hilo = new ThreadFirma("firma", "", "", 2, "F", "11111111", "expediente", new Helper());
		hilo.setHtFiles(archivos);
		hilo.start();
		hilo.join(20000);
		assertEquals("OK", archivos.get("FILE2").getRESULTADO());
		assertEquals(CONF.getParam("MSG_ERROR_90"), hilo.getTEXTO1());
		assertEquals(CONF.getParam("MSG_ERROR_91"), hilo.getTEXTO2());
	}

	@org.junit.Test
	public void threadTimeOutTerminaAlInterrumpirlo() throws Exception {
		// Interrupting right after start must end the thread within 5 s.
		ThreadTimeOut t = new ThreadTimeOut("prueba");
		t.start();
		t.interrupt();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@org.junit.Test
	public void resumenesIgualesSoloParaArchivosIguales() throws Exception {
		Resumenes r = new Resumenes();
		// The copy has identical bytes, so its digest must match, while a different PDF must not.
		new File("C:/files").mkdirs();
		java.nio.file.Files.copy(new File("C:/coco.pdf").toPath(), new File("C:/files/copia.pdf").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals(r.digestSHA("C:/coco.pdf"), r.digestSHA("C:/files/copia.pdf"));
		assertNotEquals(r.digestSHA("C:/coco.pdf"), r.digestSHA("C:/temp/Actuacion_test.pdf"));
	}

	@org.junit.Test
	public void utilidadesListaLasCAs() {
		Utilidades u = new Utilidades();
		// getNameCA keeps the file name without directory or ".cer".
		assertEquals(java.util.List.of("/ApiaCerts/CAs/ca.cer"), u.dirPathCAs());
		assertEquals("ca", u.getNameCA("/ApiaCerts/CAs/ca.cer"));
		assertEquals("Procert", u.getNameCA("/ApiaCerts/CAs/Procert.cer"));
		String salida = Entorno.salida(() -> Utilidades.main(new String[0]));
		assertEquals("/ApiaCerts/CAs/ca.cer", salida.trim());
	}

	@org.junit.Test
	public void testNonStaticImprimeLaVersion() {
		assertEquals(CONF.getParam("APPLET_VERSION"), Entorno.salida(() -> test.TestNonStatic.main(new String[0])).trim());
	}

	@org.junit.Test
	public void testFedeAbreYEsperaAlExplorador() {
		String salida = Entorno.salida(() -> TestFede.main(new String[0]));
		assertTrue(salida, salida.contains("JAVA SE HA CERRADO"));
	}
}
