/*
 * Checks the parsing of certificate subject strings: field lookup, removal of punctuation and the
 * key derived from the serial number.
 */
import static org.junit.Assert.assertEquals;

import helper.Helper;

import org.junit.Test;

/** Las reglas sobre el sujeto del certificado. */
public class HelperTest {
	Helper h = new Helper();

	@Test
	public void getCampoTomaHastaLaComaOVacio() throws Exception {
		// A field's value runs from "NAME=" to the next comma; a missing field gives "".
		assertEquals("A B", h.getCampo("CN=A B, O=X", "CN"));
		assertEquals("X", h.getCampo("CN=A B, O=X", "O"));
		assertEquals("", h.getCampo("CN=A B", "OU"));
	}

	@Test
	public void formatCamposYClave() throws Exception {
		assertEquals("12345", h.formatCampos("1.234-5"));
		// The key is SERIALNUMBER with dots removed; without that field it is "".
		assertEquals("usuarioa@correoexample", h.getCampo_CLAVE("CN=u, SERIALNUMBER=usuario.a@correo.example"));
		assertEquals("", h.getCampo_CLAVE("CN=u"));
	}

	@Test
	public void getCampoSTBCUQuitaIdentificadorGuionesYPuntos() throws Exception {
		// "UY1.234.567-8" loses the "UY" prefix, dots and dash, leaving 12345678.
		assertEquals("12345678", h.getCampoST_BCU("CN=u, ST=UY1.234.567-8, C=UY"));
	}
}
