package helper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import java.util.Base64;

/** Clase que encapsula los metodos que permiten realizar conversiones entre arreglos de caracteres, de bytes...etc.
	*/
public class Parser{
	/** Formatea array de bytes a string intercalando el caracter espacio.
		*
		* @param at arreglo de bytes a formatear.
		* @return objeto de la clase String con el formato deseado.
		*/
	public String formatToStringOLD( byte[] at ){
		// Each byte is written as a signed decimal followed by a space, so {1, -2} gives "1 -2 "
		// before the trim below.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i< at.length; i++ ){
			sb.append(at[i]);
			sb.append(" ");
		}
		// Drops the trailing space. An empty array leaves nothing to drop, and deleteCharAt(-1)
		// then throws.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}


	/** Convierte un String que contiene varios bytes, separados por el caracter espacio, en un arreglo de bytes.
		*
		* @param s String a formatear.
		* @return arreglo de bytes conteniendo los bytes en orden al igual que el string convertido.
		*/
	public byte[] formatToByteOLD( String s ){

		//calculate bytes
		byte[] result = new byte[bytesDeOLD(s)];
			
		//formateo
		int resultCount 	= 0;
		// Expects exactly one space between tokens and none at either end. Each token must be a
		// decimal in -128..127 or Byte.parseByte throws.
		int length 				= s.length();
		StringBuffer sb		= new StringBuffer();
		for(int i=0;i<length;i++){
			if( s.charAt(i) != ' ' ){
				sb.append(s.charAt(i));
			}else{
				result[resultCount] = Byte.parseByte(sb.toString());
				resultCount++;
				sb				= new StringBuffer();
			} 
			// The last token has no space after it, so it is stored once the final character has
			// been read. For example, "1 -2 3" gives {1, -2, 3}.
			if( i == length-1 )
				result[resultCount] = Byte.parseByte(sb.toString());
		}
		return result;
	}

	/**
	 * Counts the spaces after the first character of the trimmed string, plus one. "1 -2 3" gives
	 * 3, and an empty string gives 1.
	 */
	private int bytesDeOLD(String s){
		int count				= 0;
		String tmp			= s.trim();
		int indexIni		= 0;
		int indexFinal	= tmp.indexOf(' ',indexIni+1);
		while (indexFinal != -1 ){
			count++;
			indexIni		= indexFinal;
			indexFinal	= tmp.indexOf(' ',indexIni+1); 
		}
		return count+1;
	}

	/** Codifica un arreglo de bytes a base 64, haciendo uso de 
		* la clase java.util.Base64 (formato MIME).
		*
		* @param b arreglo de bytes a convertir.
		* @return String conteniendo los bytes codificados en base 64
		*/
	public String codifica( byte[] b ) throws Exception{
		// The MIME encoder breaks lines with CRLF every 76 characters. decodifica uses the MIME
		// decoder, which skips those breaks.
		return Base64.getMimeEncoder().encodeToString(b);
	}

	/** Lee un archivo cuyo path es entregado como entrada, y devuelve un arreglo de bytes conteniendo el contenido
		* de dicho archivo. Al array resultante se le aplica la codificacion en base 64.
		*
		* @param path cadena con de caracteres con el path del archivo a leer
		* @return String conteniendo los bytes codificados en base 64
		*/
	public String codificaFromFile( String path ) throws Exception{
		return codifica(getFileToByte(path));
	}

	/** Decodifica un string codificado en base 64 a array de bytes
		*
		* @param s String codificado con base 64.
		* @return arreglo de bytes conteniendo los datos del String decodificado.
		*/
	public byte[] decodifica( String s ) throws Exception{
		return Base64.getMimeDecoder().decode(s);
	}

	/** Se abre un archivo y se devuelve su contenido en un arreglo de bytes.
		* 
		* @param nomArchivo path del archivo a leer.
		* @return arreglo con el archivo recibido como parametro en una secuencia de bytes.
		*/
	public byte[] getFileToByte( String nomArchivo ) throws Exception{
		// Reads one byte per call. try-with-resources closes the file on both return and failure.
		try( FileInputStream inputStream = new FileInputStream( nomArchivo ) ){
			ByteArrayOutputStream fout = new ByteArrayOutputStream();
			int b;
			while( (b = inputStream.read()) != -1 )
					fout.write( b );
			
			return fout.toByteArray();

		}catch( Exception e ){
			// Only the message is kept. The original exception type and stack trace are lost.
			throw new Exception( e.getMessage() );
		}	       
	}

} // Fin clase Parser
