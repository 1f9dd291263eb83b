/*
 * Runs the calls of a request on the services of the modules; collects what listeners are told.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.ref.Log;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Shared by one Servlet for all its requests; call dispatches each parsed call to the tracked
 * service whose remote.module property matches.
 */
class MsgHandler {
	private final Log log;
	private final Servlet servlet;
	private final ServiceTracker<Object, Object> services;

	MsgHandler(BundleContext context, Log log, Servlet servlet) {
		this.log = log;
		this.servlet = servlet;
		try {
			// Tracks every service that has a remote.module property, whatever its value.
			services = new ServiceTracker<Object, Object>(context, context.createFilter(
					"(" + RemoteServiceConstants.REMOTE_MODULE + "=*)"), null);
		} catch (Exception e) {
			throw new IllegalStateException(e); // the filter is constant
		}
		// true tracks all matching services, whatever class space they come from; the tracked type
		// is plain Object.
		services.open(true);
	}

	/**
	 * Only the first character is checked: " [..." counts as single, so the parsed array becomes
	 * one call that is not an object and gets -32600.
	 */
	boolean isMultiple(String data) {
		return data.startsWith("[");
	}

	JSONArray processJSONRequest(String data, boolean multiple, HttpServletRequest req,
			HttpServletResponse resp, Filter filter, List<Map<String, Object>> listenerData) {
		JSONArray replies = new JSONArray();
		Object parsed;
		try {
			JSONTokener tokener = new JSONTokener(data);
			parsed = tokener.nextValue();
			// nextClean returns 0 at end of input; any leftover, as in "{}x", is a parse error.
			if (tokener.nextClean() != 0) {
				throw new JSONException("Text after the JSON value");
			}
		} catch (JSONException e) {
			// A parse error gives a single reply with a null id and code -32700, even for a batch.
			return replies.put(error(null, -32700, e.getMessage()));
		}
		// The cast holds, because multiple means the text starts with "[" and it parsed without
		// error.
		JSONArray calls = multiple ? (JSONArray) parsed : new JSONArray().put(parsed);
		for (Object call : calls) {
			replies.put(call(call, req, resp, filter, listenerData));
		}
		return replies;
	}

	private JSONObject call(Object call, HttpServletRequest req, HttpServletResponse resp,
			Filter filter, List<Map<String, Object>> listenerData) {
		// A batch entry that is not an object, such as 7, becomes an empty object and fails with
		// -32600.
		JSONObject json = call instanceof JSONObject ? (JSONObject) call : new JSONObject();
		Object id = json.opt("id");
		String name = json.optString("method");
		// Splits at the last dot: "a.b.c" gives module "a.b" and method "c". A missing or leading
		// dot is refused; "demo." leaves an empty method name, which ends in -32601.
		int dot = name.lastIndexOf('.');
		if (dot <= 0) {
			return error(id, -32600, "Invalid Request");
		}
		String module = name.substring(0, dot);
		String method = name.substring(dot + 1);
		JSONArray params = json.optJSONArray("params");
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("module", module);
		info.put("method", method);
		info.put("params", params);
		// Added before the security check, so listenerData also holds calls that are later refused
		// or fail.
		listenerData.add(info);

		if (!servlet.handleSecurity(req, resp, module, method)) {
			return error(id, -32000, "Access denied");
		}
		ServiceReference<Object> ref = null;
		// compareTo prefers the higher service ranking, then the lower service id; filter, when
		// given, narrows the candidates.
		for (ServiceReference<Object> r : services.getTracked().keySet()) {
			if (module.equals(r.getProperty(RemoteServiceConstants.REMOTE_MODULE))
					&& (filter == null || filter.match(r)) && (ref == null || r.compareTo(ref) > 0)) {
				ref = r;
			}
		}
		// getService can return null if the service went away after getTracked.
		Object service = ref == null ? null : services.getService(ref);
		if (service == null) {
			return error(id, -32601, "Module not found: " + module);
		}
		if (ref.getProperty("service.pid") != null) {
			info.put("service.pid", ref.getProperty("service.pid").toString());
		}
		int count = params == null ? 0 : params.length();
		boolean named = false;
		// getMethods includes inherited public methods. Among overloads with the same parameter
		// count, the first one whose arguments convert wins, in the order this array gives.
		for (Method m : service.getClass().getMethods()) {
			// Remembers whether any method has this name, which separates -32602 from -32601.
			named |= m.getName().equals(method);
			if (!m.getName().equals(method) || m.getParameterCount() != count) {
				continue;
			}
			Object[] args = new Object[count];
			try {
				for (int j = 0; j < count; j++) {
					args[j] = convert(params.opt(j), m.getParameterTypes()[j]);
				}
			} catch (IllegalArgumentException e) {
				continue; // try the next overload
			}
			try {
				m.setAccessible(true); // a public method of a class the bundle does not export
				Object ret = m.invoke(service, args);
				// The raw return value is kept for listeners; only the reply wraps it.
				info.put("returnValue", ret);
				return new JSONObject().put("id", id).put("result", JSONObject.wrap(ret));
			} catch (Exception e) {
				// Unwraps InvocationTargetException so the service's own message is sent, such as
				// "broken" for demo.fail.
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				log(LogService.LOG_WARNING, name, cause);
				return error(id, -32603, cause.getMessage());
			}
		}
		return named ? error(id, -32602, "Invalid params")
				: error(id, -32601, "Method not found: " + name);
	}

	/** IllegalArgumentException when the value does not fit the type */
	private static Object convert(Object value, Class<?> type) {
		// Maps a primitive to its wrapper, as int to Integer, so the isInstance and Number checks
		// below also work for primitive parameters.
		Class<?> t = MethodType.methodType(type).wrap().returnType();
		// For a primitive parameter, JSON null falls through to the final throw, since NULL is no
		// instance of the wrapper.
		if (value == JSONObject.NULL && !type.isPrimitive()) {
			return null;
		}
		// Builds the target through its String constructor. For integral targets the value must be
		// whole: 2.5 for an int makes toBigIntegerExact throw, giving IllegalArgumentException and
		// -32602, while 3 becomes "3" and then Integer 3. An out-of-range value makes the
		// constructor throw the same way.
		if (value instanceof Number && Number.class.isAssignableFrom(t) && !t.isInstance(value)) {
			try {
				boolean whole = t != Double.class && t != Float.class && t != BigDecimal.class;
				return t.getConstructor(String.class).newInstance(whole
						? new BigDecimal(value.toString()).toBigIntegerExact().toString()
						: value.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		// isAssignableFrom also holds for an Object parameter, which therefore receives a Map
		// rather than the JSONObject; arrays likewise become a List.
		if (value instanceof JSONObject && t.isAssignableFrom(Map.class)) {
			return ((JSONObject) value).toMap();
		}
		if (value instanceof JSONArray && t.isAssignableFrom(List.class)) {
			return ((JSONArray) value).toList();
		}
		if (t.isInstance(value)) {
			return value;
		}
		throw new IllegalArgumentException();
	}

	private static JSONObject error(Object id, int code, String message) {
		// A null id becomes JSON null so the "id" key is always present.
		return new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("error",
				new JSONObject().put("code", code).put("message", String.valueOf(message)));
	}

	/**
	 * Returns the first reply whose result object carries "http.status". Error replies have no
	 * result and are skipped, and later matches are ignored.
	 */
	JSONObject getHttpResponse(JSONArray replies) {
		for (int i = 0; i < replies.length(); i++) {
			JSONObject result = replies.getJSONObject(i).optJSONObject("result");
			if (result != null && result.has("http.status")) {
				return result;
			}
		}
		return null;
	}

	void log(int level, String msg, Throwable t) {
		log.log(level, msg, t);
	}

	void close() {
		services.close();
	}
}
