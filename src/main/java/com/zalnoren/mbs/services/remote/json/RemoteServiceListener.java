/*
 * Service told about the calls after their reply was sent. It may be registered with the
 * properties pid, module, method (matched ignoring case) and filter to choose the calls.
 */
package com.zalnoren.mbs.services.remote.json;

public interface RemoteServiceListener {
	void responseSent(JsonRPCData data);

	void responseSendingFailed(JsonRPCData data, Exception error);
}
