package com.zalnoren.mbs.services.remote.json;

/**
 * Told about the calls after their reply was sent; the service properties pid, module, method
 * (matched ignoring case) and filter choose the calls.
 */
public interface RemoteServiceListener {
	void responseSent(JsonRPCData data);

	void responseSendingFailed(JsonRPCData data, Exception error);
}
