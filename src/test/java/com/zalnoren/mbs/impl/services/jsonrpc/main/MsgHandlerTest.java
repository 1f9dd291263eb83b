/*
 * Integration tests that boot a Felix framework with Jetty, Configuration Admin and the demo
 * bundle, start an Activator from the test class path and post JSON-RPC over real HTTP. They check
 * results, errors, custom HTTP replies, listeners, debug logging and configuration. The static
 * osgi and activator, along with start, stop, fake and ADD, are shared with SecurityTest by static
 * import, and each test class starts its own framework.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import static org.junit.jupiter.api.Assertions.*;

import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

class MsgHandlerTest {
	/**
	 * The tests expect demo.add to return 5 for these params.
	 */
	static final String ADD = "{\"id\":1,\"method\":\"demo.add\",\"params\":[2,3]}";
	static Osgi osgi;
	static Activator activator;

	static void start(String... bundles) throws Exception {
		osgi = new Osgi(bundles);
		activator = osgi.activate();
	}

	@BeforeAll
	static void start() throws Exception {
		start("org.apache.felix.http.jetty", "org.apache.felix.configadmin", "demo");
	}

	@AfterAll
	static void stop() throws Exception {
		// Taken before stop, because unregistering sets activator.servlet to null.
		Servlet servlet = activator.servlet;
		try {
			activator.stop(osgi.context);
			// After stop the alias is gone, so the HTTP service answers 404.
			assertEquals(404, osgi.post(ADD).statusCode());
			// Proxy handler shared by the fake request and response: getReader supplies ADD,
			// flushBuffer fails, and every other method returns null.
			InvocationHandler handler = (p, m, a) -> switch (m.getName()) {
				case "getReader" -> new java.io.BufferedReader(new java.io.StringReader(ADD));
				case "flushBuffer" -> throw new IOException();
				default -> null;
			};
			// with no listener left, a failed send is still an error
			assertThrows(IOException.class, () -> servlet.service0(fake(HttpServletRequest.class, handler),
					new Wrapper(fake(HttpServletResponse.class, handler))));
		} finally {
			osgi.stop();
		}
	}

	/**
	 * Builds a java.lang.reflect.Proxy for an interface that routes every call to handler.
	 */
	static <T> T fake(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	@Test
	void singleCallReturnsItsResult() throws Exception {
		HttpResponse<String> resp = osgi.post(ADD);
		assertEquals("application/json;charset=utf-8", resp.headers().firstValue("Content-Type").get());
		// The whole body is compared, so the reply must hold only result and id.
		assertEquals("{\"result\":5,\"id\":1}", resp.body().trim());
	}

	@Test
	void batchRepliesInOrder() throws Exception {
		// The unknown method fails with -32601 while ADD still runs; replies keep the order of the
		// calls.
		JSONArray replies = new JSONArray(osgi.post("[{\"id\":1,\"method\":\"demo.nope\"}," + ADD + "]").body());
		assertEquals(2, replies.length());
		assertEquals(-32601, replies.getJSONObject(0).getJSONObject("error").get("code"));
		assertEquals(5, replies.getJSONObject(1).get("result"));
	}

	@Test
	void callErrors() throws Exception {
		// 2.5 is not whole, so no add overload accepts it: -32602. One param matches no parameter
		// count but the name exists: also -32602.
		assertEquals(-32602, error("{\"id\":1,\"method\":\"demo.add\",\"params\":[2.5,1]}").get("code"));
		assertEquals(-32602, error("{\"id\":1,\"method\":\"demo.add\",\"params\":[1]}").get("code"));
		assertEquals(-32601, error("{\"id\":1,\"method\":\"nomodule.add\"}").get("code"));
		JSONObject thrown = error("{\"id\":1,\"method\":\"demo.fail\",\"params\":[\"broken\"]}");
		assertEquals(-32603, thrown.get("code"));
		assertEquals("broken", thrown.get("message"));
		// No method member gives -32600; the truncated JSON gives -32700.
		assertEquals(-32600, error("{\"id\":2}").get("code"));
		assertEquals(-32700, error("{\"id\":1,").get("code"));
	}

	@Test
	void customHttpReply() throws Exception {
		// The tests expect demo.page to yield a reply with its own status and HTML body. With an
		// empty param the status is still 202, but the body is the JSON reply whose result lacks
		// http.status.
		HttpResponse<String> resp = osgi.post("{\"id\":1,\"method\":\"demo.page\",\"params\":[\"<p>done</p>\"]}");
		assertEquals(201, resp.statusCode());
		assertEquals("<p>done</p>", resp.body().trim());
		assertTrue(resp.headers().firstValue("Content-Type").get().startsWith("text/html"));
		resp = osgi.post("{\"id\":2,\"method\":\"demo.page\",\"params\":[\"\"]}");
		assertEquals(202, resp.statusCode());
		assertFalse(new JSONObject(resp.body()).getJSONObject("result").has("http.status"));
	}

	@Test
	void listenersOfTheModuleAreTold() throws Exception {
		BlockingQueue<JsonRPCData> told = new LinkedBlockingQueue<JsonRPCData>();
		BlockingQueue<JsonRPCData> other = new LinkedBlockingQueue<JsonRPCData>();
		// Listeners are chosen by their "module" property; only the demo one may be told.
		ServiceRegistration<?> a = listen("demo", told);
		ServiceRegistration<?> b = listen("other", other);
		try {
			osgi.post(ADD);
			JsonRPCData data = told.poll(5, TimeUnit.SECONDS);
			assertEquals("demo.pid", data.getPid());
			assertEquals("demo", data.getModule());
			assertEquals("add", data.getMethod());
			assertEquals(2, data.getArgs()[0]);
			assertEquals(5, data.getReturnValue());
			// Waits 200 ms to show that the listener for "other" got nothing.
			assertNull(other.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			a.unregister();
			b.unregister();
		}
	}

	/**
	 * The proxy queues the data on responseSent and ignores responseSendingFailed.
	 */
	static ServiceRegistration<?> listen(String module, BlockingQueue<JsonRPCData> queue) {
		return osgi.context.registerService(RemoteServiceListener.class, fake(RemoteServiceListener.class,
				(p, m, a) -> m.getName().equals("responseSent") && queue.add((JsonRPCData) a[0])),
				FrameworkUtil.asDictionary(Map.of("module", module)));
	}

	@Test
	void debugLogsRequestAndResponseOnThePrivilegedPath() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Log writes info lines to System.out, so redirecting it captures the debug output; the
		// finally block restores it, the property and the flag.
		System.setOut(new PrintStream(log, true));
		System.setProperty("com.zalnoren.mbs.services.remote.json.debug", "true");
		// Forces the branch taken when a security manager is present.
		Activator.security = true;
		try {
			osgi.post(ADD);
		} finally {
			System.clearProperty("com.zalnoren.mbs.services.remote.json.debug");
			System.setOut(out);
			Activator.security = false;
		}
		assertTrue(log.toString().contains("JSON Request Data: " + ADD));
		assertTrue(log.toString().contains("JSON Response Data: {\"result\":5,\"id\":1} in response for 1"));
	}

	@Test
	void configurationAdminConfiguresTheServlet() throws Exception {
		// A null location leaves the configuration unbound, so this bundle's ManagedService
		// receives it.
		Configuration config = osgi.context.getService(osgi.context.getServiceReference(
				ConfigurationAdmin.class)).getConfiguration(RemoteServiceConstants.PID, null);
		config.update(FrameworkUtil.asDictionary(Map.of("service.secure.https", "true")));
		// Configuration Admin delivers updates asynchronously, so await polls instead of checking
		// once.
		assertEquals(403, await(403));
		// Deleting sends updated(null), which switches all checks off again.
		config.delete();
		assertEquals(200, await(200));
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, and returns the last status so the assert shows
	 * what came back.
	 */
	static int await(int status) throws Exception {
		int got = 0;
		for (int i = 0; i < 100 && (got = osgi.post(ADD).statusCode()) != status; i++) {
			Thread.sleep(50);
		}
		return got;
	}

	static JSONObject error(String body) throws Exception {
		return new JSONObject(osgi.post(body).body()).getJSONObject("error");
	}
}
