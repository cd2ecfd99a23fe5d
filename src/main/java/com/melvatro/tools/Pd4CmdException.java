/*
 * Checked exception with an optional message and no added state.
 */
package com.melvatro.tools;

public class Pd4CmdException extends Exception {

	public Pd4CmdException() {
		super();
	}
	
	public Pd4CmdException(String msg) {
		super(msg);
	}
}
