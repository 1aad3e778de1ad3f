/*
 * Registers the Windows stub provider so the Windows-MY and Windows-ROOT stores are PKCS12 files
 * in the fixture's windows folder. It then checks listing, PDF signing, CA recognition, signing
 * with a stored key and deletion through those stores. The provider is removed after the class so
 * other test classes do not see it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import helper.Helper;
import helper.Parser;
import helper.X509Authentication;

import java.io.File;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Los trabajos que leen el almacen de Windows, a traves del sustituto (stubs/Windows.java). */
public class WindowsTest {
	/**
	 * The substitute server answers under any context path.
	 */
	static final String URL = "http://localhost:8080/ApiaExpedientes_DEMO";

	@BeforeClass
	public static void preparar() throws Exception {
		Entorno.preparar();
		Security.addProvider(new Windows());
	}

	@AfterClass
	public static void quitar() {
		Security.removeProvider(Windows.NOMBRE);
	}

	static KeyStore almacen(String tipo) throws Exception {
		KeyStore ks = KeyStore.getInstance(tipo);
		// As with the real Windows stores, load takes no stream; the stub reads its own file.
		ks.load(null, null);
		return ks;
	}

	@Test
	public void test4ListaLasEntradasDeWindowsMY() {
		String salida = Entorno.salida(() -> Test4.main(new String[0]));
		assertTrue(salida, salida.contains("Alias: 11111111") && salida.contains("getFormat: X.509") && salida.contains("FIN"));
		String lista = Entorno.salida(() -> {
			try {
				new test.Test3().listCertificates(almacen("Windows-MY"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(lista, lista.contains("Alias: usuario.b@correo.example"));
	}

	@Test
	public void test2FirmaElPdfTresVeces() throws Exception {
		Test2 t = new Test2();
		t.signPDF1();
		t.signPDF2();
		t.signPDF3();
		AcroFields campos = new PdfReader("c:/HelloWorld-firmado3.pdf").getAcroFields();
		ArrayList<?> nombres = campos.getSignatureNames();
		// The third output holds the previous two signatures plus its own, each of which must
		// verify.
		assertEquals(3, nombres.size());
		for (Object nombre : nombres) {
			assertTrue(campos.verifySignature((String) nombre).verify());
		}
		String info = Entorno.salida(() -> t.getMetaData("c:/HelloWorld-firmado3.pdf"));
		assertTrue(info, info.contains("Producer: iText"));
	}

	@Test
	public void caReconocidaPorBCUPorArchivoPorWindowsROOTYNoPorOtra() throws Exception {
		String salida = Entorno.salida(() -> Test3.main(new String[0]));
		assertTrue(salida, salida.trim().endsWith("true"));

		X509Certificate cert = (X509Certificate) almacen("Windows-MY").getCertificate("22222222");
		// With the CA folder moved away, recognition must still succeed by another route; with the
		// provider also removed, the keystore check must fail. Both are restored in finally.
		File cas = new File("/ApiaCerts/CAs"), fuera = new File("/ApiaCerts/CAs.fuera");
		cas.renameTo(fuera);
		try {
			assertTrue(new Helper().isCaReconocidaPorBCU(cert));
			Security.removeProvider(Windows.NOMBRE);
			assertFalse(new X509Authentication().isValidFromKeyStore(cert));
		} finally {
			Security.addProvider(new Windows());
			fuera.renameTo(cas);
		}
		X509Certificate ajeno = (X509Certificate) Entorno.certificados(new File("otra")).getCertificate("usuario.a@correo.example");
		assertFalse(new Helper().isCaReconocidaPorBCU(ajeno));
	}

	@Test
	public void firmarYGetCertificatePorWindowsMY() throws Exception {
		String campoFirma = "F_TMP_FIRMA_ARCHIVO_1_STR", campoClave = "F_TMP_CLAVE_PUBLICA_STR";
		// The data is base64 text; the signature is verified over its decoded bytes.
		String datos = "GTLyeHeJ9vqMK3j9plG7IY46Px4=";
		Hashtable<String, String> r = new Helper().firmar(datos, campoFirma, campoClave, "33333333", URL);
		assertEquals("OK", r.get("RESULTADO"));
		byte[] clave = almacen("Windows-MY").getCertificate("33333333").getPublicKey().getEncoded();
		assertEquals(new Parser().codifica(clave), r.get(campoClave));
		assertTrue(Entorno.verifica(clave, new Parser().decodifica(datos), r.get(campoFirma)));
		assertEquals(almacen("Windows-MY").getCertificate("33333333"), new Helper().getCertificate(almacen("Windows-MY"), "33333333"));
	}

	@Test
	public void borrarCertificadoKSLoQuitaDelArchivo() throws Exception {
		assertTrue(almacen("Windows-MY").containsAlias("44444444"));
		// The stub saves on every deletion, so reopening the file shows the alias gone while
		// others remain.
		assertTrue(new Helper().borrarCertificadoKS("44444444", URL));
		KeyStore archivo = KeyStore.getInstance("pkcs12");
		archivo.load(new java.io.FileInputStream(Entorno.ALMACEN + "/Windows-MY.p12"), "windows".toCharArray());
		assertFalse(archivo.containsAlias("44444444"));
		assertTrue(archivo.containsAlias("11111111"));
	}
}
