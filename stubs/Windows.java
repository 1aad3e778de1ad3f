/*
 * Sustituto del almacen de certificados de Windows (proveedor SunMSCAPI), que Java solo alcanza en
 * Windows. Ofrece los KeyStore Windows-MY y Windows-ROOT, cada uno guardado en un archivo PKCS12
 * (Windows-MY.p12, Windows-ROOT.p12, contrasena "windows") en la carpeta que nombra la propiedad
 * windows.almacen (por defecto ~/WindowsAlmacen). Como en Windows, se cargan con load(null, null),
 * getKey no usa la contrasena que recibe, y borrar o agregar una entrada queda guardado al momento.
 * Ofrece tambien la firma ALGORITMO de conf/Configuration.properties, hecha por la implementacion
 * del propio JDK, ya que Helper firma con el proveedor del almacen.
 * Uso: java -cp target/classes:target/lib/* stubs/Windows.java CLASE [ARGS...]
 * registra el proveedor y corre el main estatico de CLASE con el resto de los argumentos.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

public class Windows extends Provider {
	static final String NOMBRE = "WindowsAlmacen";
	static final char[] CONTRASENA = "windows".toCharArray();

	public Windows() {
		super(NOMBRE, "1.0", "Sustituto de Windows-MY y Windows-ROOT");
		for (String tipo : new String[] {"Windows-MY", "Windows-ROOT"}) {
			putService(new Service(this, "KeyStore", tipo, Almacen.class.getName(), null, null) {
				public Object newInstance(Object parametro) {
					return new Almacen(tipo);
				}
			});
		}
		String algoritmo = new conf.Configuration().getParam("ALGORITMO");
		putService(new Service(this, "Signature", algoritmo, Signature.class.getName(), null, null) {
			public Object newInstance(Object parametro) throws java.security.NoSuchAlgorithmException {
				for (Provider p : Security.getProviders("Signature." + algoritmo)) {
					if (p != Windows.this) {
						return Signature.getInstance(algoritmo, p);
					}
				}
				throw new java.security.NoSuchAlgorithmException(algoritmo);
			}
		});
	}

	public static void main(String[] args) throws Exception {
		Security.addProvider(new Windows());
		Class.forName(args[0]).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}

	static File carpeta() {
		return new File(System.getProperty("windows.almacen", System.getProperty("user.home") + "/WindowsAlmacen"));
	}

	/** Un almacen de Windows sobre un archivo PKCS12. */
	static class Almacen extends KeyStoreSpi {
		private final File archivo;
		private KeyStore ks;

		Almacen(String tipo) {
			archivo = new File(carpeta(), tipo + ".p12");
		}

		public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
			try {
				ks = KeyStore.getInstance("PKCS12");
				if (archivo.exists()) {
					try (InputStream in = new FileInputStream(archivo)) {
						ks.load(in, CONTRASENA);
					}
				} else {
					ks.load(null, null);
				}
			} catch (java.security.GeneralSecurityException e) {
				throw new java.io.IOException(e);
			}
		}

		private void guardar() throws java.security.KeyStoreException {
			archivo.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(archivo)) {
				ks.store(out, CONTRASENA);
			} catch (Exception e) {
				throw new java.security.KeyStoreException(e);
			}
		}

		public void engineStore(OutputStream stream, char[] password) throws java.io.IOException {
			try {
				guardar();
			} catch (java.security.KeyStoreException e) {
				throw new java.io.IOException(e);
			}
		}

		public Key engineGetKey(String alias, char[] password) throws java.security.NoSuchAlgorithmException,
				java.security.UnrecoverableKeyException {
			try {
				return ks.getKey(alias, CONTRASENA);
			} catch (java.security.KeyStoreException e) {
				throw new java.security.UnrecoverableKeyException(e.getMessage());
			}
		}

		public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
			ks.deleteEntry(alias);
			guardar();
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
				throws java.security.KeyStoreException {
			ks.setKeyEntry(alias, key, CONTRASENA, chain);
			guardar();
		}

		/**
		 * This stub stores the encoded key, unlike SunMSCAPI, which throws
		 * UnsupportedOperationException for this call.
		 */
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws java.security.KeyStoreException {
			ks.setKeyEntry(alias, key, chain);
			guardar();
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) throws java.security.KeyStoreException {
			ks.setCertificateEntry(alias, cert);
			guardar();
		}

		/** El almacen ya esta cargado cuando KeyStore llama a estos metodos: la excepcion no ocurre. */
		interface Consulta<T> {
			T hacer() throws java.security.KeyStoreException;
		}

		static <T> T consultar(Consulta<T> c, T siFalla) {
			try {
				return c.hacer();
			} catch (java.security.KeyStoreException e) {
				return siFalla;
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) { return consultar(() -> ks.getCertificateChain(alias), null); }
		public Certificate engineGetCertificate(String alias) { return consultar(() -> ks.getCertificate(alias), null); }
		public Date engineGetCreationDate(String alias) { return consultar(() -> ks.getCreationDate(alias), null); }
		public Enumeration<String> engineAliases() { return consultar(() -> ks.aliases(), java.util.Collections.emptyEnumeration()); }
		public boolean engineContainsAlias(String alias) { return consultar(() -> ks.containsAlias(alias), false); }
		public int engineSize() { return consultar(() -> ks.size(), 0); }
		public boolean engineIsKeyEntry(String alias) { return consultar(() -> ks.isKeyEntry(alias), false); }
		public boolean engineIsCertificateEntry(String alias) { return consultar(() -> ks.isCertificateEntry(alias), false); }
		public String engineGetCertificateAlias(Certificate cert) { return consultar(() -> ks.getCertificateAlias(cert), null); }
	}
}
