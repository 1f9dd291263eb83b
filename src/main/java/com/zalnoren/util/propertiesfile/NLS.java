package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS {
	/**
	 * Fills the placeholders {0}, {1}, ... of the pattern with the arguments.
	 */
	public static String fmt(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
