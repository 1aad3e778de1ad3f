/*
 * Runs a manual signing trial against Helper. It fills a table keyed FILE1 to FILE20, signs each
 * non-empty entry through Helper.firmar, then signs the digest of pathFile using the field names
 * left over from the last signed entry. The returned public key and signature are printed. Each is
 * then passed through three configured character-to-string substitutions and back. Only FILE1 is
 * ever filled, so the other nineteen keys are counted as empty.
 */
import conf.Configuration;

import helper.FileSign;
import helper.Helper;

import java.util.Hashtable;

import test.Resumenes;

public class TestFirma {
	/**
	 * Signs one fixed entry (FILE1), then signs the digest of pathFile with the same field
	 * names. Every failure ends in the printed stack trace and is not passed on, including a
	 * non-OK result for a file.
	 */
	public void pruebaFirma(String pathFile, String CI) {
		try {
			System.out.println("");
			String contenido;
			String clave;
			
			System.out.println("inico - pruebaFirma");
			String resumen = new Resumenes().digestSHA(pathFile);
		
			int cantFilesVacios = 0;
			int MAX_FILES = 20;
			Hashtable<String, FileSign> htFiles = new Hashtable<String, FileSign>();
			String CAMPO_FIRMA = "";
			String CAMPO_CLAVE = "";
			String FORMULARIO = "";
			String MENSAJE_ERROR = "";
			Helper helper = new Helper();
			
			for (int i = 1; i <= MAX_FILES; i++) {
				//Actuacion-1-2009-00642.pdf
				if (i == 1) {
					FileSign fs = new FileSign();
					fs.setFILE("GTLyeHeJ9vqMK3j9plG7IY46Px4=");
					fs.setFILE_NAME("Actuacion-1-2009-00642.pdf");		
					htFiles.put("FILE" + i, fs);
				}	
			}
			
			// Content is read from the table only for indice 1. Every other index keeps the empty
			// string and only raises cantFilesVacios, so absent keys are never looked up.
			for (int indice = 1; indice <= MAX_FILES; indice++) {
				clave = "FILE" + indice;
				contenido = "";
				if(indice == 1) {
					contenido = htFiles.get(clave).getFILE();
				}
				if (contenido.equals("")) {
					cantFilesVacios++;
				} else {
					// FORMULARIO is empty, so the names begin with an underscore, e.g.
					// _TMP_FIRMA_ARCHIVO_1_STR and _TMP_CLAVE_PUBLICA_STR.
					CAMPO_FIRMA = FORMULARIO + "_" + "TMP_FIRMA_"+ "ARCHIVO" + "_" + indice + "_STR";
					CAMPO_CLAVE = FORMULARIO + "_" + "TMP_CLAVE_PUBLICA_STR";
					Hashtable<String, String> resultadoHT = helper.firmar(contenido, CAMPO_FIRMA, CAMPO_CLAVE, CI, "http://localhost:8080/ApiaExpedientes_INAU");
					// The result code is stored before the check, so a failing entry still records
					// it.
					htFiles.get(clave).setRESULTADO(resultadoHT.get("RESULTADO"));
					if (resultadoHT.get("RESULTADO").equals("OK")) {
						htFiles.get(clave).setCAMPO_CLAVE(resultadoHT.get(CAMPO_CLAVE));
						htFiles.get(clave).setCAMPO_FIRMA(resultadoHT.get(CAMPO_FIRMA));
					} else {
						throw new Exception(MENSAJE_ERROR);
					}
				}
			}

			// Reuses the field names from the FILE1 pass, so the digest's signature is read under
			// _TMP_FIRMA_ARCHIVO_1_STR. A fresh Helper with its own Configuration does the
			// signing.
			Hashtable<String, String> resultadoHT = new Helper().firmar(resumen, CAMPO_FIRMA, CAMPO_CLAVE, CI, "http://localhost:8080/ApiaExpedientes_INAU");	
			
			Configuration conf = new Configuration();
			// CHAR1 and CHAR2 hold integer character codes. If a key is missing, getParam returns
			// a message text, which parseInt rejects with NumberFormatException.
			char CHAR1 = ( char) Integer.parseInt(conf.getParam("CHAR1"));
			char CHAR2 = ( char) Integer.parseInt(conf.getParam("CHAR2"));
			String STRING1 = conf.getParam("STRING1");
			String STRING2 = conf.getParam("STRING2");
			String STRING3 = conf.getParam("STRING3");
			String C1 = CHAR1 + "";
			String C2 = CHAR2 + "";
			String C3 = conf.getParam("CHAR3");
			
			if (resultadoHT.get("RESULTADO").equals("OK")) {
				String CAMPO_CLAVE_txt = resultadoHT.get(CAMPO_CLAVE).toString();
				System.out.println(CAMPO_CLAVE_txt);
				// replaceAll treats C1 to C3 and STRING1 to STRING3 as regular expressions, so
				// special characters in the configuration change what is matched. The reverse
				// chain also turns any STRING value already present in the text into its
				// character.
				String value = CAMPO_CLAVE_txt.replaceAll(C1, STRING1).replaceAll(C2, STRING2).replaceAll(C3, STRING3);
				System.out.println(value);
				System.out.println("OK");
				String value_ok = value.replaceAll(STRING1, C1).replaceAll(STRING2, C2).replaceAll(STRING3, C3);
				System.out.println(value_ok);
				
				String CAMPO_FIRMA_txt = resultadoHT.get(CAMPO_FIRMA).toString();
				System.out.println("campoFirma: " + CAMPO_FIRMA_txt);
				String value_firma = CAMPO_FIRMA_txt.replaceAll(C1, STRING1).replaceAll(C2, STRING2).replaceAll(C3, STRING3);
				System.out.println("campoFirma: " + value_firma);
				System.out.println("OK");
				String value_ok_firma = value_firma.replaceAll(STRING1, C1).replaceAll(STRING2, C2).replaceAll(STRING3, C3);
				System.out.println(value_ok_firma);
			}else {
				System.out.println("ERROR");
			}			
			System.out.println("fin - pruebaFirma");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
