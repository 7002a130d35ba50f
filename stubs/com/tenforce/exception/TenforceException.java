// Stand-in for the maker's TenforceException, which no registry serves: only the members the library calls.
package com.tenforce.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * Unchecked exception whose messages take slf4j-style {} placeholders.
 */
public class TenforceException extends RuntimeException {

	public TenforceException(Throwable cause) {
		super(cause);
	}

	public TenforceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TenforceException(String message, Object... args) {
		super(MessageFormatter.arrayFormat(message, args).getMessage());
	}

	public static void when(boolean condition) {
		when(condition, "Unexpected condition");
	}

	public static void when(boolean condition, String message, Object... args) {
		if (condition) {
			throw new TenforceException(message, args);
		}
	}

	public static <T> T failIfNull(T value, String message, Object... args) {
		when(value == null, message, args);
		return value;
	}

	/**
	 * Returns the throwable itself when it is unchecked, else wraps it; the caller throws the
	 * result.
	 */
	public static RuntimeException rethrow(Throwable throwable) {
		return (throwable instanceof RuntimeException) ? (RuntimeException) throwable : new TenforceException(throwable);
	}
}
