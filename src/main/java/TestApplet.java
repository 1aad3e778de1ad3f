/**
 * Runs the applet's init outside a browser; getCodeBase and showStatus have no applet context
 * there.
 */
public class TestApplet 
    {
    public static void main(String[] args) {
        AppletFirma1 AC = new AppletFirma1();
        AC.init();
   
    }   
        
    
    }
