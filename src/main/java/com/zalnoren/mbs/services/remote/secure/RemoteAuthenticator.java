/*
 * A security check asked before each call; other bundles may register their own as services.
 */
package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RemoteAuthenticator {
	/**
	 * @return true when the call of method in module may run; false after setting the refusal's
	 *         status on resp.
	 */
	boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp, String module,
			String method) throws IOException;
}
