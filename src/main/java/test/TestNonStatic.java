/*
 * Prints the APPLET_VERSION value read through Configuration.
 */
package test;

import conf.Configuration;

public class TestNonStatic{
	public static void main (String[] args){
		//TEST GET PARAMS
		System.out.println(new Configuration().getParam("APPLET_VERSION"));
	}
}
