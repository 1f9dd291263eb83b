/*
 * Base class of message classes: their texts are constants, and fmt fills the numbered
 * placeholders {0}, {1}, ... of a pattern with the given arguments.
 */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS {
	protected NLS() {
	}

	/**
	 * Fills the placeholders of the pattern with the arguments, in their order.
	 */
	public static String fmt(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
