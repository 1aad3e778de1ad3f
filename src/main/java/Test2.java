/*
 * Standalone trials of iText PDF signing and PDF metadata reading. main prints the Java version
 * and turns it into a number by dropping underscores, hyphens and dots. signPDF1, signPDF2 and
 * signPDF3 form a chain: each opens the keystore type named in configuration, has Helper put the
 * certificate for a fixed key under Helper's alias, and signs the file the previous method wrote,
 * so they must run in that order. getMetaData prints a PDF's info dictionary and XML metadata.
 * main calls none of the other methods.
 */
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import conf.Configuration;

import helper.Helper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;
import java.util.Set;

public class Test2 
{
    public Configuration conf = new Configuration();
    public Helper helper = new Helper();
    
    
   
	public static void main(String[] args)
	{
	   String version = System.getProperty("java.version");
       System.out.println("-------------------------------");
       System.out.println("Version: "+version);
       System.out.println("-------------------------------");
       
       // Example: version 1.8.0_121 becomes the parts 1, 8 and 0121 and then 180121; a version
       // with letters, such as one ending in ea, makes parseDouble throw.
       String[] verSplit = version.replaceAll("_", "").replaceAll("-", "").split("\\.");
       String verSinPuntos = "";
        for (int i = 0; i < verSplit.length; i++) 
        {
            verSinPuntos = verSinPuntos + verSplit[i];
        }
        
        double verDou = Double.parseDouble(verSinPuntos);
        System.out.println(verDou);
	}
	
	public void signPDF1()
	{
		try 
        {
               KeyStore ks = KeyStore.getInstance(this.conf.getParam("KEY_STORE"));
               // load must be called before any lookup, because KeyStore methods throw on a store
               // that is not yet loaded.
               ks.load(null, null);
               //asignar certificado al alias
               helper.getCertificateByClave(ks, "11111111", "http://localhost:8080/ApiaExpedientes_DEMO");
               //obtener la clave del certificado
               PrivateKey pk = (PrivateKey)ks.getKey(helper.getALIAS(), null);

               PdfReader reader = new PdfReader("c:/HelloWorld.pdf");
               FileOutputStream fout = new FileOutputStream("c:/HelloWorld-firmado.pdf");

               //Creates the signature appearance
               PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
               // The stamper was created with '\0' to keep the PDF version, no temp file and
               // append mode, so this signature is added as an incremental update without
               // rewriting earlier ones.
               PdfSignatureAppearance sap = stp.getSignatureAppearance();
               // The key and chain are read under the alias Helper set; the null is the CRL list,
               // and WINCER_SIGNED has iText build the PKCS#7 signature itself.
               sap.setCrypto(pk,
                 ks.getCertificateChain(helper.getALIAS()),
                 null,PdfSignatureAppearance.WINCER_SIGNED);
               sap.setReason("Epediente Electrónico - (first recipient)");
               sap.setLocation("Montevideo - Uruguay");
               sap.setContact(helper.getALIAS());
               //rectangulo, pagina, nombre del campo
               sap.setVisibleSignature(new Rectangle(100, 100, 200, 200), 1, null);
               // Closing the stamper writes the signature and finishes the file that signPDF2
               // reads next.
               stp.close();
		  } 
	      catch (Exception e) { e.printStackTrace(); }
	}
   
    public void signPDF2()
	{
		try 
        { 
            KeyStore ks = KeyStore.getInstance(this.conf.getParam("KEY_STORE"));
            ks.load(null, null);
                     helper.getCertificateByClave(ks, "22222222", "http://localhost:8080/ApiaExpedientes_DEMO");
                     PrivateKey pk2 = (PrivateKey)ks.getKey(helper.getALIAS(), null);
		    		// Reads the output of signPDF1, so that method must have run and closed its
		    		// file first.
		    		PdfReader reader2 = new PdfReader("c:/HelloWorld-firmado.pdf");
		    		FileOutputStream fout2 = new FileOutputStream("c:/HelloWorld-firmado2.pdf");
		    		
		    		//Creates the signature appearance
		    		PdfStamper stp2 = PdfStamper.createSignature(reader2, fout2, '\0', null, true);
		    		PdfSignatureAppearance sap2 = stp2.getSignatureAppearance();
		    		sap2.setCrypto(pk2,
		    		  ks.getCertificateChain(helper.getALIAS()),
		    		  null,PdfSignatureAppearance.WINCER_SIGNED);
                     sap2.setReason("Epediente Electrónico - (second recipient)");
		    	    sap2.setLocation("Montevideo - Uruguay");
		    	    sap2.setContact(helper.getALIAS());
		    	    // Rectangle takes lower-left x and y and then upper-right x and y, on page 1;
		    	    // with a null field name iText picks the field name.
		    	    sap2.setVisibleSignature(new Rectangle(300, 100, 300, 200), 1, null);
		    	    stp2.close();
		  } 
	      catch (Exception e) { e.printStackTrace(); }
	}
    
    
    public void signPDF3()
	{
		try 
        { 
            KeyStore ks = KeyStore.getInstance(this.conf.getParam("KEY_STORE"));
            ks.load(null, null);
                      helper.getCertificateByClave(ks, "33333333", "http://localhost:8080/ApiaExpedientes_DEMO");
                      PrivateKey pk2 = (PrivateKey)ks.getKey(helper.getALIAS(), null);
             
                      // Reads the output of signPDF2 and adds a third signature to the chain.
                      PdfReader reader2 = new PdfReader("c:/HelloWorld-firmado2.pdf");
                      FileOutputStream fout2 = new FileOutputStream("c:/HelloWorld-firmado3.pdf");
                      
                      //Creates the signature appearance
                      PdfStamper stp2 = PdfStamper.createSignature(reader2, fout2, '\0', null, true);
                      PdfSignatureAppearance sap2 = stp2.getSignatureAppearance();
                      sap2.setCrypto(pk2,
                        ks.getCertificateChain(helper.getALIAS()),
                        null,PdfSignatureAppearance.WINCER_SIGNED);
                     sap2.setReason("Epediente Electrónico - (second recipient)");
                        sap2.setLocation("Montevideo - Uruguay");
                        sap2.setContact(helper.getALIAS());
                        sap2.setVisibleSignature(new Rectangle(300, 100, 300, 200), 1, null);
                        stp2.close();
		  } 
	      catch (Exception e) { e.printStackTrace(); }
	}
    
    @SuppressWarnings("unchecked")
    public void getMetaData(String PREVIOUS)
    {
      // The method only reads the file at PREVIOUS; nothing is created or written.
      System.out.println("Appendix F: example HelloWorldReadMetadata");
      System.out.println("-> Creates a PDF file, then reads it;");
      System.out.println("   the metadata, some document info and");
      System.out.println("   some page sizes are retrieved.");
      System.out.println("-> jars needed: iText.jar");
      System.out.println("-> files generated in /results subdirectory:");
      System.out.println("   HelloWorldToRead.pdf");
      try {
        //read the PDF file and display some metadata
        PdfReader reader = new PdfReader(PREVIOUS);
        System.out.println("=== Metadata ===");
        // getInfo returns the document info dictionary as a raw Map; the cast of its key set is
        // what the unchecked suppression on this method covers.
        Map map = reader.getInfo();
        for (String key : (Set<String>) (map.keySet())) 
        {
          String value = (String) map.get(key);
          System.out.println(key+": "+value);
        }

        //XML metadata
        if( reader.getMetadata() == null)
        	{
        	System.out.println("No XML Metadata.");
        	        	
        	}
        
        		else System.out.println("XML Metadata: " + new String(reader.getMetadata()));
      }
      catch(IOException ioe) {
        ioe.printStackTrace();
      }
    }
    
}
