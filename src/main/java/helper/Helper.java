/*
 * Signs data with a certificate chosen from a key store. firmar opens the store type named by
 * KEY_STORE, or, on KeyStoreException, a PKCS#12 file from a fixed certificates folder with its
 * password read from a text file there. It then picks the certificate whose subject field matches
 * the cleaned CI and checks its issuer through X509Authentication against a URL. Finally it signs
 * with the matching private key and verifies the result before reporting OK. getCertificateByClave
 * sets ALIAS, which firmar reads next to fetch the private key, so both must run in that order on
 * the same instance. borrarCertificadoKS repeats the opening and lookup, then deletes an entry
 * named by the subject CN.
 */
package helper;

import conf.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Helper {
	private Configuration conf = new Configuration();
	/**
	 * Holds the alias of the last certificate matched by getCertificateByClave; firmar uses it to
	 * read the private key.
	 */
	private String ALIAS = "";
	/**
	 * Shared between calls. firmar and borrarCertificadoKS replace ks, and firmar clears it after
	 * signing. cert keeps the last certificate found.
	 */
	KeyStore ks = null;
	Certificate cert = null;

	public Helper() {

	}

	// signs the data with the user's certificate and returns the signature and public key
	public Hashtable<String, String> firmar(String _contenido, String _CAMPO_FIRMA, String _CAMPO_CLAVE, String CI, String _URL)
			throws Exception {
		try {
			Hashtable<String, String> ret = new Hashtable<String, String>();
			// Starts as ERROR with empty fields. A signature that fails verification therefore
			// returns ERROR with empty values instead of throwing.
			ret.put("RESULTADO", "ERROR");
			ret.put(_CAMPO_FIRMA, "");
			ret.put(_CAMPO_CLAVE, "");
			System.out.println("INCIO: " + _CAMPO_FIRMA);
			Parser blobParser = new Parser();
			byte[] rawData = blobParser.decodifica(_contenido);
			String password = "";
			try {
				ks = KeyStore.getInstance(conf.getParam("KEY_STORE"));
				// KeyStore.getInstance throws KeyStoreException when no provider supports the
				// configured type, which sends control to the file search below.
				ks.load(null, null); //initialising the internal keystore
			} catch (KeyStoreException e) {
				System.out.println("buscando en /ApiaCerts");
				File folder = new File("/ApiaCerts");
				if (folder.exists()) {
					File passwordTxt = null;
		
					File certificate = null;
					File[] listOfFiles = folder.listFiles();
					if (listOfFiles != null) {
						// If several files match, the last one listed wins for both certificate
						// and password. File.listFiles gives no fixed order, and names match by
						// contains, not by suffix.
						for (File file : listOfFiles) {
							if (file.getName().contains(".pfx") || file.getName().contains(".p12")) {
								certificate = file;
							}
							if (file.getName().contains(".txt")) {
								passwordTxt = file;
							}
						}
					}
					System.out.println("por obtener pwd");
					if (certificate != null) {
						if (passwordTxt != null) {
							// getContents drops line breaks, so a password file ending in a
							// newline still gives the bare password.
							password = getContents(passwordTxt);
						}
						System.out.println("password of the certficate: [oculta]");
						ks = KeyStore.getInstance("pkcs12");
						ks.load(new FileInputStream(certificate), password.toCharArray());
					}
					
				} 
			}
			
			

			System.out.println("------------------------ ks = " + ks);

			// ks is null here when neither store could be opened and no earlier call left one
			// assigned.
			if (ks == null) {
				throw new Exception("Certificate not found.");
			}
			System.out.println("1");
			cert = getCertificateByClave(ks, CI,_URL);
			System.out.println("2");
			char keyPassword[] = null;
			// An empty password is passed to getKey as null. A password read from the file is
			// reused as the key password.
			if (password != null && password.length() > 0) {
				keyPassword = password.toCharArray();
			}
			// Uses the ALIAS just set by getCertificateByClave. If that lookup threw, this line is
			// never reached.
			PrivateKey myPrivateKey = (PrivateKey) ks.getKey(ALIAS, keyPassword);
			System.out.println("3");
			// Signing and verification run on the store's own provider, so keys held by that
			// provider can be used.
			Provider p = ks.getProvider();
			System.out.println("4");
			byte[] realSig = signData(p, rawData, myPrivateKey);
			System.out.println("5");
			String firma = blobParser.codifica(realSig);
			System.out.println("\tFirma generada...");
			PublicKey puk = cert.getPublicKey();
			System.out.println("6");
			byte[] bk = puk.getEncoded();
			System.out.println("7");
			String clavePublica = blobParser.codifica(bk);
			System.out.println("8");
			// The fresh signature is checked against the certificate's public key before OK is
			// reported.
			boolean verifica = verifySigByKP(p, rawData, puk, realSig);
			if(verifica) {
				System.out.println("9");
				ret.put("RESULTADO", "OK");
				System.out.println("10");
				ret.put(_CAMPO_FIRMA, firma);
				System.out.println("11");
				ret.put(_CAMPO_CLAVE, clavePublica);
			}
			
			System.out.println("12");
			// Clears ks so the next call opens the store again.
			ks = null;
			System.out.println("13");
			return ret;
		} catch (Exception e) {
			System.out.println("ERROR: Helper.firmar1(): " + e.getMessage());
			System.out.println("ERROR: Helper.firmar2(): " + e.getCause());
			System.out.println("ERROR: Helper.firmar3(): " + e.getLocalizedMessage());
			// Rethrown with the message only, so the original exception type and cause are not
			// passed on.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Reads a text file whole, joining its lines with the line breaks removed. The reader is
	 * closed even when reading fails.
	 */
	public static String getContents(File aFile) throws IOException
    {
       StringBuilder contents = new StringBuilder();
       
       BufferedReader input = new BufferedReader(new FileReader(aFile));
       try {
         //reading one line at a time
         String line = null;
         while (( line = input.readLine()) != null){
           contents.append(line);
         }
       } finally {
         input.close();
       }
       return contents.toString();
    }
	
	/**
	 * Finds a certificate by exact alias after reloading the store with no input, and stores it in
	 * cert. A missing alias raises MSG_ERROR_4 with <USR> replaced by the name.
	 */
	public Certificate getCertificate(KeyStore ks, String _user) throws Exception {
		try {
			ks.load(null, null);
			int i = 0;
			Enumeration<String> enumeration = ks.aliases();
			boolean userExiste = false;
			while (enumeration.hasMoreElements()) {
				String str = enumeration.nextElement();
				System.out.println(i + " - Alias: " + str);
				if (str.equals(_user)) {
					userExiste = true;
				}
			}
			if (userExiste == false) {
				throw new Exception(conf.getParam("MSG_ERROR_4").replaceAll("<USR>", _user));
			} else {
				cert = ks.getCertificate(_user);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}

		return cert;
	}

	/**
	 * Scans aliases in store order and stops at the first certificate whose subject field, named
	 * by CAMPO_CLAVE and cleaned by formatCampos, equals the cleaned CI. Example: if the
	 * configured list removes dots and hyphens, CI 1.234.567-8 and a subject value 12345678 both
	 * compare as 12345678.
	 */
	public Certificate getCertificateByClave(KeyStore ks, String CI,String _URL) throws Exception {
		Certificate certificate = null;
		try {
			String _user = formatCampos(CI);
			// A CI that cleans to the empty string is rejected with MSG_ERROR_7 before any alias
			// is read.
			if(_user.equals("")) {
				throw new Exception(conf.getParam("MSG_ERROR_7"));
			}
			int i = 0;
			Enumeration<String> enumeration = ks.aliases();
			String str = "";
			X509Certificate cert_ = null;
			boolean corresponde = false;
			
			while (enumeration.hasMoreElements() && corresponde == false) {
				str = enumeration.nextElement();
				System.out.println("");
				System.out.println("Certificado de usuario en el KS: " + i + " - Alias: " + str);
				certificate = ks.getCertificate(str);
				cert_ = (X509Certificate) certificate;
				corresponde = (_user.equals(this.getCampo_CLAVE(cert_.getSubjectDN().getName())));
			}
			
			if (corresponde == false) {
				throw new Exception(conf.getParam("MSG_ERROR_4").replaceAll("<USR>", _user));
			} else {
				// A match also needs its issuer accepted by X509Authentication for the URL. Only
				// then is ALIAS updated; otherwise MSG_ERROR_6 is thrown.
				if(isCaReconocidaPorOrganismo(cert_,_URL)) {
					this.ALIAS = str;
				}else {
					throw new Exception(conf.getParam("MSG_ERROR_6"));
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}

		// Only a matching certificate is returned. When nothing matches an exception is thrown, so
		// the last non-matching certificate never reaches the caller.
		return certificate;
	}
	/**
	 * Signs with the algorithm named by ALGORITMO through the given provider. The verify methods
	 * read the same key, so signatures check against one another.
	 */
	public byte[] signData(Provider pro, byte[] data, PrivateKey privateKey) throws Exception {
		Signature signer = Signature.getInstance(conf.getParam("ALGORITMO"), pro);
		signer.initSign(privateKey);
		signer.update(data);
		return (signer.sign());
	}

	/**
	 * Same check as verifySigByKP, but initialised from a certificate, and it never prints or
	 * swallows a failure.
	 */
	public boolean verifySig(Provider pro, byte[] data, Certificate certificate, byte[] sig) throws Exception {
		Signature signer = Signature.getInstance(conf.getParam("ALGORITMO"), pro);
		signer.initVerify(certificate);
		signer.update(data);
		return (signer.verify(sig));
	}

	/**
	 * Returns false both for a mismatching signature and for a null key; only a successful verify
	 * returns true.
	 */
	public boolean verifySigByKP(Provider pro, byte[] data, PublicKey k, byte[] sig) throws Exception {
		Signature signer = Signature.getInstance(conf.getParam("ALGORITMO"), pro);
		if (k != null) {
			signer.initVerify(k);
			signer.update(data);
			if (signer.verify(sig)) {
				System.out.println("Válido según la clave pública");
				return true;
			} else {
				System.out.println("Inválido según la clave pública");
			}
		} else {
			System.out.println("No podemos validar, tampoco hay clave pública");
		}
		return false;
	}

	/**
	 * Rebuilds a public key from its X.509 encoded bytes with the KEY_FACTOR algorithm. Any
	 * failure prints the trace and returns null.
	 */
	public PublicKey convertByteToPk(byte[] k) {
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(k);

			KeyFactory f = KeyFactory.getInstance(conf.getParam("KEY_FACTOR"));
			return f.generatePublic(keySpec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Takes the ST field of a subject, then removes the configured BCU_ID_CI_UY text (used as a
	 * regex), hyphens and dots.
	 */
	public String getCampoST_BCU(String pString) throws Exception {
		String ret = this.getCampo(pString, "ST");
		ret = ret.replaceAll(conf.getParam("BCU_ID_CI_UY"), "").replaceAll("-", "").replaceAll("\\.", "");
		System.out.println("getCampoST: " + ret);
		return ret;
	}

    /**
     * Cleans the field with formatCampos so it compares directly with a CI cleaned the same way.
     */
    public String getCampo_CLAVE(String pString) throws Exception {
		String ret = this.getCampo(pString, conf.getParam("CAMPO_CLAVE"));
		ret = this.formatCampos(ret);
		System.out.println("getCampo_CLAVE: " + ret);
		return ret;
	}
	
	/**
	 * Splits on "<pCampo>=" and keeps the text up to the next comma. Example: "CN=A B,
	 * SERIALNUMBER=123, C=UY" with SERIALNUMBER gives "123". No trimming is done. pCampo acts as a
	 * regex and also matches inside a longer field name ending in it, e.g. N inside CN.
	 */
	public String getCampo(String pString, String pCampo) throws Exception {
		// subject format: CAMPO1=valor1 , CAMPO2=valor2 , ...

		String[] splited = pString.split(pCampo + "=");
		if (splited.length < 2) {
			System.out.println("No se encontro el campo " + pCampo + " en el certificado.");
			return "";
		}
		String[] aux = splited[1].split(",");
		return aux[0];
	}

	/**
	 * Tries the file system check first and falls back to the key store check only when that
	 * fails.
	 */
	public boolean isCaReconocidaPorBCU(X509Certificate cert) throws Exception {
		boolean ret = false;
		X509Authentication reco = new X509Authentication();
		ret = reco.isValidFromFileSistem(cert);
		System.out.println("isValidFromFileSistem - salida: " + ret);
		if (ret == false) {
			ret = reco.isValidFromKeyStore(cert);
			System.out.println("isValidFromKeyStore - salida: " + ret);
		}
		System.out.println("isCaReconocidaPorBCU - salida: " + ret);
		return ret;
	}
	
	public boolean isCaReconocidaPorOrganismo(X509Certificate cert,String _URL) throws Exception {
		boolean ret = false;
		X509Authentication reco = new X509Authentication();
		ret = reco.isValidFromURL(cert,_URL);
		System.out.println("isCaReconocidaPorOrganismo - salida: " + ret);
		return ret;
	}

	public String getALIAS() {
		return ALIAS;
	}
	public void setALIAS(String aLIAS) {
		ALIAS = aLIAS;
	}
	
	public String getFechayHora() {
		Date ahora = new Date();
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return formateador.format(ahora);
	}
	
	/**
	 * Opens the store the same way as firmar, finds the user's certificate by CI, and deletes the
	 * entry whose alias equals the subject CN. A failing deleteEntry is only printed, so true is
	 * returned whenever the lookup succeeded.
	 */
	public boolean borrarCertificadoKS(String CI, String _URL) throws Exception {
		boolean ret = false;
		try {
			String password = "";
			try {
				ks = KeyStore.getInstance(conf.getParam("KEY_STORE"));
				ks.load(null, null); //initialising the internal keystore
			} catch (KeyStoreException e) {
				System.out.println("buscando en /ApiaCerts");
				File folder = new File("/ApiaCerts");
				if (folder.exists()) {
					File passwordTxt = null;
		
					File certificate = null;
					File[] listOfFiles = folder.listFiles();
					if (listOfFiles != null) {
						for (File file : listOfFiles) {
							if (file.getName().contains(".pfx") || file.getName().contains(".p12")) {
								certificate = file;
							}
							if (file.getName().contains(".txt")) {
								passwordTxt = file;
							}
						}
					}
					System.out.println("por obtener pwd");
					if (certificate != null) {
						if (passwordTxt != null) {
							password = getContents(passwordTxt);
						}
						System.out.println("password of the certficate: [oculta]");
						ks = KeyStore.getInstance("pkcs12");
						ks.load(new FileInputStream(certificate), password.toCharArray());
					}
					
				} 
			}
			
			
			System.out.println("------------------------ ks = " + ks);

			if (ks == null) {
				throw new Exception("Certificate not found.");
			}
			cert = getCertificateByClave(ks, CI,_URL);
			String ST = this.getCampo(((X509Certificate)cert).getSubjectDN().getName(),"CN");
			System.out.println("Se va a borrar del KS, el certificado de: " + ST);
			try {
				ks.deleteEntry(ST);
			}catch (Exception e) {
				e.printStackTrace();
			}
			ret = true;
		} catch (Exception e) {
			System.out.println("ERROR: Helper.firmar(): " + e.getMessage());
			throw new Exception(e.getMessage());
		}

		return ret;
	}

	/**
	 * Removes each semicolon-separated piece of FORMAT_CAMPOS_ELIMINAR from pClave. Each piece is
	 * a regular expression, so an unescaped dot removes any character.
	 */
	public String formatCampos(String pClave) {
		String FORMAT_CAMPOS = conf.getParam("FORMAT_CAMPOS_ELIMINAR");
		String[] splited = FORMAT_CAMPOS.split(";");
		for (int i = 0; i < splited.length; i++) {
			pClave = pClave.replaceAll(splited[i],"");
		}
		return pClave;
				
	}
}
