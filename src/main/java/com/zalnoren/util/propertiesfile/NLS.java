/*
 * Formats a pattern with its arguments through java.text.MessageFormat.
 */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS {
	public static String fmt(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
