/*
 * With service.secure.csrf on, refuses requests whose Origin (or, without it, Referer) names
 * another host and port than the Host header.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.secure;

import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CSRFAuthenticator implements RemoteAuthenticator {
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp,
			String module, String method) {
		if (!Config.isOn(req, "service.secure.csrf")) {
			return true;
		}
		String source = req.getHeader("Origin");
		if (source == null) {
			source = req.getHeader("Referer");
		}
		if (source == null) {
			return true;
		}
		String host = req.getHeader("Host");
		try {
			URI uri = new URI(source.trim());
			String from = uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
			if (host != null && uri.getHost() != null && from.equalsIgnoreCase(host.trim())) {
				return true;
			}
		} catch (Exception e) {
			// a source that is no URI names no host of ours
		}
		return Config.refuse(resp, HttpServletResponse.SC_FORBIDDEN);
	}
}
