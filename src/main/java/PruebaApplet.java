/*
 * Minimal applet that checks applets load: init adds one label to the content pane, logs a start
 * banner and then changes the label's text.
 */
import javax.swing.JApplet;
import javax.swing.JLabel;

public class PruebaApplet extends JApplet 
{
	
       private JLabel etiqueta = new JLabel( "Inicio" ); 
       
       @Override
       public void init()
       {
           this.add(etiqueta);
           System.out.println("-------------------------------");
           System.out.println("INICIO PruebaApplet");
           System.out.println("-------------------------------");
           etiqueta.setText( "Aplet de Prueba" ); 
       }
       
}
