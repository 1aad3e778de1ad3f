/**
 * Runs the applet's init outside a browser; the code base (the working folder) and the status
 * line (the console) that a browser would give are supplied here.
 */
public class TestApplet 
    {
    public static void main(String[] args) {
        AppletFirma1 AC = new AppletFirma1() {
            public java.net.URL getCodeBase() { try { return new java.io.File(".").toURI().toURL(); } catch (Exception e) { return null; } }
            public void showStatus(String msg) { System.out.println(msg); }
        };
        AC.init();
   
    }   
        
    
    }
