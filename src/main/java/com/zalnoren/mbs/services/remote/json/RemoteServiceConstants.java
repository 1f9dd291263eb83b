package com.zalnoren.mbs.services.remote.json;

public interface RemoteServiceConstants {
	/**
	 * Service property naming the module of an exposed service: "module.method" calls it.
	 */
	String REMOTE_MODULE = "remote.module";

	String PID = "com.zalnoren.mbs.services.remote.json";

	String ALIAS = "/jsonrpc";
}
