/*
 * Tests each authenticator end to end against a framework with UserAdmin and no Configuration
 * Admin; each setting is set directly on the servlet's configuration. A refusal that sets no
 * status still answers 200, so assertCall checks both the status and whether the call ran.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import static com.zalnoren.mbs.impl.services.jsonrpc.main.MsgHandlerTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

class SecurityTest {
	@BeforeAll
	static void startAll() throws Exception {
		// Without Configuration Admin, nothing but these tests changes the servlet's
		// configuration.
		start("org.apache.felix.http.jetty", "demo", "org.osgi.service.event", "org.apache.felix.useradmin",
				"org.apache.felix.useradmin.filestore");
	}

	@AfterAll
	static void stopAll() throws Exception {
		stop();
	}

	@BeforeEach
	void noConfiguration() {
		// Resets before each test so that every check starts off.
		activator.servlet.configuration = null;
	}

	/**
	 * Replaces the whole configuration, so only one setting is on at a time.
	 */
	static void configure(String key, Object value) {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put(key, value);
		activator.servlet.configuration = config;
	}

	static HttpResponse<String> assertCall(int status, boolean ran, String... headers)
			throws Exception {
		HttpResponse<String> resp = osgi.post(ADD, headers);
		assertEquals(status, resp.statusCode());
		// A call ran if its reply carries a result; the body is shown on failure.
		assertEquals(ran, new JSONObject(resp.body()).has("result"), resp.body());
		return resp;
	}

	@Test
	void httpsOnly() throws Exception {
		// The string "false" counts as off; the Boolean true below counts as on.
		configure("service.secure.https", "false");
		assertCall(200, true);
		configure("service.secure.https", true);
		assertCall(403, false);
	}

	@Test
	void ipFilter() throws Exception {
		configure("service.secure.ip", "10.0.0.0/8, ::1, 127.0.0.0/8");
		assertCall(200, true);
		configure("service.secure.ip", "10.0.0.0/8, 127.0.0.2, ::1/128");
		assertCall(403, false);
		// The malformed prefix still ends in 403, because the status is set before the exception.
		configure("service.secure.ip", "127.0.0.0/x");
		assertCall(403, false);
	}

	@Test
	void customAuthenticatorRefuses() throws Exception {
		// This authenticator refuses without setting a status, so the reply stays 200 with no
		// result.
		ServiceRegistration<RemoteAuthenticator> no = osgi.context.registerService(
				RemoteAuthenticator.class, (req, resp, module, method) -> false, null);
		try {
			assertCall(200, false);
		} finally {
			no.unregister();
		}
	}

	@Test
	void roles() throws Exception {
		UserAdmin ua = osgi.context.getService(osgi.context.getServiceReference(UserAdmin.class));
		for (String name : new String[] { "alice", "bob" }) {
			((User) ua.createRole(name, Role.USER)).getCredentials().put("password", "pw");
		}
		((Group) ua.createRole("demo", Role.GROUP)).addMember(ua.getRole("alice"));
		configure("service.secure.role", "true");
		// Without credentials the reply is 401 with the Basic challenge.
		assertEquals("Basic realm=\"" + Messages.Secure_REALM + "\"", assertCall(401, false)
				.headers().firstValue("WWW-Authenticate").get());
		assertCall(401, false, "Authorization", basic("alice:wrong"));
		assertCall(200, true, "Authorization", basic("alice:pw"));
		// bob's credentials are right but he lacks the role, so 403.
		assertCall(403, false, "Authorization", basic("bob:pw"));
	}

	static String basic(String pair) {
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes());
	}

	@Test
	void csrf() throws Exception {
		configure("service.secure.csrf", "true");
		// With neither Origin nor Referer, the call is allowed.
		assertCall(200, true);
		assertCall(200, true, "Origin", "http://127.0.0.1:" + osgi.port);
		assertCall(403, false, "Origin", "http://evil.example:" + osgi.port);
		// The Referer host matches but its port 1 does not, so 403.
		assertCall(403, false, "Referer", "http://127.0.0.1:1/page");
	}

	@Test
	void defaultHttpContext() throws Exception {
		// Ranking 1 puts this HttpContext first. Its proxy returns true only when a Pass header is
		// present.
		ServiceRegistration<HttpContext> asked = osgi.context.registerService(HttpContext.class,
				fake(HttpContext.class, (p, m, a) -> ((HttpServletRequest) a[0]).getHeader("Pass") != null),
				FrameworkUtil.asDictionary(Map.of("service.ranking", 1)));
		try {
			// Refused by the HttpContext, the call still gets 200, with error -32000.
			assertEquals(-32000, new JSONObject(assertCall(200, false).body()).getJSONObject("error")
					.get("code"));
			assertCall(200, true, "Pass", "1");
			// With defaultcontext off, the HttpContext is no longer asked.
			configure("service.secure.defaultcontext", "false");
			assertCall(200, true);
		} finally {
			asked.unregister();
		}
	}
}
