/*
 * Checks Parser's base64 round trip with line breaks, the older space-separated decimal format and
 * encoding straight from a file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import helper.Parser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ParserTest {
	Parser p = new Parser();

	@Test
	public void codificaEnLineasDe76YDecodificaIgnorandoLosSaltos() throws Exception {
		// Multiplying by 7 and casting to byte wraps, spreading values over the byte range.
		byte[] datos = new byte[200];
		for (int i = 0; i < datos.length; i++) {
			datos[i] = (byte) (i * 7);
		}
		String b64 = p.codifica(datos);
		assertTrue(b64.contains("\n"));
		// 200 bytes give 268 base64 characters, split into 76-character lines ending in CRLF.
		assertEquals(76, b64.split("\r\n")[0].length());
		assertArrayEquals(datos, p.decodifica(b64));
	}

	@Test
	public void formatoOLDIdaYVuelta() {
		// The older format writes each signed byte in decimal, separated by single spaces.
		byte[] datos = {0, -128, 127, 5, -1};
		assertEquals("0 -128 127 5 -1", p.formatToStringOLD(datos));
		assertArrayEquals(datos, p.formatToByteOLD("0 -128 127 5 -1"));
	}

	@Test
	public void codificaFromFile() throws Exception {
		Path f = Files.createTempFile("parser", ".bin");
		Files.write(f, "hola mundo".getBytes());
		// "hola mundo" is 10 bytes, so base64 needs 16 characters ending in two '=' pads.
		assertEquals("aG9sYSBtdW5kbw==", p.codificaFromFile(f.toString()));
		Files.delete(f);
	}
}
