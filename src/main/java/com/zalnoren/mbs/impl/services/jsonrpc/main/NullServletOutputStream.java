/*
 * Output stream that drops every byte, for the Wrapper.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Discards all output. isReady is always true, so setWriteListener calls onWritePossible at once
 * on the calling thread and hands any exception to onError.
 */
final class NullServletOutputStream extends ServletOutputStream {
	public void write(int b) {
	}

	public void write(byte[] b, int off, int len) {
	}

	public boolean isReady() {
		return true;
	}

	public void setWriteListener(WriteListener listener) {
		try {
			listener.onWritePossible();
		} catch (Exception e) {
			listener.onError(e);
		}
	}
}
