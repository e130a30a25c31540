/*
 * Round-trips records through TabDelimitedData. Each test writes a header and one record to a
 * StringWriter, then reads the lines back with a BufferedReader.
 */
package com.fenvovex.data.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvovex.data.util.Logger;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

public class TabDelimitedDataTest {

	/**
	 * Field names c0, c1 and so on come from position, so the header line lists them in value
	 * order.
	 */
	private static String writeRecord(TabDelimitedData data, String... values) throws Exception {
		LinkedHashMap<String, String> record = new LinkedHashMap<String, String>();
		for (int i = 0; i < values.length; i++) {
			record.put("c" + i, values[i]);
		}
		StringWriter out = new StringWriter();
		data.write(record, out);
		return out.toString();
	}

	@Test
	void escapesTabNewlineAndBackslashUnlessDisabled() throws Exception {
		TabDelimitedData data = new TabDelimitedData(new Logger(), null);
		String written = writeRecord(data, "a\tb", "line1\nline2", "C:\\temp", "plain");
		// A tab becomes backslash-t, a newline becomes backslash-n, and a backslash is doubled, so
		// each record stays on one line with tab separators.
		assertEquals("c0\tc1\tc2\tc3\na\\tb\tline1\\nline2\tC:\\\\temp\tplain\n", written);
		BufferedReader in = new BufferedReader(new StringReader(written));
		// The first read consumes the header line, and the second returns the decoded values.
		data.read(in);
		assertArrayEquals(new String[] {"a\tb", "line1\nline2", "C:\\temp", "plain"}, data.read(in));

		TabDelimitedData raw = new TabDelimitedData(new Logger(), null);
		raw.disableEscapeSequences();
		// With escaping disabled, the backslash is written once, and reading keeps escape text
		// literally.
		assertEquals("c0\nC:\\dir\n", writeRecord(raw, "C:\\dir"));
		assertArrayEquals(new String[] {"a\\tb", "C:\\\\dir"}, raw.read(new BufferedReader(new StringReader("a\\tb\tC:\\\\dir\n"))));
	}

	@Test
	void writesWhenMadeWithoutLogger() throws Exception {
		// The constructor with no logger must still write.
		assertEquals("c0\nv\n", writeRecord(new TabDelimitedData(), "v"));
	}
}
