/*
 * Holds an error and an output PrintStream, which default to System.err and System.out, plus a
 * lock object.
 */
package com.quatezo.console;

import java.io.PrintStream;

public class ConsoleStreams {
	PrintStream err = null;
	PrintStream out = null;
	Object lock = new Object();
	
	public ConsoleStreams(PrintStream e, PrintStream o) {
		err = e;
		out = o;
	}

	public ConsoleStreams() {
		this(System.err, System.out);
	}
}
