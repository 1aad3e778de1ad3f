/*
 * Checks whether a certificate was signed by a CA it recognises, by three routes: a CA certificate
 * downloaded from a base URL plus the configured URL_CA, the CA certificate files listed in the
 * PATH_CAs directory, or the entries of each key store type named in KEY_STORE_CA. Each route
 * checks the validity dates of the certificate and of each candidate CA, then calls verify with
 * that CA's public key, returning true as soon as one key verifies the signature. Loading,
 * parsing, date or signature failures give false or move on to the next candidate, and no method
 * lets an exception escape. The caPublicKey field is shared by all three routes.
 */
package helper;

import conf.Configuration;

import java.io.BufferedInputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import util.Utilidades;

public class X509Authentication{
	
	/**
	 * Holds the public key of the CA most recently loaded by any method; each route overwrites it
	 * before verifying, so between calls it keeps the last candidate examined.
	 */
	private PublicKey caPublicKey = null;

	/**
	* Para verificar la validez del certificado a traves de la CA
	*
	* @param c certificado a verificar
	* @param httpCodeBase direccion base del repositorio de CAs
	*/
	public boolean isValidFromURL( Certificate c, String httpCodeBase ){

		java.io.BufferedInputStream is = null;
		// The CA location is URL_CA appended to httpCodeBase by plain concatenation, with no
		// separator inserted between them.
		String certCaUrl	= new Utilidades().urlCA();
		
		try{
			// A malformed URL or an unreachable server both make the whole check return false.
			URL certServUrl 		= new java.net.URL(httpCodeBase+certCaUrl);
		  is 									= new java.io.BufferedInputStream(certServUrl.openStream());
		}catch( Exception e ){
			return false;
		}

		X509Certificate cert;
		try{
		  // generateCertificate reads a single certificate from the stream, so only the first
		  // certificate in the download is used.
		  CertificateFactory cf = CertificateFactory.getInstance("X.509");
		  cert 									= (X509Certificate)cf.generateCertificate(is);
  	}catch( Exception e){
  		return false;
  	}
		
		try{
		  if(cert==null)
		     return false;
		    // La CA que publica el servidor vale solo si este equipo la reconoce (PATH_CAs o KEY_STORE_CA)
		    if( !new Helper().isCaReconocidaPorBCU(cert) )
		       return false;
		    caPublicKey=cert.getPublicKey();
		} catch (Exception e) {
		  return false;
		}

		// An expired or not-yet-valid CA rejects the certificate even if the signature would
		// verify.
		try {
      cert.checkValidity();
		} catch (CertificateException cex) {
			return false;
    }

		if(caPublicKey==null)
			return false;


		// The checked certificate's own dates are tested only when it is X.509; other Certificate
		// types go straight to signature verification.
		try{
			if( c instanceof X509Certificate )
				((X509Certificate) c).checkValidity();
			// verify throws unless c was signed with the private key matching caPublicKey; that
			// and any provider error both map to false.
			c.verify(caPublicKey);
			System.out.println("El certificado es valido!");
			return true;
		    
		}catch (GeneralSecurityException e) {
			return false;
		}catch (Exception e) {
			return false;
		} 
	}

	
	public boolean isValidFromFileSistem( Certificate c ){

		System.out.println("");
		System.out.println("INICIO isValidFromFileSistem...................");

		if( c instanceof X509Certificate ){
			try{
				((X509Certificate) c).checkValidity();
			}catch( CertificateException cex ){
				return false;
			}
		}
		
		Utilidades u 	= new Utilidades();
		ArrayList<String> caCerts 	= u.dirPathCAs();
		String pathCA = null;
		String nameCA = null;

		// An empty or unreadable directory gives an empty list and so false; otherwise each CA
		// file that cannot be read, parsed, is out of date or fails the signature check is logged
		// and skipped.
		for( int i=0; i<caCerts.size(); i++ ){
			pathCA = caCerts.get(i);
			// nameCA is used only in log messages.
			nameCA = u.getNameCA(pathCA);
			if( pathCA != null ){
				try{
						BufferedInputStream is = new java.io.BufferedInputStream( new java.io.FileInputStream(pathCA));
						X509Certificate cert;
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						cert = (X509Certificate)cf.generateCertificate(is);
						if(cert==null)
						 	continue;
						
						caPublicKey = cert.getPublicKey();
						

						try {
					        cert.checkValidity();
			  		} catch (CertificateException cex) {
					        System.out.println("El certificado de la "+nameCA+" no es valido para Microsoft");
					        continue;
					  }						
						
						if(caPublicKey==null)
							continue;					
			
						try{
							c.verify(caPublicKey);
							System.out.println("El certificado es valido!");
							return true;      
						}catch (GeneralSecurityException e) {
							System.out.println("El certificado de la "+nameCA+" FAILED SIGNATURE check:  " + e.toString());
						}
				}catch( Exception e ){
					System.out.println("Error al cargar "+nameCA+" cert, file=" + pathCA + ", error=" + e.toString());
				}
			}
		}
   
		return false;
	}
	

	/**
	 * KEY_STORE_CA holds comma-separated KeyStore type names tried in order; for "A,B"
	 * validFromKeyStore runs with "A" and then with "B", stopping at the first true. Entries are
	 * not trimmed, so a space after a comma becomes part of the type name.
	 */
	public boolean isValidFromKeyStore( X509Certificate aliasCertificadoX509 ){

		try{
			System.out.println("");
			System.out.println("INICIO isValidFromKeyStore...................");
			Configuration conf 		= new Configuration();
			String katypes 			= conf.getParam("KEY_STORE_CA");
			String[] kt 			= katypes.split(",");

			for( int i=0;i<kt.length;i++ )
				if( validFromKeyStore( kt[i], aliasCertificadoX509 ) )
					return true;
			return false;

		}catch( Exception e ){
			return false;
		}
	}

	public boolean validFromKeyStore( String kType, X509Certificate aliasCertificadoX509 ){

		try{
			System.out.println("");
			System.out.println("INICIO validFromKeyStore: "+kType);
			// The target's own dates are checked before the store is opened; outside its validity
			// period the method returns false at once.
			aliasCertificadoX509.checkValidity();
			KeyStore ks = KeyStore.getInstance(kType);
			// With no stream and no password, only store types that fill themselves without an
			// input stream will have any entries.
			ks.load(null,null); //lo hago para que se cargue el archivo

			String alias 					= "";
			int j 								= 0;

			// The target's CN, read from its subject name, is compared with each alias; an entry
			// whose alias equals it is skipped.
			String aliasCertificado	= new Helper().getCampo(aliasCertificadoX509.getSubjectDN().getName(), "CN");
			System.out.println("aliasCertificadoX509: "+aliasCertificado);

			Enumeration<String> e = ks.aliases();
			while (e.hasMoreElements()) {
				try{
					alias 		= e.nextElement();
					
					System.out.println("alias: "+alias);
					if( !alias.equals(aliasCertificado) ){
						System.out.println(j+" - Alias: "+alias);
						X509Certificate cert 	= (X509Certificate) ks.getCertificate(alias);
						caPublicKey 					= cert.getPublicKey();
					
						if(cert==null)
						 	continue;
						
						caPublicKey = cert.getPublicKey();
						
						// An out-of-date entry is logged and skipped, so it is never used to
						// verify.
						try {
					        cert.checkValidity();
			  		} catch (CertificateException cex) {
					        System.out.println("El certificado de la "+alias+" no es valido para Microsoft");
					        j++;
					        continue;
					  }

						if(caPublicKey!=null){
							try{
								aliasCertificadoX509.verify(caPublicKey);
								System.out.println("El certificado es valido!");
								return true;      
							}catch (GeneralSecurityException ee) {
								System.out.println("El certificado de la "+alias+" FAILED SIGNATURE check:  " + ee.toString());
							}
						}
					}
				
      }catch (Exception ee) {
          // A failure on one entry is logged and the loop moves on to the next alias.
          System.out.println("Error al cargar "+alias+" cert, alias=" + alias + ", error=" + ee.toString());
      }
    	// j only numbers aliases in log output.
    	j++;
		}

		}catch( Exception e ){
			return false;
		}    

    return false;
	}


}// Fin clase
