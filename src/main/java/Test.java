/**
 * Command-line check of TestFirma: main times one pruebaFirma call on a fixed file path and key
 * and prints the elapsed milliseconds; any exception is printed with its stack trace.
 */
public class Test 
{
	public static void main(String[] args)
	{
		try 
                {
                    System.out.println("inico");
                    long inicio = System.currentTimeMillis(); //tiempo inicial en milisegundos
                    String cedula = "usuario.b@correo.example";
                    
                    TestFirma T = new TestFirma();
                    T.pruebaFirma("C:/temp/Actuacion_test.pdf",cedula);

                    
                    long fin = System.currentTimeMillis(); //tiempo final
                    long calculo = fin-inicio; //calcula diferencia de tiempo
                    System.out.println("tiempo: "+calculo);
                    System.out.println("fin");
                 }
		catch(Exception e)
                {
                    e.printStackTrace();
                }
	}
}
