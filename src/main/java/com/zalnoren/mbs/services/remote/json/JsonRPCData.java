package com.zalnoren.mbs.services.remote.json;

/**
 * One call as a RemoteServiceListener is told of it; args is null for a call without params.
 */
public class JsonRPCData {
	private final String pid, module, method;
	private final Object[] args;
	private final Object returnValue;

	public JsonRPCData(String pid, String module, String method, Object[] args,
			Object returnValue) {
		this.pid = pid;
		this.module = module;
		this.method = method;
		this.args = args;
		this.returnValue = returnValue;
	}

	public String getPid() {
		return pid;
	}

	public String getModule() {
		return module;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}

	public Object getReturnValue() {
		return returnValue;
	}
}
