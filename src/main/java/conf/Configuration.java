/*
 * Loads Configuration.properties from the conf package on the classpath into a table at
 * construction and serves the values trimmed. If loading fails, only a message is printed and the
 * table stays empty.
 */
package conf;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class Configuration {
	private Hashtable<String, String> htParam = new Hashtable<String, String>();

	public Configuration() {
		try (InputStream s =
	        	Configuration.class.getResourceAsStream("Configuration.properties")) {
			Properties p = new Properties();
			p.load(s);
			Enumeration<?> enumeration = p.keys();
			String key = "";
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				htParam.put(key, p.getProperty(key));
			}
		} catch (Exception e) {
			System.out.println("No se pueden leer parametros en Configuration.class");
		}
		
	}

	/**
	 * A missing key yields a readable message string rather than null, so callers that parse
	 * numbers from it fail at parse time.
	 */
	public String getParam(String key) {
		String valor = null;
		if (htParam.containsKey(key)) {
			valor = htParam.get(key).trim();
		} else {
			valor = "No se encontro la clave: " + key + " en la colección de parametros";
		}
		return valor;
	}

}
