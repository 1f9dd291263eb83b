/*
 * What a RemoteServiceListener is told about one call: the target's PID, the module, the method,
 * the arguments and the value returned.
 */
package com.zalnoren.mbs.services.remote.json;

public class JsonRPCData {
	private final String pid;
	private final String module;
	private final String method;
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

	/**
	 * @return the call's arguments, or null for a call without params.
	 */
	public Object[] getArgs() {
		return args;
	}

	public Object getReturnValue() {
		return returnValue;
	}
}
