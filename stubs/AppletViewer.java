/*
 * Sustituto del plug-in de Java del navegador (no es el plug-in real).
 * Uso: java -cp target/classes stubs/AppletViewer.java AppletFirma1 [AppletFirma1 ...]
 * Por cada clase nombrada, una tras otra en esta misma JVM: crea el applet, le da un AppletStub
 * (code base: de donde se cargaron sus clases) y un AppletContext cuyo showStatus imprime en la
 * consola, lo muestra en una ventana y llama a init y start. Cerrar una ventana llama a stop y
 * destroy; cerrar la ultima termina el programa.
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

@SuppressWarnings({"deprecation", "removal"})
public class AppletViewer {
	static int ventanasAbiertas = 0;

	public static void main(String[] args) throws Exception {
		for (String clase : args) {
			mostrar((Applet) Class.forName(clase).getDeclaredConstructor().newInstance());
		}
	}

	static void mostrar(Applet applet) {
		applet.setStub(new Stub(applet));
		JFrame ventana = new JFrame(applet.getClass().getName());
		ventana.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		ventana.add(applet);
		ventana.setSize(500, 150);
		ventana.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				if (--ventanasAbiertas == 0) {
					System.exit(0);
				}
			}
		});
		ventanasAbiertas++;
		ventana.setVisible(true);
		applet.init();
		applet.start();
		applet.repaint();
	}

	static class Stub implements AppletStub, AppletContext {
		private final Applet applet;

		Stub(Applet applet) {
			this.applet = applet;
		}

		public boolean isActive() { return true; }
		public URL getDocumentBase() { return getCodeBase(); }
		public URL getCodeBase() { return applet.getClass().getProtectionDomain().getCodeSource().getLocation(); }
		/**
		 * getParameter always gives null in this stub, unlike the Java plug-in, which returns the
		 * applet's param values from the page.
		 */
		public String getParameter(String name) { return null; }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int width, int height) { applet.setSize(width, height); }

		public void showStatus(String status) { System.out.println("Estado: " + status); }
		public AudioClip getAudioClip(URL url) { return null; }
		public Image getImage(URL url) { return null; }
		public Applet getApplet(String name) { return null; }
		public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
		public void showDocument(URL url) { }
		public void showDocument(URL url, String target) { }
		public void setStream(String key, InputStream stream) { }
		public InputStream getStream(String key) { return null; }
		public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
	}
}
