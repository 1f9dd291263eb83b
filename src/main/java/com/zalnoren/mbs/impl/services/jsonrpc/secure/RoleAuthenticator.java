/*
 * With service.secure.role on, requires HTTP Basic credentials of a UserAdmin User whose
 * Authorization holds the role "<module>" or "<module>.<method>".
 */
package com.zalnoren.mbs.impl.services.jsonrpc.secure;

import com.zalnoren.mbs.impl.services.jsonrpc.main.Messages;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class RoleAuthenticator implements RemoteAuthenticator {
	private final ServiceTracker<UserAdmin, UserAdmin> userAdmin;

	public RoleAuthenticator(BundleContext context) {
		// Opened at construction, so handleSecurity can find the UserAdmin once it is registered.
		userAdmin = new ServiceTracker<UserAdmin, UserAdmin>(context, UserAdmin.class, null);
		userAdmin.open();
	}

	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp,
			String module, String method) {
		if (!Config.isOn(req, "service.secure.role")) {
			return true;
		}
		UserAdmin ua = userAdmin.getService();
		if (ua == null) {
			// With the check on but no UserAdmin present, every call is refused.
			return Config.refuse(resp, HttpServletResponse.SC_FORBIDDEN);
		}
		User user = null;
		String auth = req.getHeader("Authorization");
		// The scheme is matched ignoring case, so "basic " is accepted too.
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String pair;
			try {
				pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
						StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// Base64 that does not decode gives an empty pair: no colon, no role, and so 401.
				pair = "";
			}
			int colon = pair.indexOf(':');
			// Splits at the first colon, so a password may contain colons: "alice:pw" gives user
			// alice with password pw.
			Role role = colon < 0 ? null : ua.getRole(pair.substring(0, colon));
			if (role instanceof User
					&& ((User) role).hasCredential("password", pair.substring(colon + 1))) {
				user = (User) role;
			}
		}
		if (user == null) {
			// The challenge is sent only with the 401, telling clients to retry with Basic
			// credentials.
			resp.setHeader("WWW-Authenticate", "Basic realm=\"" + Messages.Secure_REALM + "\"");
			return Config.refuse(resp, HttpServletResponse.SC_UNAUTHORIZED);
		}
		Authorization authorization = ua.getAuthorization(user);
		// The Authorization includes roles the user holds through groups: alice, a member of group
		// "demo", passes for every demo method. "demo.add" would allow that single method.
		if (authorization.hasRole(module) || authorization.hasRole(module + "." + method)) {
			return true;
		}
		return Config.refuse(resp, HttpServletResponse.SC_FORBIDDEN);
	}

	public void close() {
		userAdmin.close();
	}
}
