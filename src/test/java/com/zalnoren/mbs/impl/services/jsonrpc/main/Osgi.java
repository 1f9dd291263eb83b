/*
 * Test harness that launches a Felix framework with a Jetty HTTP service on a free local port,
 * installs and starts the named bundles, activates the Activator against the system bundle context
 * and posts JSON-RPC bodies to /jsonrpc. The system bundle exports the servlet, HTTP, UserAdmin,
 * Configuration Admin and remote.json APIs from the test class path, so the bundles and the test
 * code share the same classes.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

final class Osgi {
	final Framework framework;
	final BundleContext context;
	final int port;

	Osgi(String... jars) throws Exception {
		// Binding port 0 yields a free port; the socket is closed so Jetty can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Map<String, String> config = new HashMap<String, String>();
		// A fresh temporary storage directory keeps each run free of bundles cached by earlier
		// runs.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.system.packages.extra", "javax.servlet;javax.servlet.http;"
				+ "javax.servlet.annotation;javax.servlet.descriptor;version=3.1.0,org.osgi.service.http;"
				+ "version=1.2.1,org.osgi.service.useradmin;version=1.1,org.osgi.service.cm;version=1.6,"
				+ "com.zalnoren.mbs.services.remote.json");
		// Provides the JavaServlet contract that the HTTP bundle needs to resolve.
		config.put("org.osgi.framework.system.capabilities.extra",
				"osgi.contract;osgi.contract=JavaServlet;version:Version=\"3.1\"");
		config.put("org.osgi.service.http.port", String.valueOf(port));
		config.put("org.apache.felix.http.host", "127.0.0.1");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		Bundle[] bundles = new Bundle[jars.length];
		for (int i = 0; i < jars.length; i++) {
			// A name without "/" becomes target/runtime/bundle/<name>.jar; a path is used as
			// given.
			bundles[i] = context.installBundle("file:" + (jars[i].contains("/") ? jars[i]
					: "target/runtime/bundle/" + jars[i] + ".jar"));
		}
		// Starts the bundles only after all are installed, so they can resolve against each other.
		for (Bundle bundle : bundles) {
			bundle.start();
		}
	}

	Activator activate() throws Exception {
		Activator activator = new Activator();
		activator.start(context);
		// Waits up to about 5 s for an HttpService to take the servlet; if none does, the
		// activator is returned anyway with servlet null.
		for (int i = 0; i < 100 && activator.servlet == null; i++) {
			Thread.sleep(50);
		}
		return activator;
	}

	/**
	 * headers are name and value pairs, as HttpRequest.Builder.headers expects.
	 */
	HttpResponse<String> post(String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + port + "/jsonrpc")).timeout(Duration.ofSeconds(10))
				.POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	void stop() throws Exception {
		framework.stop();
		// Waits up to 10 s for the framework to finish stopping.
		framework.waitForStop(10000);
	}
}
