/*
 * Asks every RemoteAuthenticator service; any refusal refuses the call.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.secure;

import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Asks the RemoteAuthenticator services one at a time and stops at the first refusal; the rest are
 * not asked.
 */
public class CallCustomAuthenticator implements RemoteAuthenticator {
	private final BundleContext context;

	public CallCustomAuthenticator(BundleContext context) {
		this.context = context;
	}

	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp,
			String module, String method) throws IOException {
		try {
			for (ServiceReference<RemoteAuthenticator> ref : context.getServiceReferences(
					RemoteAuthenticator.class, null)) {
				// getService returns null if the service was unregistered after the lookup; such a
				// service is skipped.
				RemoteAuthenticator auth = context.getService(ref);
				try {
					if (auth != null && !auth.handleSecurity(req, resp, module, method)) {
						return false;
					}
				} finally {
					if (auth != null) {
						context.ungetService(ref);
					}
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IOException(e); // the filter is null
		}
		return true;
	}
}
