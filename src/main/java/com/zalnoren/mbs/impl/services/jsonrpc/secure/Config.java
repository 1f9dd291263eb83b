/*
 * Reads the settings that the servlet puts into the request attribute "remote.config.global".
 */
package com.zalnoren.mbs.impl.services.jsonrpc.secure;

import java.util.Dictionary;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class Config {
	/**
	 * Returns null when the attribute is absent or is not a Dictionary, so every check then counts
	 * as off.
	 */
	static Object get(HttpServletRequest req, String key) {
		Object conf = req.getAttribute("remote.config.global");
		return conf instanceof Dictionary ? ((Dictionary<?, ?>) conf).get(key) : null;
	}

	static boolean isOn(HttpServletRequest req, String key) {
		Object prop = get(req, key);
		// Both Boolean.TRUE and the string "true", in any case, count as on; any other value is
		// off.
		return prop != null && Boolean.parseBoolean(prop.toString());
	}

	/**
	 * Always returns false, so a check can end with return Config.refuse(...).
	 */
	static boolean refuse(HttpServletResponse resp, int status) {
		resp.setStatus(status);
		return false;
	}
}
