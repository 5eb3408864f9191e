/*
 * Entry point that hands the raw arguments to a new Shell.
 */
package com.belraria.webos.tools.shell;

public class Main {
	
	public static void main(String [] args) {
		Shell shell = new Shell();
		shell.parse(args);
	}

}
