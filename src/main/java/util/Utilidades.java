/*
 * Reads CA settings through Configuration: lists the CA files in the PATH_CAs directory, derives a
 * CA name from such a path, and returns URL_CA; main prints the listing.
 */
package util;

import conf.Configuration;

import java.io.File;
import java.util.ArrayList;

public class Utilidades{
	public static void main (String[] args){
		ArrayList<String> caCerts = new Utilidades().dirPathCAs();
		for( int i=0; i<caCerts.size(); i++ ){
			System.out.println(caCerts.get(i));
		}
	}
	public ArrayList<String>  dirPathCAs(){
		String pathCAs 		= (new Configuration()).getParam("PATH_CAs");
		File dir 					= new File(pathCAs);
		String[] ficheros = dir.list();
		ArrayList<String>  aCAs		= new ArrayList<String>();


		// list() returns null when the path is not a readable directory, which yields an empty
		// list; paths are built by concatenation, so PATH_CAs must end with a separator.
		if (ficheros == null)
			System.out.println("No hay archivos en el directorio especificado");
		else 
			for (int x=0;x<ficheros.length;x++)
				aCAs.add( pathCAs + ficheros[x] );
		
		return aCAs;
	}
	
	public String getTipoArchivo( String container ){
		String tipo = "";
		// The search starts at index 1, so a leading dot is ignored; for "ca.root.crt" the result
		// is "root.crt".
		int i = container.indexOf(".",1);
		if( i != -1 )
			tipo = container.substring(i+1,container.length());
		return tipo;
	}
	
	public String getNameCA( String path ){
		String nameCA = (path).replace( (new Configuration()).getParam("PATH_CAs"), "" );
		// For PATH_CAs + "caA.crt" the prefix and ".crt" are removed, giving "caA".
		nameCA = nameCA.replace( "."+getTipoArchivo(nameCA), "" );
		return nameCA;
	}
	
	public String urlCA(){
		return (new Configuration()).getParam("URL_CA");
	}
	
}
