package com.fenvovex.data.util;

/**
 * Thrown when an exception occurs that has already been handled,
 * so does not require further handling, other than to generally print
 * the error message. This allows for once-and-done error logging.
 */

public class HandledException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is expected to be complete for display, since callers print it and do no further
	 * handling.
	 */
	public HandledException(String msg) {
		super(msg);
	}
} // HandledException
