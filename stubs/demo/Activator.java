// Stand-in for the bundles whose services are called: module "demo", a printing listener, and the
// HttpService's default context as the HttpContext service.
package demo;

import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;

import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator, RemoteServiceListener {
	public static class Demo {
		public int add(int a, int b) {
			return a + b;
		}

		public Map<String, Object> page(String body) {
			return Map.of("http.status", body.isEmpty() ? 202 : 201, "http.body", body);
		}

		public void fail(String reason) {
			throw new IllegalStateException(reason);
		}
	}

	public void start(BundleContext bc) {
		bc.registerService(Demo.class, new Demo(), FrameworkUtil.asDictionary(
				Map.of("remote.module", "demo", "service.pid", "demo.pid")));
		bc.registerService(RemoteServiceListener.class, this,
				FrameworkUtil.asDictionary(Map.of("module", "demo")));
		new ServiceTracker<HttpService, HttpService>(bc, HttpService.class, null) {
			public HttpService addingService(ServiceReference<HttpService> ref) {
				HttpService http = super.addingService(ref);
				bc.registerService(HttpContext.class, http.createDefaultHttpContext(), null);
				return http;
			}
		}.open();
	}

	public void stop(BundleContext bc) {
	}

	public void responseSent(JsonRPCData data) {
		System.out.println("demo listener: sent " + data.getMethod() + " = " + data.getReturnValue());
	}

	public void responseSendingFailed(JsonRPCData data, Exception error) {
		System.out.println("demo listener: failed " + data.getMethod() + ": " + error);
	}
}
