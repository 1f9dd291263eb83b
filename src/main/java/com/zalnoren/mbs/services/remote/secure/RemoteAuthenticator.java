package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A check asked before each call; false refuses it, after setting the status on resp.
 */
public interface RemoteAuthenticator {
	boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp, String module,
			String method) throws IOException;
}
