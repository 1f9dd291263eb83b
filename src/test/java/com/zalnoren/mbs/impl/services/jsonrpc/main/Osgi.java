package com.zalnoren.mbs.impl.services.jsonrpc.main;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * An embedded Felix with the Jetty HTTP service on a free loopback port, the bundles of the
 * runtime folder that the build assembles, and packages of the test class path exported by the
 * system bundle.
 */
final class Osgi {
	static final String SERVLET = "javax.servlet;javax.servlet.annotation;javax.servlet.descriptor;"
			+ "javax.servlet.http;version=3.1.0,org.osgi.service.http;version=1.2.2";

	final Framework framework;
	final BundleContext context;
	final int port;

	Osgi(String packages, String... jars) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.system.packages.extra", packages);
		if (packages.startsWith(SERVLET)) {
			config.put("org.osgi.framework.system.capabilities.extra",
					"osgi.contract;osgi.contract=JavaServlet;version:Version=\"3.1\"");
		}
		config.put("org.osgi.service.http.port", String.valueOf(port));
		config.put("org.apache.felix.http.host", "127.0.0.1");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String jar : jars) {
			File file = jar.contains("/") ? new File(jar)
					: new File("target/runtime/bundle/" + jar + ".jar");
			bundles.add(context.installBundle(file.toURI().toString()));
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
	}

	/**
	 * Starts the Activator in the system bundle and waits until its servlet is registered.
	 */
	Activator activate() throws Exception {
		Activator activator = new Activator();
		activator.start(context);
		for (int i = 0; i < 100 && activator.servlet == null; i++) {
			Thread.sleep(50);
		}
		return activator;
	}

	HttpResponse<String> post(String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + port + "/jsonrpc"))
				.timeout(Duration.ofSeconds(10)).POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(),
				HttpResponse.BodyHandlers.ofString());
	}

	JSONObject call(String body, String... headers) throws Exception {
		return new JSONObject(post(body, headers).body());
	}

	void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}
}
