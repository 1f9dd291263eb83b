/*
 * Holds the fixed message texts and patterns used for logging and exceptions by the JSON-RPC
 * servlet; the numbered placeholders such as {0} are filled in by NLS.fmt at the point of use. The
 * private constructor keeps the class from being instantiated, so members are reached only
 * statically.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Messages used by the JSON RPC component. This is in separate class to keep eventual large strings
 * out of the main code.
 */
public final class Messages extends NLS {
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.remote.main.messages";
	

	public static final String LOCALE = "";
	
	public static final String ERROR_NOTIFYING_REMOTE_SERVICE_LISTENER =
			"Error notifying remote service listener {0} for method {1}.";
	/**
	 * Filled by the servlet with the response body as {0}, the number of processed calls as {1}
	 * and the elapsed processing time in milliseconds as {2}.
	 */
	public static final String DATA_TX =
			"JSON Response Data: {0} in response for {1} method call(s). "
			+ "Time for processing: {2} milliseconds.";
	
	/**
	 * Filled with the trimmed request body exactly as it was read.
	 */
	public static final String DATA_RX =
			"JSON Request Data: {0}";

	/**
     * The realm used for the authentication challenge.
     */
	public static final String Secure_REALM = "Example Corp JSON-RPC Distribution Provider";
	
	/**
	 * JSON RPC Servlet unregistration failed.
	 */
	public static final String FAIL_UNREG_JSONRPC = 
			"Unable to unregister JSON-RPC Distribution Provider Servlet";
	
	/**
	 * JSON RPC Servlet registration failed.
	 */
	public static final String FAIL_REG_JSONRPC = 
			"Unable to register JSON-RPC Distribution Provider Servlet";
	
	public static final String Secure_ERR_CIDR_PART = 
			"cidrPart";
	public static final String ERR_JSON = 
			"JSON Error";
	
	private Messages() {
		// disabled
	}
}
