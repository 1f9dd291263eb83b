/*
 * Runs a PrivilegedDispatcher inside AccessController.doPrivileged and rethrows the
 * dispatcher's own exception unchanged.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

@SuppressWarnings("removal")
public final class PrivilegedRunner {
	private PrivilegedRunner() {
	}

	/**
	 * Calls dispatcher.dispatchPrivileged with the given type and arguments, with the
	 * permissions of acc when it is not null.
	 */
	public static Object doPrivileged(AccessControlContext acc,
			final PrivilegedDispatcher dispatcher, final int type, final Object arg1,
			final Object arg2, final Object arg3, final Object arg4) throws Exception {
		PrivilegedExceptionAction<Object> action = () -> dispatcher.dispatchPrivileged(
				type, arg1, arg2, arg3, arg4);
		try {
			return acc != null ? AccessController.doPrivileged(action, acc)
					: AccessController.doPrivileged(action);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
