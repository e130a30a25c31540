/*
 * Unchecked exception that carries the date text that failed, the pattern that was tried and the
 * parser's own message, so callers can report all three.
 */
package com.fenvovex.data.io;

//
// exception class for ParseExceptions thrown from custom date formats.  see IDateFormatter
// interface and DateFormatterImpl.
//
@SuppressWarnings("serial")
public class DateParseException extends RuntimeException {

	private String valueThatFailedParsing = "";
	private String dateFormatUsedWhenParsing = "";
	private String errorMessage = "";
	
	public DateParseException(
		String valueThatFailedParsing,
		String dateFormatUsedWhenParsing,
		String errorMessage)
	{
		this.valueThatFailedParsing = valueThatFailedParsing;
		this.dateFormatUsedWhenParsing = dateFormatUsedWhenParsing;
		this.errorMessage = errorMessage;
	}
	
	public String getValueThatFailedParsing() {
		return valueThatFailedParsing;
	}

	/**
	 * Returns the stored parse message; the constructor passes nothing to the superclass, so the
	 * inherited message would be null.
	 */
	public String getMessage() {
		return errorMessage;
	}

	public String getDateFormatUsedWhenParsing() {
		return dateFormatUsedWhenParsing;
	}
}
