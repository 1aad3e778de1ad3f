/*
 * Compares two fixed PDF files by computing a SHA digest of each and testing whether their Base64
 * forms are equal. digestSHA feeds the file to the digest, Base64-encodes the result with Parser,
 * then decodes and re-encodes it to print whether the round trip gives the same text.
 */
package test;

import helper.Parser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Resumenes{
	public static void main (String[] args){
		try{
			String pathA 	= "C:/files/usuario1-Caratula-2009-00622.pdf";
			String pathB 	= "C:/files/busClass-Caratula-2009-00622.pdf";
			String resumenA 	= (new Resumenes()).digestSHA( pathA );
			String resumenB 	= (new Resumenes()).digestSHA( pathB );
			System.out.println( resumenA.equals(resumenB) );
		}catch(Exception e){e.printStackTrace();}
	}
	
	public String digestSHA( String pathFile ) throws Exception{
		try{
			MessageDigest sha 	= MessageDigest.getInstance( "SHA" );
			InputStream fis 		= new FileInputStream( pathFile );
			// With a one-byte buffer each read returns one byte or the end of the stream, so
			// update(buffer) always adds exactly the byte just read.
			byte[] buffer = new byte[1];
			int NOT_FOUND = -1;
			int len = fis.read( buffer );
			while( len != NOT_FOUND ){
				sha.update(buffer);
				len = fis.read( buffer );
			}
			fis.close();
			byte[] resumen = sha.digest();
			// Printing a byte array shows its type and identity hash, not the digest bytes.
			System.out.println("resumen: "+resumen);
			String resumenCoded1 = new Parser().codifica(resumen);
			System.out.println("Resumen SHA-1: " + resumenCoded1); 

			//COMPARO
			byte[] resumenDecoded1 = new Parser().decodifica(resumenCoded1);
			System.out.println("resumen2: "+resumenDecoded1);
			String resumenCoded2 = new Parser().codifica(resumenDecoded1);
			System.out.println("Resumen SHA-1 - 2: " + resumenCoded2); 
			System.out.println("result: "+resumenCoded1.equals(resumenCoded2)); 

			return resumenCoded1;
		}catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
}
