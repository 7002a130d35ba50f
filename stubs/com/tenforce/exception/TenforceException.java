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
	 * Throws the throwable itself when it is unchecked, else wraps it in a TenforceException. It
	 * never returns; the return type lets callers write "throw rethrow(e)".
	 */
	public static RuntimeException rethrow(Throwable throwable) {
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		throw new TenforceException(throwable);
	}
}
