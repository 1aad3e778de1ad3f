/*
 * Prints each alias of a given key store with a running index after loading it with no stream or
 * password; main does nothing.
 */
package test;

import java.security.KeyStore;
import java.util.Enumeration;

public class Test3{

	public static void main (String[] args){
	}

	public void listCertificates( KeyStore ks ) throws Exception{
		try{
			ks.load(null,null); //lo hago para que se cargue el archivo
			
			String alias 					= "";
			int j 								= 0;
			Enumeration<String> e = ks.aliases();
			while (e.hasMoreElements()) {
				alias 		= e.nextElement();
				System.out.println("");
				System.out.println( "Certificado de usuario en el KS: "+j+" - Alias: "+alias );
	    	j++;
			}

		}catch( Exception e ){
			// A failure is printed and rethrown as a plain Exception that carries only the
			// message.
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}

}
