/*
 * Lists the certificates of each keystore type named in main's list, which here has a single
 * entry. For every alias, listCertificates prints the alias, the certificate's public key and that
 * key's encoding format, numbering entries from zero. A failure in one keystore is printed and
 * ends only that listing, and the caller moves on to the next type.
 */
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class Test4 
{
    
    public static void main(String[] args) 
    {
        
        try {
            ArrayList<String> arrProvider = new ArrayList<String>();
            arrProvider.add("Windows-MY");
            Test4 T = new Test4();
            for (int i = 0; i < arrProvider.size(); i++) 
                {
                T.listCertificates(arrProvider.get(i));
                }
            System.out.println("FIN");
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
  
  
  public void listCertificates(String provider)
  {
      try 
        {
        System.out.println(""); 
        System.out.println("INCIO: "+provider); 
        
        KeyStore ks = KeyStore.getInstance(provider);
        ks.load(null, null);
        int i = 0;
        for(Enumeration<String> e = ks.aliases();  e.hasMoreElements(); i++) 
            {
            String alias = e.nextElement();
            
            System.out.println(i+" - Alias: "+alias);
            
            // getCertificate returns null for an alias with no certificate, and the next line then
            // throws into the catch, ending this listing.
            Certificate c = ks.getCertificate(alias);
            System.out.println(i+" - PublicKey: "+c.getPublicKey());
            
            System.out.println(i+" - getFormat: "+c.getPublicKey().getFormat());
            
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
  }
	

}
