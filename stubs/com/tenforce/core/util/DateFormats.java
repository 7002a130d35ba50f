// Stand-in for the maker's DateFormats, which no registry serves: only the members the library calls.
package com.tenforce.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {

	public enum Format {
		SHORTDATE("yyyy-MM-dd"),
		// xsd:dateTime as Sesame writes a Date literal, with and without milliseconds
		FULLXMLDATETIME("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
		XMLDATETIME("yyyy-MM-dd'T'HH:mm:ssXXX"),
		// nothing in it that is unsafe in a URI path
		DATETIME_AS_FOLDERNAME("yyyyMMdd-HHmmss-SSS");

		private final String pattern;

		Format(String pattern) {
			this.pattern = pattern;
		}
	}

	private DateFormats() {
	}

	/**
	 * Null for null text or text that does not parse.
	 */
	public static Date parse(String text, Format format) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(format.pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String format(Date date, Format format) {
		return (date == null) ? null : new SimpleDateFormat(format.pattern).format(date);
	}
}
