/*
 * Runs a PrivilegedDispatcher under AccessController.doPrivileged with the given
 * AccessControlContext, rethrowing the dispatcher's own exception.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

@SuppressWarnings("removal")
public final class PrivilegedRunner {
	public static Object doPrivileged(AccessControlContext acc, PrivilegedDispatcher dispatcher,
			int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		PrivilegedExceptionAction<Object> action = () -> dispatcher.dispatchPrivileged(
				type, arg1, arg2, arg3, arg4);
		try {
			return AccessController.doPrivileged(action, acc);
		} catch (PrivilegedActionException e) {
			// Unwraps the checked exception, so callers see what dispatchPrivileged threw rather
			// than the wrapper.
			throw e.getException();
		}
	}
}
