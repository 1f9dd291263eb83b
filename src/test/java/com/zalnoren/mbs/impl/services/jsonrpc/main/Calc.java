package com.zalnoren.mbs.impl.services.jsonrpc.main;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A service of another bundle, exposed as module "calc".
 */
public class Calc {
	final AtomicInteger calls = new AtomicInteger();

	public int add(int a, int b) {
		calls.incrementAndGet();
		return a + b;
	}

	public Map<String, Object> page(String body) {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("http.status", body.isEmpty() ? 202 : 201);
		reply.put("http.body", body);
		return reply;
	}

	public void fail(String reason) {
		throw new IllegalStateException(reason);
	}
}
