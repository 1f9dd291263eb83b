/*
 * Runs the JSON-RPC calls of a request body on the services registered with the module-name
 * property, builds one reply per call and collects what the servlet tells the listeners.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.ref.Log;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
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
import org.osgi.util.tracker.ServiceTracker;

class MsgHandler {
	private final BundleContext context;
	private final Log log;
	private final Servlet servlet;

	/**
	 * Tracks the services that have the module-name property.
	 */
	private final ServiceTracker<Object, Object> services;

	MsgHandler(BundleContext context, Log log, Servlet servlet) {
		this.context = context;
		this.log = log;
		this.servlet = servlet;
		try {
			services = new ServiceTracker<Object, Object>(context, context.createFilter(
					"(" + RemoteServiceConstants.REMOTE_MODULE + "=*)"), null);
		} catch (Exception e) {
			throw new IllegalStateException(e); // the filter is constant
		}
		services.open(true);
	}

	boolean isMultiple(String data) {
		return data.startsWith("[");
	}

	/**
	 * Runs each call of data and returns the replies in request order.
	 *
	 * @param filter when not null, only services that match it are called
	 * @param listenerData receives one map per call for the listeners
	 */
	JSONArray processJSONRequest(String data, boolean multiple, HttpServletRequest req,
			HttpServletResponse resp, Filter filter, List<Map<String, Object>> listenerData) {
		JSONArray replies = new JSONArray();
		Object parsed;
		try {
			JSONTokener tokener = new JSONTokener(data);
			parsed = tokener.nextValue();
			if (tokener.nextClean() != 0) {
				throw new JSONException("Text after the JSON value");
			}
		} catch (JSONException e) {
			return replies.put(error(JSONObject.NULL, -32700, e.getMessage()));
		}
		JSONArray calls = parsed instanceof JSONArray ? (JSONArray) parsed
				: new JSONArray().put(parsed);
		for (int i = 0; i < calls.length(); i++) {
			replies.put(call(calls.get(i), req, resp, filter, listenerData));
		}
		return replies;
	}

	private JSONObject call(Object call, HttpServletRequest req, HttpServletResponse resp,
			Filter filter, List<Map<String, Object>> listenerData) {
		JSONObject json = call instanceof JSONObject ? (JSONObject) call : null;
		Object id = json == null ? JSONObject.NULL : json.opt("id");
		id = id == null ? JSONObject.NULL : id;
		String name = json == null ? null : json.optString("method", null);
		int dot = name == null ? -1 : name.lastIndexOf('.');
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
		listenerData.add(info);

		if (!servlet.handleSecurity(req, resp, module, method)) {
			return error(id, -32000, "Access denied");
		}
		ServiceReference<Object> ref = find(module, filter);
		Object service = ref == null ? null : context.getService(ref);
		if (service == null) {
			return error(id, -32601, "Module not found: " + module);
		}
		try {
			Object pid = ref.getProperty("service.pid");
			if (pid != null) {
				info.put("service.pid", pid.toString());
			}
			int count = params == null ? 0 : params.length();
			boolean named = false;
			for (Method m : service.getClass().getMethods()) {
				if (!m.getName().equals(method)) {
					continue;
				}
				named = true;
				if (m.getParameterCount() != count) {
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
					if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
						m.setAccessible(true);
					}
					Object ret = m.invoke(service, args);
					info.put("returnValue", ret);
					Object result = JSONObject.wrap(ret); // null when ret cannot be wrapped
					return new JSONObject().put("id", id).put("result",
							result == null ? JSONObject.NULL : result);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					log(2, name, cause);
					return error(id, -32603, String.valueOf(cause.getMessage()));
				} catch (Exception e) {
					return error(id, -32603, String.valueOf(e.getMessage()));
				}
			}
			return named ? error(id, -32602, "Invalid params")
					: error(id, -32601, "Method not found: " + name);
		} finally {
			context.ungetService(ref);
		}
	}

	/**
	 * The highest ranked tracked service whose module-name property equals module.
	 */
	private ServiceReference<Object> find(String module, Filter filter) {
		ServiceReference<Object> best = null;
		ServiceReference<Object>[] refs = services.getServiceReferences();
		for (int i = 0; refs != null && i < refs.length; i++) {
			if (module.equals(refs[i].getProperty(RemoteServiceConstants.REMOTE_MODULE))
					&& (filter == null || filter.match(refs[i]))
					&& (best == null || refs[i].compareTo(best) > 0)) {
				best = refs[i];
			}
		}
		return best;
	}

	/**
	 * Converts a JSON value to the parameter type; IllegalArgumentException when it does not fit.
	 */
	private static Object convert(Object value, Class<?> type) {
		Class<?> t = MethodType.methodType(type).wrap().returnType();
		if (value == null || value == JSONObject.NULL) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException();
			}
			return null;
		}
		if (value instanceof Number && !t.isInstance(value)) {
			Number n = (Number) value;
			if (t == Integer.class) return n.intValue();
			if (t == Long.class) return n.longValue();
			if (t == Double.class) return n.doubleValue();
			if (t == Float.class) return n.floatValue();
			if (t == Short.class) return n.shortValue();
			if (t == Byte.class) return n.byteValue();
			if (t == BigDecimal.class) return new BigDecimal(n.toString());
			if (t == BigInteger.class) return new BigDecimal(n.toString()).toBigInteger();
		}
		if (value instanceof JSONObject && t.isAssignableFrom(Map.class)) {
			return ((JSONObject) value).toMap();
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			if (t.isArray()) {
				Object ret = Array.newInstance(t.getComponentType(), array.length());
				for (int i = 0; i < array.length(); i++) {
					Array.set(ret, i, convert(array.opt(i), t.getComponentType()));
				}
				return ret;
			}
			if (t.isAssignableFrom(List.class)) {
				return array.toList();
			}
		}
		if (t.isInstance(value)) {
			return value;
		}
		throw new IllegalArgumentException();
	}

	private static JSONObject error(Object id, int code, String message) {
		return new JSONObject().put("id", id).put("error",
				new JSONObject().put("code", code).put("message", message));
	}

	/**
	 * @return the result object of the first reply that asks for a custom HTTP reply, or null.
	 */
	JSONObject getHttpResponse(JSONArray replies) {
		for (int i = 0; i < replies.length(); i++) {
			JSONObject reply = replies.optJSONObject(i);
			JSONObject result = reply == null ? null : reply.optJSONObject("result");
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
