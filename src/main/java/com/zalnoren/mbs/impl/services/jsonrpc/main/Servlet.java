/*
 * Receives HTTP requests carrying JSON-RPC calls, hands the body to MsgHandler, writes either the
 * JSON result or a custom HTTP body, and then notifies matching RemoteServiceListener services.
 * service either runs service0 directly or goes through PrivilegedRunner, which calls back
 * dispatchPrivileged and from there service0. handleSecurity chains the HTTPS, IP, custom, role
 * and CSRF authenticators and finally the default HttpContext, and MsgHandler is given a reference
 * to this servlet. Instances share a request counter, the optional configuration dictionary and
 * one response Wrapper guarded by sync. destroy closes the handler, the listener tracker and the
 * role authenticator.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import com.zalnoren.mbs.impl.services.jsonrpc.secure.CSRFAuthenticator;
import com.zalnoren.mbs.impl.services.jsonrpc.secure.CallCustomAuthenticator;
import com.zalnoren.mbs.impl.services.jsonrpc.secure.HttpsOnlyAuthenticator;
import com.zalnoren.mbs.impl.services.jsonrpc.secure.IPFilterAuthenticator;
import com.zalnoren.mbs.impl.services.jsonrpc.secure.RoleAuthenticator;
import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The JSON RPC servlet which is responsible to handle all client external requests and to forward them to the correspondent
 * internal services.
 *
 */
public class Servlet extends HttpServlet implements RemoteServiceConstants, PrivilegedDispatcher {	
	/**
	 * Log to collect log information.
	 */
	private final Log log;
	
	/**
	 * Every client request counts as a measurement; each time the count reaches a multiple of
	 * this threshold, printMeasurements() of the logger is called. Defaults to '50' and
	 * can be configured by a system property of this name. 
	 */	
	private final int measurementsThreshold = Integer.getInteger(
			"com.zalnoren.mbs.services.remote.json.measurementsThreshold",	50).intValue();

	/**
	 * The count of processed client requests.
	 */
	private final AtomicInteger measurementsCount = new AtomicInteger(1);
	
	/**
	 * Remote message handler provides methods for processing JSON requests.
	 */
	private final MsgHandler msgHandler;

	/**
	 * Tracks all registered remote service listeners. The tracked services are notified after
	 * a response has been sent or its sending failed.
	 */
	private ServiceTracker<RemoteServiceListener, RemoteServiceListener> listenerTracker;

	/**
	 * Supplies the HttpContext whose handleSecurity is the last check in checkDefaultHttpContext;
	 * when it tracks nothing, that check denies access.
	 */
	private final ServiceTracker<HttpContext, HttpContext> httpContextTracker;

	/**
	 * The five authenticators are consulted in the fixed order shown in handleSecurity.
	 */
	private final RemoteAuthenticator httpsFilter;
	private final RemoteAuthenticator ipFilter;
	private final RemoteAuthenticator csrf;
	private final RoleAuthenticator roleFilter;
	private final RemoteAuthenticator customFilters;
	
	/**
	 * Creates JSON RPC servlet for handling of JSON RPC requests.
	 * 
	 * @param context the bundle context.
	 * @param defaultContextTracker tracks {@link HttpContext} services.
	 * @param log bundle Logger.
	 */
	public Servlet(
			BundleContext context, 
			ServiceTracker<HttpContext, HttpContext> defaultContextTracker, 
			Log log) {
		
		this.httpContextTracker = defaultContextTracker;
		this.log = log;
		this.httpsFilter = new HttpsOnlyAuthenticator();
		this.ipFilter = new IPFilterAuthenticator();
		this.roleFilter = new RoleAuthenticator(context);
		this.csrf = new CSRFAuthenticator();
		this.customFilters = new CallCustomAuthenticator(context); 
		this.msgHandler = new MsgHandler(context, this.log, this);
		this.listenerTracker = new ServiceTracker<RemoteServiceListener, RemoteServiceListener>(
				context, RemoteServiceListener.class, null);
		// Opened at construction so that listeners registered before the first request are already
		// tracked; destroy closes it.
		listenerTracker.open();
	}
	
	/**
	 * Cleans external references in this class. 
	 * 
	 * @see javax.servlet.http.HttpServlet#destroy()
	 */
	public void destroy() {
		super.destroy();
		if (null != this.msgHandler) {
			this.msgHandler.close();
		}
		
		if (null != this.listenerTracker) {
			this.listenerTracker.close();
		}
		
		if (roleFilter != null) {
			roleFilter.close();
		}
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException, IOException {
		// With security on, PrivilegedRunner is given this dispatcher with type 0 and req and resp
		// as the first two arguments, and it comes back through dispatchPrivileged into service0.
		if (Activator.security) {
			try {
				PrivilegedRunner.doPrivileged(
						null, this, 
						0, 
						req, resp, null, null // no need for three other arguments
					); // no need for result (success was indicated by the absence of throwing an exception)
			} catch (ServletException e) {
				// IOException and ServletException pass through unchanged; any other throwable is
				// wrapped, so callers only ever see the two exception types the servlet API
				// declares.
				throw e;
			} catch (IOException e) {
				throw e;
			} catch (Throwable e) { // runtime exceptions
				throw new ServletException(e);
			}
		} else {
			service0(req, resp);
		}
	}

	void service0(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException, IOException {

		JSONObject httpResponse = null;
		long now = System.currentTimeMillis();

		// Exposes the global configuration to the call processing through the request; nothing is
		// set while configuration is null.
		if (configuration != null) {
			req.setAttribute("remote.config.global", configuration);
		}
		
		// Must happen before getReader is called, because the request's encoding cannot be changed
		// once its reader has been obtained.
		if (req.getCharacterEncoding() == null) {
			req.setCharacterEncoding("utf-8"); // use UTF 8 by default
		}
	
		String data = read(req.getReader()).trim();
	
		if (log.getDebug()) {
			msgHandler.log(LogService.LOG_DEBUG,
					NLS.fmt(
							Messages.DATA_RX, 
							data), 
					null);
		}
	
		// Decides the shape of the reply: an array for a batch, the first result object otherwise.
		boolean multiple = msgHandler.isMultiple(data);
		
		// processJSONRequest fills this list with one map per call, and those maps drive the
		// listener notification after the response is flushed.
		List<Map<String, Object>> listenerData = new ArrayList<Map<String, Object>>(5);
	
		JSONArray rpcCall = msgHandler.processJSONRequest(
				data, multiple, req, resp, null, listenerData);
		
		// A non-null result means a call asked for its own HTTP status and possibly its own body
		// instead of the plain JSON reply.
		httpResponse = msgHandler.getHttpResponse(rpcCall);

		// The elapsed time therefore covers parsing and processing only, not writing the response.
		now = System.currentTimeMillis() - now;
		// The counter starts at 1 and is pre-incremented, so with the default threshold of 50 the
		// first print comes on the 49th request (count 50) and then on every 50th request after
		// that.
		if (0 == measurementsCount.incrementAndGet() % measurementsThreshold) {
			log.printMeasurements();
		}

		try {
			String sData = null;
			// Avoid caching of the reply.
			resp.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
			resp.addHeader("Pragma", "no-cache");
			
			if (httpResponse == null) {				
				sData = prepareJSONBody(multiple, rpcCall, resp);
			}  else {
				// getInt throws JSONException when http.status is missing, which surfaces as a
				// ServletException.
				resp.setStatus(httpResponse.getInt("http.status"));
				// optString yields an empty string for a missing body, so the status is kept and
				// the ordinary JSON body is written instead.
				sData = httpResponse.optString("http.body");
				if (sData == null || sData.length() == 0) {
					httpResponse.remove("http.status");
					sData = prepareJSONBody(multiple, rpcCall, resp);
				} else {
					// A custom body is sent as UTF-8 HTML unless http.contentType says otherwise.
					resp.setContentType(httpResponse.optString(
						"http.contentType",
						"text/html;charset=utf-8"));
				}
			}

			if (log.getDebug()) {
				msgHandler.log(LogService.LOG_DEBUG,
						NLS.fmt(Messages.DATA_TX, sData, String.valueOf(rpcCall
								.length()), String.valueOf(now)), null);
			}
	
			resp.getWriter().println(sData);
			
			// before returning the response we should notify the listeners
			Exception responseError = null;
			// The error is remembered before it is rethrown, so that the finally block can report
			// the failed send to listeners.
			try {
				resp.flushBuffer();
			} catch (Exception e) {
				responseError = e;
				// re-throw
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				// flushBuffer declares only IOException, so anything else caught here is unchecked
				// and the cast holds.
				throw (RuntimeException) e;
			} finally {
				// Runs after both a successful and a failed flush; it tells no one when no listener
				// is registered or the bundle context is gone.
				ServiceReference<RemoteServiceListener>[] listenerRefs =
						listenerTracker.getServiceReferences();
				if (listenerRefs == null || listenerRefs.length == 0) {
					listenerData.clear();
				}
				BundleContext context = Activator.context;
				if (context == null) {
					listenerData.clear();
				}
				for (Iterator<Map<String, Object>> iterator = listenerData.iterator(); iterator.hasNext();) {
					Map<String, Object> listenerInfo = iterator.next();	
					String pid = (String) listenerInfo.get("service.pid");
					// Calls without a service PID are never reported to listeners.
					if ((pid == null) || (pid.length() == 0)) {
						continue;
					}
					String module = (String) listenerInfo.get("module");
					String method = (String) listenerInfo.get("method");
					Object returnValue = listenerInfo.get("returnValue");
					JSONArray params = (JSONArray) listenerInfo.get("params");
					
					// The JSON parameters are copied into a plain array; a call without params is
					// reported with null arguments.
					Object[] args = (params != null
													? new Object[params.length()]
													: null);
					if (params != null) {
						for (int j = 0; j < params.length(); j++) {
							args[j] = params.get(j);
						}
					}
					JsonRPCData callData = new JsonRPCData(pid, module, method, args,
																									returnValue);
					
					for (ServiceReference<RemoteServiceListener> ref : listenerRefs) {
						// Each listener is fetched and released per call; ungetService runs only
						// after a non-null getService, which keeps the usage count balanced.
						RemoteServiceListener listener = context.getService(ref);
						try {
							if ((listener != null) && matchesListener(ref, pid, module, method, context)) {
								// notify the listener as response for the provided data has been sent
								if (responseError == null) {
									listener.responseSent(callData);
								} else {
									listener.responseSendingFailed(callData, responseError);
								}
							}
						} catch (Exception e) {
							// A failing listener, including one with an invalid filter, is logged
							// at level 1 and does not stop the remaining listeners or calls.
							msgHandler.log(LogService.LOG_ERROR,
									NLS.fmt(
											Messages.ERROR_NOTIFYING_REMOTE_SERVICE_LISTENER,
											listener, pid+'/'+module), e);
						}
						finally {
							if (listener != null) {
								context.ungetService(ref);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// JSON errors in building the reply are turned into a ServletException.
			throw new ServletException(Messages.ERR_JSON, e);
		}
	}
	
	/**
	 * Checks if the provided listener matches the called method.
	 * 
	 * @param listenerRef
	 *            the reference to the service for which the check will be done.
	 * @param tPid
	 *            the PID of the service that is processed
	 *            (on which the call is performed)
	 * @param tModule
	 *            the module of the processed service
	 * @param tMethod
	 *            the called method
	 * @param context
	 *            the bundle context
	 * @return true if the listener matches the called method; false - otherwise
	 * @throws InvalidSyntaxException
	 *             if a listener filter is specified and it
	 *             is not a valid filter string
	 */
	private static boolean matchesListener(
															ServiceReference<RemoteServiceListener> listenerRef,
															String tPid, String tModule, String tMethod, BundleContext context)
			throws InvalidSyntaxException {
		// in case of filter, this is the most general option
		String filter = (String) listenerRef.getProperty("filter");
		// may not be present if the filter is provided
		String pid = (String) listenerRef.getProperty("pid");
		String module = (String) listenerRef.getProperty("module");
		String method = (String) listenerRef.getProperty("method");
		
		// Each of the pid, module and method properties must match case-insensitively when present
		// and matches anything when absent; the filter is tested against the listener's own
		// service properties. For example, a listener with only module set to "foo" matches every
		// call to module "FOO" on any PID.
		return (((pid == null) || pid.equalsIgnoreCase(tPid))
				&& ((module == null) || module.equalsIgnoreCase(tModule))
				&& (method == null || method.equalsIgnoreCase(tMethod)) && ((filter == null) || context
				.createFilter(filter).match(listenerRef)));
	}
	
	/**
	 * Converts the given response into body String, sets the JSON content type and returns the body.
	 * 
	 * @param multiple whether the request contained multiple calls
	 * @param rpcCall the processed calls
	 * @param resp the response to set the content type on
	 * @return the body String
	 * @throws JSONException if the response cannot be converted
	 */
	private String prepareJSONBody(boolean multiple, JSONArray rpcCall, HttpServletResponse resp) throws JSONException
	{
		// For a single call the reply is the first element; getJSONObject throws JSONException if
		// the array is empty or that element is not an object.
		Object data = multiple ? rpcCall : rpcCall.getJSONObject(0);
		// number of spaces to insert for nesting levels; 0 means in one line
		String sData=
			(data instanceof JSONArray ? ((JSONArray) data).toString(0)
				: (data instanceof JSONObject ?	((JSONObject) data)
						.toString(0) : data.toString()));
		resp.setContentType("application/json;charset=utf-8");
		return sData;
		
	}


	public boolean handleSecurity(HttpServletRequest req,
			HttpServletResponse resp, String module, String method) {

		try {
			// The chain short-circuits, so later checks do not run once one denies; an IOException
			// from any of them also denies.
			return httpsFilter.handleSecurity(req, resp, module, method) &&
					ipFilter.handleSecurity(req, resp, module, method) &&
					customFilters.handleSecurity(req, resp, module, method) &&
					roleFilter.handleSecurity(req, resp, module, method) &&
					csrf.handleSecurity(req, resp, module, method) &&
					checkDefaultHttpContext(req, resp);
		} catch (IOException e) {
			return false;
		}
	}

	private static final String read(Reader in) throws IOException {
		// Reads one character at a time until end of stream, then closes the reader even after a
		// failure and ignores errors on close.
		StringBuffer sb = new StringBuffer(200);
		synchronized (sb) {
			try {
				int ch;
				while (-1 != (ch = in.read())) {
					sb.append((char) ch);
				}
			} finally {
				try {
					in.close();
				} catch (Throwable t) {
					// ignore exception on close
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Stays null unless assigned from elsewhere in the package; both service0 and
	 * checkDefaultHttpContext read it.
	 */
	Dictionary configuration = null;

	private final Object sync = new Object();

	/**
	 * One wrapper instance is reused for every request, with its wrapped response swapped in under
	 * sync.
	 */
	private Wrapper wrapper;

	/**
	 * A Boolean value is used as is and any other non-null value is parsed from its text, so only
	 * "true" in any case gives true; a null dictionary or missing key gives the default.
	 */
	private static final boolean getBool(Dictionary conf, String key, boolean def) {
		boolean ret = def;
		if (null != conf) {
			Object prop = conf.get(key);
			if (prop instanceof Boolean) {
				ret = ((Boolean) prop).booleanValue();
			} else if (null != prop) {
				ret = new Boolean(prop.toString()).booleanValue();
			}
		}
		return ret;
	}

	private final boolean checkDefaultHttpContext(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
	
		// The default of true means this check applies unless the configuration explicitly
		// disables it.
		boolean useDefaultContext = getBool(configuration, "service.secure.defaultcontext", true);
		if (!useDefaultContext) {
			return true;
		}
		// The shared wrapper makes this section serialize all concurrent default-context checks.
		synchronized (sync) {
			if (null == wrapper) {
				wrapper = new Wrapper(resp);
			} else {
				wrapper.setResponse(resp);
			}

			HttpContext httpContext = httpContextTracker.getService();
			// The HttpContext gets the wrapper, so anything it writes, any sendError and any
			// content length are dropped, while headers and status still reach the real response.
			return (httpContext != null) ? httpContext.handleSecurity(req, wrapper) : false;
		}
	}
	
	// PrivilegedDispatcher
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
			throws Exception {
		
		// The type and the last two arguments are ignored; null signals success, and failure shows
		// up only as a thrown exception.
		service0((HttpServletRequest)arg1, (HttpServletResponse)arg2);
		return null;
	}
}
