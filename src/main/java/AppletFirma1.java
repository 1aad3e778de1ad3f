/*
 * Signs one or more files through Helper and posts each signature and public key to the server's
 * guardarFirma.jsp page. init logs the environment, loads the message texts and fills htFiles with
 * entries FILE1..FILEn and the user fields. It then calls firmarActuacion, which signs each
 * non-empty entry, keeps the returned key and signature, applies a timing check and calls
 * pasarDatosServidor, which passes each entry to enviarDatosServidor. TEXTO1 and TEXTO2 hold the
 * outcome that paint draws, and later steps overwrite what earlier steps set.
 */
import conf.Configuration;

import helper.FileSign;
import helper.Helper;

import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.swing.JApplet;

public class AppletFirma1 
    extends JApplet 
 {
 /**
  * Static, so every instance loaded by the same class loader shares it: empty until the first init
  * sets it, which lets a later init tell that the applet was started before.
  */
 public static String FLAG = "";
 /**
  * True when this instance's init found FLAG already set; firmarActuacion uses it to decide
  * whether the signing-time check applies.
  */
 public boolean FLAG_ESTABA_LEVANTADO = false;
  
 public Configuration conf = new Configuration();
 public Helper helper = new Helper();
 
 //Maxima cantidad de archivos que se pueden firmar por vez
 public int MAX_FILES = Integer.parseInt(conf.getParam("MAX_FILES"));
 //Cantidad de archivos que se estan firmando
 public int FILES_IN = 0;
 
 /**
  * Keyed FILE1..FILEn with n = MAX_FILES; the loops below call get on each of these keys without a
  * null check, so init must put an entry for every index first.
  */
 Hashtable<String,FileSign> htFiles = new Hashtable<String,FileSign>();
 /**
  * Replaced by each Helper.firmar call; it holds RESULTADO plus entries keyed by the signature and
  * public-key field names that were passed in.
  */
 Hashtable<String,String> htResult = new Hashtable<String,String>();
 /**
  * Read from configuration at construction, but init overwrites it before signing; it prefixes the
  * field names used as result keys.
  */
 public String FORMULARIO = conf.getParam("FORMULARIO");
 public String CLAVE = "";
 public String NRO_DOCUMENTO = "";
 public String USUARIO = "";
 public String JEFATURA = "";
 public String APIA_SERVIDOR = "";
 public String TEXTO1 = "";
 public String TEXTO2 = "";

 /**
  * Built once by inicializarMensajes; init calls it before firmarActuacion, and until then these
  * stay null.
  */
 private String msgFirmaErrorGral;
 private String msgFirmaErrorArchivoNoEncontrado;
 private String msgFirmaErrorNoSePudoFirmar;
 private String msgFirmaErrorCertNoEncontrado;
 private String msgFirmaErrorParrametros;
 
 private String elementoAFirmar;
 
 private void inicializarMensajes()
     {
     //Seteo el elemento a firmar
     this.elementoAFirmar = "elemento a firmar";
     //Mensajes de error, algunos con el elemento a firmar agregado
     this.msgFirmaErrorGral = conf.getParam("MSG_ERROR_1") + " " + this.elementoAFirmar;
     this.msgFirmaErrorArchivoNoEncontrado = conf.getParam("MSG_ERROR_2");
     this.msgFirmaErrorNoSePudoFirmar = conf.getParam("MSG_ERROR_3") + " " + this.elementoAFirmar;
     this.msgFirmaErrorCertNoEncontrado = conf.getParam("MSG_ERROR_4"); 
     this.msgFirmaErrorParrametros = conf.getParam("MSG_ERROR_5"); 
     }
     
  @Override
  public void init() 
    {
    System.out.println("FLAG: "+FLAG);
    // The first init in this class loader finds FLAG empty, records that, and sets it so that any
    // later init takes the else branch.
    if (FLAG.equals("")) 
        {
        this.FLAG_ESTABA_LEVANTADO = false;
        System.out.println("Se acaba de levantar");
        FLAG = "YA ESTABA LEVANTADO";
        }
    else  
        {
        this.FLAG_ESTABA_LEVANTADO = true;
        System.out.println("Ya estaba levantado");
        }
        
    String version = System.getProperty("java.version");
    System.out.println("-------------------------------");
    System.out.println("JAVA Version: "+version);
    System.out.println("APPLET Version: "+this.conf.getParam("APPLET_VERSION"));
    System.out.println("FECHA - HORA: "+this.helper.getFechayHora());
    System.out.println("-------------------------------");
    
    //Inicializo los mensajes (los traigo desde el archivo de propiedades)
    inicializarMensajes();
    
    // Each pass of the loop adds one, so after it this equals MAX_FILES whenever MAX_FILES is zero
    // or more.
    int cantFilesVacios = 0;
    
    //Datos del archivo TEST
    for (int i = 1; i <= MAX_FILES; i++)
        {
        String param = "FILE"+i;
        String paramFilename = "FILE_NAME"+i;
        FileSign fs = new FileSign();               
        cantFilesVacios++;
        // Every FILEi entry gets the same path and name, so firmarActuacion signs that one file
        // MAX_FILES times.
        fs.setFILE("C:/temp/Actuacion_test.pdf");
        System.out.println(param+": SI");
        fs.setFILE_NAME("Actuacion_test.pdf");
        System.out.println(paramFilename+": " );
        htFiles.put(param, fs);
        }
    CLAVE = "usuario.a@correo.example";
    System.out.println("CLAVE: " + CLAVE);
    NRO_DOCUMENTO = "12345678";
    System.out.println("NRO_DOCUMENTO: " + NRO_DOCUMENTO);
    
    // An empty document number stops here with an error text and no signing.
    if (NRO_DOCUMENTO.equals("")) 
    {
       TEXTO1 = this.conf.getParam("MSG_ERROR_8");
    }
    else
    {  
	 USUARIO = "usuario.e";
     System.out.println("USUARIO: "+USUARIO);
     JEFATURA = "Jefatura";
     System.out.println("JEFATURA: "+JEFATURA);
     // Server base URL; enviarDatosServidor appends the save page path to it, and the Helper calls
     // receive it as well.
     APIA_SERVIDOR = this.conf.getParam("APIA_SERVIDOR");
     System.out.println("APIA_SERVIDOR: "+APIA_SERVIDOR);
     
     // A count different from MAX_FILES means some entry was not filled, so a parameters error is
     // shown instead of signing.
     if(cantFilesVacios != MAX_FILES)  
        {
        TEXTO1 = this.msgFirmaErrorParrametros;
        }
     else
        {
        FORMULARIO = "formulario";
        System.out.println("FORMULARIO: "+FORMULARIO);
        // Signing runs inside init, so the applet's first paint shows whatever TEXTO1 and TEXTO2
        // hold once this returns.
        firmarActuacion();
        }
    }
    }
   
    
      
  /**  
   * Metodo que se ejecuta antes de cerrar el applet.
   */
   @Override
   public void destroy() 
    {
    System.out.println("Incio Cerrar applet--------");
    System.out.println("FECHA - HORA: "+this.helper.getFechayHora());
    System.out.println("Fin Cerrar applet--------");
    }
    
        
   /**
   * Se hace el proceso de firmar la actuacion
   */
   public void firmarActuacion() 
     {
     try 
        {
        // Taken before the loop, so the measured time covers the signing of every entry.
        long inicioFirma = System.currentTimeMillis(); //tiempo inicial en milisegundos
        System.out.println("inicioFirma: "+inicioFirma);
        String file = "";
        String campoFirma = "";
        String campoClave = "";
        boolean firmoAlgo = false;
        int cantFilesVacios = 0;
        String fileTmp = "";
        for (int i = 1; i <= MAX_FILES; i++)
            {
            //for para cada file
            file = "FILE"+i;
            // An entry whose path is empty is counted and skipped rather than signed.
            fileTmp = htFiles.get(file).getFILE();
            if (fileTmp.equals("")) { cantFilesVacios++; }
            else
                {
                //firmo
                campoFirma = this.FORMULARIO + "_" + "TMP_FIRMA_ARCHIVO_" + i + "_STR";
                campoClave = this.FORMULARIO + "_" + "TMP_CLAVE_PUBLICA_STR";
                // The returned table's RESULTADO entry must be OK; the key and signature are read
                // back under the same field names passed in.
                htResult = helper.firmar(fileTmp, campoFirma, campoClave, this.CLAVE, this.APIA_SERVIDOR);
                
                htFiles.get(file).setRESULTADO(htResult.get("RESULTADO"));
                if (!htResult.get("RESULTADO").equals("OK"))    
                    {
                    // The first failed file stops the whole loop; later entries are not signed,
                    // and the catch shows the general error text.
                    throw new Exception(msgFirmaErrorGral);
                    }
                htFiles.get(file).setCAMPO_CLAVE(htResult.get(campoClave));
                htFiles.get(file).setCAMPO_FIRMA(htResult.get(campoFirma));
                firmoAlgo = true;
                }
            }
        System.out.println("cantFilesVacios: "+cantFilesVacios);
        // All entries empty means there was nothing to sign; otherwise firmoAlgo tells whether any
        // signing succeeded.
        if (cantFilesVacios == this.MAX_FILES) 
             {
             TEXTO1 = this.msgFirmaErrorArchivoNoEncontrado;
             }
        else
            {
            if (firmoAlgo)
                {
                long fin = System.currentTimeMillis(); //tiempo final 
                System.out.println("inicioFirma: "+inicioFirma);
                System.out.println("fin: "+fin);
                // Elapsed milliseconds for all signing calls; for example, start 1000 and end 1600
                // give 600.
                long calculo = (fin-inicioFirma); //calcula diferencia de tiempo 
                // A non-numeric value throws NumberFormatException into the catch after signing
                // but before anything is sent.
                long timeSignData = Long.parseLong(conf.getParam("TIME_SING_DATA"));
                // TIME_SING_DATA of 0 turns off the speed check; otherwise a relaunched applet
                // that signed in under that many milliseconds sends nothing, and the certificate
                // is deleted; a slower one sends.
                if (timeSignData == 0)
                    {
                    pasarDatosServidor();              
                    }
                else
                    {
                    System.out.println("Tiempo en firmar: "+(calculo/1000)+" Seg.");                    
                    System.out.println("Tiempo en firmar: "+calculo);                    
                    System.out.println("timeSignData: "+timeSignData);

                    // An instance whose init ran first in this class loader sends without the time
                    // test.
                    if (!this.FLAG_ESTABA_LEVANTADO)
                        {
                        pasarDatosServidor();
                        }
                    else
                        {
                        // Example: with a limit of 1000, a relaunch that signed in 600 ms deletes
                        // the certificate, and one that took 1500 ms sends.
                        if (calculo < timeSignData)
                                {
                                System.out.println("----------------------------------");
                                System.out.println("Ojo: Se firmo muy rapido!!!!!!!!!!");
                                System.out.println("----------------------------------");
                                //borrar certificado
                                boolean borrar = helper.borrarCertificadoKS(this.CLAVE, this.APIA_SERVIDOR);
                                // If the deletion reports false, TEXTO1 and TEXTO2 keep their
                                // earlier values, because nothing else sets them on this path.
                                if (borrar)
                                    {
                                    TEXTO1 = this.conf.getParam("MSG_ERROR_90");
                                    TEXTO2 = this.conf.getParam("MSG_ERROR_91");
                                    }
                                }                        
                        else
                                {
                                pasarDatosServidor();
                                }
                        }
                     }  
                 // TIME_OUT is in milliseconds; 0 disables the timeout thread, and a non-numeric
                 // value throws into the catch below.
                 String strTimeOut = new Configuration().getParam("TIME_OUT");

                 if (Long.parseLong(strTimeOut) != 0)
                     {
                     // Started only when at least one file was signed, and after the send or
                     // delete step has finished.
                     ThreadTimeOut TT = new ThreadTimeOut("Gino");
                     TT.start();
                     }
            }
        else
            {
            TEXTO1 = this.msgFirmaErrorNoSePudoFirmar;
            }
            }
        }       
     catch(Exception e)
        {
        System.out.println("ERROR AppletFirma.firmarActuacion(): "+e.getMessage());
        // Any exception from signing or from parsing configuration lands here, and its message
        // becomes the text that paint draws.
        TEXTO1 = e.getMessage();
        }
     }
    
    /**
     * Metodo que envia los datos de la firma al Servidor.
     */
  public void enviarDatosServidor(String fileName, String clave, String firma) 
    {
    URL codeBase = null;
    System.out.println("enviarDatosServidor");
    String strUrl = null;
    try
        {
        // Two separator characters are built from their numeric codes; each is replaced by a
        // plain-text marker in the key and signature before URL encoding.
        char charFrom = (char) Integer.parseInt("17");
        char charTo = (char) Integer.parseInt("18");
        String strRes1 = "sep1";
        String strRes2 = "sep2";
        String strRes3 = "sep3";
        String columna = charFrom+"";
        String fila = charTo+"";
        String subFila = "strRes3";
        clave = clave.replaceAll(columna, strRes1);
        clave = clave.replaceAll(fila, strRes2);
        clave = clave.replaceAll(subFila, strRes3);
        firma = firma.replaceAll(columna, strRes1);
        firma = firma.replaceAll(fila, strRes2);
        firma = firma.replaceAll(subFila, strRes3);
        // Values are URL-encoded here with the platform default encoding and again by
        // getParamsCodificados, so the server has to decode each value twice to get the original
        // text.
        fileName = URLEncoder.encode(fileName);
        clave = URLEncoder.encode(clave);
        firma = URLEncoder.encode(firma);
        codeBase = this.getCodeBase(); //obtienes la ruta origen
        String serverURL = this.APIA_SERVIDOR;
        // The save page path is appended to the configured server base after a single slash.
        strUrl = serverURL+"/"+"expedientes/firma/guardarFirma.jsp";

        System.out.println("strURL: "+strUrl);
        URL url = new URL(strUrl);

         // Abrir conexion a la URL
         URLConnection connection = url.openConnection();

         // Construir String de parametros x codificacion iso-8859-1
         String paramCod = getParamsCodificados( new String[]{"nombre", "clave", "firma"},
                              new String[]{fileName, clave, firma}, "iso-8859-1"); 
         System.out.println("paramsCodificados: "+paramCod);
         // Enviar Parametros codificados
         enviarParams(connection, paramCod);

         // Obtener el resultado de la ejecucion
         InputStreamReader in = new InputStreamReader(connection.getInputStream());
         // The reply is only printed; its content does not change TEXTO1 or TEXTO2.
         BufferedReader reader = new BufferedReader(in);
         String linia;
         while((linia = reader.readLine()) != null)
            {
            // Imprimir respuesta en consola
            System.out.println(linia);
             }
         reader.close();
         }
     catch(MalformedURLException e)
            { 
            // Failures replace the success text that the caller already set.
            showStatus("URL not found: "+ strUrl);
            TEXTO1 = "URL not found: "+ strUrl;
            TEXTO2 = "";
            }
     catch(IOException e)
        {
        showStatus("ERROR: "+e.getMessage());
        TEXTO1 = "ERROR: "+e.getMessage();
        TEXTO2 = "";
        }
     catch(Exception e)
        {
        showStatus("ERROR: "+e.getMessage());
        TEXTO1 = "ERROR: "+e.getMessage();
        TEXTO2 = "";
        }
    }

  public void pasarDatosServidor() 
      {
      // Success texts are set before any send; an error from enviarDatosServidor replaces them.
      TEXTO1 = this.conf.getParam("MSG_OK0");
      // Replaces the <ELEMENTO> placeholder in the success text with the same element label that
      // the error messages use.
      TEXTO1 = TEXTO1.replaceAll("<ELEMENTO>",this.elementoAFirmar);
      TEXTO2 = this.conf.getParam("MSG_OK1");
     String file = "";
     String campoFirmaKey = "";
     String campoClaveKey = "";
     System.out.println("pasarDatosServidor");
         // Sends one request per non-empty entry; an error on one file updates the texts, but the
         // loop still sends the rest, so the last failure's text is what shows.
         for (int i = 1; i <= MAX_FILES; i++)
        {
        //for para cada file
        file = "FILE"+i;
        System.out.println("FILE: "+file);
        
        if (!htFiles.get(file).getFILE().equals(""))
            {
            campoFirmaKey = this.FORMULARIO + "_" + "TMP_FIRMA_ARCHIVO_" + i + "_STR";
            campoClaveKey = this.FORMULARIO + "_" + "TMP_CLAVE_PUBLICA_STR";
            System.out.println("campoFirma: "+campoFirmaKey);
            System.out.println("campoClavePublica: "+campoClaveKey);
             enviarDatosServidor(htFiles.get(file).getFILE_NAME(), htFiles.get(file).getCAMPO_CLAVE(), 
                                htFiles.get(file).getCAMPO_FIRMA());
            }
        }     
      }
      
      
    /**
     * Builds a form-encoded body from parallel arrays, pairing names[i] with values[i], so values
     * must be at least as long as names. Example: names a,b and values 1,"x y" give a=1&b=x+y. Any
     * encoding error, such as an unknown sEnc, returns null instead.
     */
    public String getParamsCodificados( String names[], String values[], String sEnc)
        {
        try
            {
            StringBuffer paramCod = new StringBuffer();
            for( int i=0; i < names.length; i++ )
                {
                // The ampersand goes before every pair except the first, so no separator is left
                // at either end.
                paramCod.append(( i == 0 ? "" : "&") +
                        URLEncoder.encode(names[i], sEnc) +
                        "=" +
                        URLEncoder.encode(values[i], sEnc));
                }
            return paramCod.toString();
            }
        catch( Exception e )
            {
            return null;
            }
         }
    
        
       
      /** Envia el String paramCod al servidor **/
    public void enviarParams(URLConnection con, String paramsCod) 
    throws IOException
        {
        // setDoOutput must come before getOutputStream, or the connection refuses to give an
        // output stream; for an HTTP URL it also makes the request a POST.
        con.setDoOutput(true);
        con.setUseCaches(false);
        PrintWriter out = new PrintWriter(con.getOutputStream());
        out.print(paramsCod);
        // Closing flushes the body; the caller then reads the response from the same connection.
        out.close();
        }

    
    
  @Override
  public void paint(Graphics g)
    {
    // drawString throws on a null string, so TEXTO1 must not be null here; TEXTO2 gets a second
    // line only when it is non-empty.
    g.drawString(this.TEXTO1, 10, 50);
    if (!TEXTO2.equals(""))
        {
        g.drawString(this.TEXTO2, 10, 75);
        }
    }
    
}
