package com.zalnoren.mbs.impl.services.jsonrpc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

class MsgHandlerTest {
	static Osgi osgi;
	static Calc calc = new Calc();
	static ServiceRegistration<HttpContext> httpContext;

	@BeforeAll
	static void start() throws Exception {
		osgi = new Osgi(Osgi.SERVLET, "org.apache.felix.http.jetty");
		osgi.activate();
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("remote.module", "calc");
		props.put("service.pid", "calc.pid");
		osgi.context.registerService(Calc.class, calc, props);
		httpContext = registerHttpContext();
	}

	static ServiceRegistration<HttpContext> registerHttpContext() {
		HttpService http = osgi.context.getService(
				osgi.context.getServiceReference(HttpService.class));
		return osgi.context.registerService(HttpContext.class, http.createDefaultHttpContext(),
				null);
	}

	@AfterAll
	static void stop() throws Exception {
		osgi.stop();
	}

	@Test
	void singleCallReturnsItsResult() throws Exception {
		HttpResponse<String> resp = osgi.post("{\"id\":1,\"method\":\"calc.add\",\"params\":[2,3]}");
		assertEquals("application/json;charset=utf-8", resp.headers().firstValue("Content-Type").get());
		JSONObject reply = new JSONObject(resp.body());
		assertEquals(1, reply.get("id"));
		assertEquals(5, reply.get("result"));
	}

	static JSONObject error(String body) throws Exception {
		return osgi.call(body).getJSONObject("error");
	}
}
