/*
 * Constants shared by the JSON-RPC provider and the bundles whose services it calls.
 */
package com.zalnoren.mbs.services.remote.json;

public interface RemoteServiceConstants {
	/**
	 * Service property naming the module that an exposed service answers to: a call of
	 * "module.method" goes to the service whose property equals "module".
	 */
	String REMOTE_MODULE = "remote.module";

	/**
	 * Configuration PID of the provider.
	 */
	String PID = "com.zalnoren.mbs.services.remote.json";

	/**
	 * Alias under which the servlet is registered with the HTTP service.
	 */
	String ALIAS = "/jsonrpc";
}
