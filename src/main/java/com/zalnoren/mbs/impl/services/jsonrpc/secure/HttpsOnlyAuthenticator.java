/*
 * With service.secure.https on, refuses requests that did not come over a secure channel.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.secure;

import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpsOnlyAuthenticator implements RemoteAuthenticator {
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp,
			String module, String method) {
		if (Config.isOn(req, "service.secure.https") && !req.isSecure()) {
			return Config.refuse(resp, HttpServletResponse.SC_FORBIDDEN);
		}
		return true;
	}
}
