/*
 * Starts explorer.exe as a child process, prints a line, and blocks in waitFor until that process
 * exits before printing the closing line.
 */
import java.io.IOException;

public class TestFede {
 
	public static void main(String args[]) {
 
		Process p;
		try {
                    System.out.println("JAVA SE HA ABIERTO");
			p = Runtime.getRuntime().exec("explorer.exe", null);
 
 
			try {
				// esperar a que se cierre el explorador para continuar
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("JAVA SE HA CERRADO");
 
		} catch (IOException e) {
			e.printStackTrace();
		}
 
	}
 
}
