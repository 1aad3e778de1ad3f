/*
 * Runs TestFirma.pruebaFirma three times against a fixed PDF path and repeats the applet's speed
 * check on each run. A run that finishes in under 1000 milliseconds calls
 * Helper.borrarCertificadoKS for a fixed key and server, and a successful deletion is printed. The
 * second and third runs use another key, and each first waits five seconds. Any exception stops
 * the remaining runs and prints its stack trace.
 */
import helper.Helper;

public class Test11 
{
	public static void main(String[] args)
	{
		try 
                {
                    System.out.println("inico");
                    long inicio = System.currentTimeMillis(); //tiempo inicial en milisegundos
                    String cedula = "22222222";
                    String cedula2 = "usuario.d@correo.example";
                    TestFirma T = new TestFirma();
                    T.pruebaFirma("C:/coco.pdf",cedula);
                    long fin = System.currentTimeMillis(); //tiempo final
                    long calculo = fin - inicio; 
                    // The threshold is a fixed 1000 ms here, where the applet reads it from
                    // TIME_SING_DATA; for example, a run of 400 ms triggers the deletion and one
                    // of 1200 ms does not.
                    if (calculo < 1000)
                       {
                        System.out.println("----------------------------------");
                        System.out.println("Ojo: Se firmo muy rapido!!!!!!!!!!");
                        System.out.println("----------------------------------");
                        
                        // The key passed here is fixed and does not follow cedula; the boolean
                        // result only decides whether a line is printed.
                        boolean borro = new Helper().borrarCertificadoKS("11111111", "http://localhost:8080/ApiaExpedientes_DEMO");
                        if (borro) {System.out.println("Certificado borrado");}
                       }    
                    
                    
                    //PARTE 2
                    System.out.println("****************************************");
                    System.out.println("****************************************");
                    System.out.println("****************************************");
                    System.out.println("PASO 1");
                    System.out.println("****************************************");
                    System.out.println("****************************************");
                    // The pause falls outside the timed span because inicio is reset right after
                    // it.
                    Thread.sleep(5000);
                    inicio = System.currentTimeMillis(); //tiempo inicial en milisegundos
                    new TestFirma().pruebaFirma("C:/coco.pdf",cedula2);
                    fin = System.currentTimeMillis(); //tiempo final
                    calculo = fin - inicio; 
                    if (calculo < 1000)
                       {
                        System.out.println("----------------------------------");
                        System.out.println("Ojo: Se firmo muy rapido!!!!!!!!!!");
                        System.out.println("----------------------------------");
                        boolean borro = new Helper().borrarCertificadoKS("11111111", "http://localhost:8080/ApiaExpedientes_DEMO");
                        if (borro) {System.out.println("Certificado borrado");}
                       } 
                    
                    //PARTE 3
                    System.out.println("****************************************");
                    System.out.println("****************************************");
                    System.out.println("****************************************");
                    System.out.println("PASO 2");
                    System.out.println("****************************************");
                    System.out.println("****************************************");
                    // Uses the same key as the second run, so the check is applied to a repeat
                    // signing with one key.
                    Thread.sleep(5000);
                    inicio = System.currentTimeMillis(); //tiempo inicial en milisegundos
                    new TestFirma().pruebaFirma("C:/coco.pdf",cedula2);
                    fin = System.currentTimeMillis(); //tiempo final
                    calculo = fin - inicio; 
                    if (calculo < 1000)
                       {
                        System.out.println("----------------------------------");
                        System.out.println("Ojo: Se firmo muy rapido!!!!!!!!!!");
                        System.out.println("----------------------------------");
                        boolean borro = new Helper().borrarCertificadoKS("11111111", "http://localhost:8080/ApiaExpedientes_DEMO");
                        if (borro) {System.out.println("Certificado borrado");}
                       }
                    
                    System.out.println("fin");
                 }
		catch(Exception e)
                {
                    e.printStackTrace();
                }
	}
}
