package com.elvinex.messaging;

/**
This class will dynamically provide the name, version, and release info for
this product as well as a utility main() function to print this info to System.out.
*/
public class Messaging {

	public static
	String getBuildLabel () {
		return ("KeyTools S/MIME, "
			+ Messaging.getVersion()
			+ " Build");
	}

	public static
	String getName () {
		return ("KeyTools S/MIME");
	}

	public static
	String getRelease () {
		return ("KeyTools S/MIME v"
			+ Messaging.getVersion());
	}

	public static
	String getVersion () {
		return ("5.2");
	}

	public static
	void main (String args[]) {
		System.out.println (
			Messaging.getName()
			+ " "
			+ Messaging.getVersion()
			+ "/"
			+ Messaging.getRelease());
	}

}
