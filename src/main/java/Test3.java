import conf.Configuration;

import helper.Helper;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Checks whether the certificate found for one key is issued by a CA that is recognized by Helper's
 * BCU check.
 */
public class Test3 {
    
    
    public static void main(String[] args) {
        try {
            KeyStore ks =KeyStore.getInstance(new Configuration().getParam("KEY_STORE"));
            ks.load(null, null);
                 //asignar certificado al alias
            
            X509Certificate cert = (X509Certificate) new Helper().getCertificateByClave(ks, "11111111", "http://localhost:8080/ApiaExpedientes_DEMO");
            
            
            System.out.println(new Helper().isCaReconocidaPorBCU(cert));
        } catch (Exception e) {
            e.printStackTrace();
        }
     
    }
}
