/*
 * The bundle's logger: writes one line per message to the console, errors and warnings to
 * standard error, with the OSGi LogService levels (1 error, 2 warning, 3 info, 4 debug).
 */
package com.zalnoren.util.ref;

import java.io.PrintStream;

public class Log {
	private static final String[] LEVELS = { "ERROR", "WARNING", "INFO", "DEBUG" };

	private final String name;

	public Log(String name) {
		this.name = name;
	}

	public void log(int level, String msg, Throwable t) {
		PrintStream out = level <= 2 ? System.err : System.out;
		String tag = level >= 1 && level <= 4 ? LEVELS[level - 1] : String.valueOf(level);
		out.println("[" + name + "] " + tag + ": " + msg);
		if (t != null) {
			t.printStackTrace(out);
		}
	}

	/**
	 * Debug output is on while the system property com.zalnoren.mbs.services.remote.json.debug is
	 * true.
	 */
	public boolean getDebug() {
		return Boolean.getBoolean("com.zalnoren.mbs.services.remote.json.debug");
	}

	/**
	 * Logs at info level the heap in use and free, and the live threads.
	 */
	public void printMeasurements() {
		Runtime rt = Runtime.getRuntime();
		long free = rt.freeMemory();
		log(3, "Heap used: " + (rt.totalMemory() - free) + " bytes, free: " + free
				+ " bytes, threads: " + Thread.activeCount(), null);
	}
}
