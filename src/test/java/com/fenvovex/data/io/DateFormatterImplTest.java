/*
 * Exercises DateFormatterImpl in both directions. On input, SimpleDateFormat patterns indexed by
 * field position turn values into yyyy-MM-dd. On output, patterns keyed by field name turn
 * yyyy-MM-dd values into the given pattern. Values are changed in place, and a value that cannot
 * be parsed raises DateParseException carrying the value and the pattern.
 */
package com.fenvovex.data.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvovex.data.util.Logger;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class DateFormatterImplTest {

	@Test
	void convertsInputToIsoAndRefusesUnparsableValue() {
		DateFormatterImpl formatter = new DateFormatterImpl(new Logger());
		// The null entry leaves position 0 untouched, so only index 1 is converted: 05/01/2024
		// read as dd/MM/yyyy is 5 January 2024.
		formatter.setCustomInputDateFormats(new SimpleDateFormat[] {null, new SimpleDateFormat("dd/MM/yyyy")});
		String[] values = {"05/01/2024", "05/01/2024"};
		formatter.applyInputFormat(values);
		assertArrayEquals(new String[] {"05/01/2024", "2024-01-05"}, values);
		String[] empty = {"x", ""};
		// An empty value is passed over without an exception.
		formatter.applyInputFormat(empty);
		assertArrayEquals(new String[] {"x", ""}, empty);

		DateParseException refused = assertThrows(DateParseException.class,
				() -> formatter.applyInputFormat(new String[] {"x", "tomorrow"}));
		assertEquals("tomorrow", refused.getValueThatFailedParsing());
		assertEquals("dd/MM/yyyy", refused.getDateFormatUsedWhenParsing());
	}

	@Test
	void convertsIsoToOutputFormatAndRefusesNonIsoValue() {
		DateFormatterImpl formatter = new DateFormatterImpl(new Logger());
		Map<String, SimpleDateFormat> formats = new HashMap<String, SimpleDateFormat>();
		formats.put("Start", new SimpleDateFormat("MM/dd/yyyy"));
		formatter.setCustomOutputDateFormats(formats);
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		values.put("Start", "2024-01-05");
		// Other has no pattern in the map, so it keeps its ISO text.
		values.put("Other", "2024-01-05");
		formatter.applyOutputFormat(values);
		assertEquals("01/05/2024", values.get("Start"));
		assertEquals("2024-01-05", values.get("Other"));

		// The pattern reported is the column's output pattern, though the value failed to parse as
		// ISO input.
		values.put("Start", "05.01.2024");
		DateParseException refused = assertThrows(DateParseException.class, () -> formatter.applyOutputFormat(values));
		assertEquals("05.01.2024", refused.getValueThatFailedParsing());
		assertEquals("MM/dd/yyyy", refused.getDateFormatUsedWhenParsing());
	}
}
