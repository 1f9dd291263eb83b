/*
 * The bundle's logger: one console line per message, errors and warnings to standard error.
 */
package com.zalnoren.util.ref;

import java.io.PrintStream;

import org.osgi.service.log.LogService;

public class Log {
	private final String name;

	public Log(String name) {
		this.name = name;
	}

	/**
	 * OSGi LogService levels run ERROR 1, WARNING 2, INFO 3 and DEBUG 4, so errors and warnings go
	 * to standard error.
	 */
	public void log(int level, String msg, Throwable t) {
		PrintStream out = level <= LogService.LOG_WARNING ? System.err : System.out;
		out.println("[" + name + "] " + level + ": " + msg);
		if (t != null) {
			t.printStackTrace(out);
		}
	}

	/**
	 * Reads the system property on each call, so switching debug on takes effect at once;
	 * MsgHandlerTest relies on this.
	 */
	public boolean getDebug() {
		return Boolean.getBoolean("com.zalnoren.mbs.services.remote.json.debug");
	}

	public void printMeasurements() {
		Runtime rt = Runtime.getRuntime();
		log(LogService.LOG_INFO, "Heap used: " + (rt.totalMemory() - rt.freeMemory()) + ", free: "
				+ rt.freeMemory() + ", threads: " + Thread.activeCount(), null);
	}
}
