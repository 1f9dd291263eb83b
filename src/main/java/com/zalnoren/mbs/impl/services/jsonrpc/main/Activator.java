/*
 * Registers the Servlet with the HttpService and feeds it the configuration.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Doubles as the ManagedService for RemoteServiceConstants.PID. It keeps at most one Servlet,
 * registered under RemoteServiceConstants.ALIAS on the first HttpService that accepts it, and
 * passes each configuration update on to that Servlet.
 */
public class Activator implements BundleActivator, ManagedService {
	/**
	 * Set by start and cleared by stop, so it is null while the bundle is stopped.
	 */
	static BundleContext context;

	/**
	 * Evaluated once when the class loads and not again later; it is non-final, and MsgHandlerTest
	 * overwrites it directly.
	 */
	@SuppressWarnings("removal")
	static boolean security = System.getSecurityManager() != null;

	private Log log;
	private ServiceTracker<HttpContext, HttpContext> defaultContextTracker;
	private ServiceTracker<HttpService, HttpService> httpTracker;
	private ServiceRegistration<ManagedService> configRegistration;
	/**
	 * Written by updated and read by addingService, possibly on different threads, so a Servlet
	 * created after an update starts with the latest configuration.
	 */
	private volatile Dictionary<String, ?> configuration;

	/** null while no HttpService holds it */
	volatile Servlet servlet;

	public void start(BundleContext bc) {
		context = bc;
		log = new Log(bc.getBundle().getSymbolicName());
		defaultContextTracker = new ServiceTracker<HttpContext, HttpContext>(bc, HttpContext.class,
				null);
		defaultContextTracker.open();
		httpTracker = new ServiceTracker<HttpService, HttpService>(bc, HttpService.class, null) {
			public HttpService addingService(ServiceReference<HttpService> ref) {
				HttpService http = super.addingService(ref);
				// Holds the same monitor as unregister and updated. A configuration update is then
				// either copied on the next line or pushed by updated once servlet is set, and is
				// never lost in between.
				synchronized (Activator.this) {
					// Only the first HttpService that takes the servlet gets it; later ones are
					// tracked but left alone.
					if (servlet == null) {
						Servlet s = new Servlet(bc, defaultContextTracker, log);
						s.configuration = configuration;
						try {
							http.registerServlet(RemoteServiceConstants.ALIAS, s, null, null);
							// Set only after registration succeeds; on failure it stays null, so
							// the next HttpService that is added tries again.
							servlet = s;
						} catch (Exception e) {
							log.log(LogService.LOG_ERROR, Messages.FAIL_REG_JSONRPC, e);
						}
					}
				}
				return http;
			}

			public void removedService(ServiceReference<HttpService> ref, HttpService http) {
				// Unregisters before super.removedService releases the HttpService object, while
				// it can still be used.
				unregister(http);
				super.removedService(ref, http);
			}
		};
		httpTracker.open();
		configRegistration = bc.registerService(ManagedService.class, this,
				FrameworkUtil.asDictionary(Map.of("service.pid", RemoteServiceConstants.PID)));
	}

	/**
	 * servlet is cleared first, so it ends up null even when http.unregister throws.
	 */
	private synchronized void unregister(HttpService http) {
		if (servlet != null) {
			servlet = null;
			try {
				http.unregister(RemoteServiceConstants.ALIAS);
			} catch (Exception e) {
				log.log(LogService.LOG_ERROR, Messages.FAIL_UNREG_JSONRPC, e);
			}
		}
	}

	public void stop(BundleContext bc) {
		// The configuration registration goes first, so no updated call arrives during teardown.
		// Closing httpTracker then calls removedService for each tracked HttpService, which
		// unregisters the servlet.
		configRegistration.unregister();
		httpTracker.close();
		defaultContextTracker.close();
		context = null;
	}

	/**
	 * props is null when the configuration is deleted; the null is passed on as it is.
	 */
	public synchronized void updated(Dictionary<String, ?> props) {
		configuration = props;
		if (servlet != null) {
			servlet.configuration = props;
		}
	}
}
