/*
 * Response wrapper that lets an HttpContext run its security check without producing a body:
 * output goes to a null stream, sendError and setContentLength are ignored, and other calls such
 * as headers and status reach the wrapped response. The inherited setResponse allows one instance
 * to be reused across requests.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.main;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

final class Wrapper extends HttpServletResponseWrapper { 
	private final ServletOutputStream os = new NullServletOutputStream();
	/**
	 * The writer wraps the same null stream, so text printed through it never reaches the client.
	 */
	private final PrintWriter wr = new PrintWriter(os);

	public Wrapper(HttpServletResponse response) {
		super(response);
	}

	public void setContentLength(int len) {}
	public void sendError(int sc) throws IOException {}
	public void sendError(int sc, String msg) throws IOException {}
	public ServletOutputStream getOutputStream() { return os; }
	public PrintWriter getWriter() { return wr; }
}
