/*
 * Checks that Configuration.getParam returns a message text for an unknown key and trims
 * surrounding whitespace from values, and that KEY_STORE names the Windows-MY store.
 */
import static org.junit.Assert.assertEquals;

import conf.Configuration;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class ConfigurationTest {
	@Test
	public void claveFaltanteDaElTextoYLosValoresSeRecortan() throws Exception {
		Configuration c = new Configuration();
		assertEquals("No se encontro la clave: NO_EXISTE en la colección de parametros", c.getParam("NO_EXISTE"));
		// The private parameter table is reached by reflection to insert a value with spaces and a
		// tab around it.
		Field f = Configuration.class.getDeclaredField("htParam");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Hashtable<String, String> params = (Hashtable<String, String>) f.get(c);
		params.put("CON_ESPACIOS", "  valor \t");
		assertEquals("valor", c.getParam("CON_ESPACIOS"));
		assertEquals("Windows-MY", c.getParam("KEY_STORE"));
	}
}
