/*
 * Checks the rules behind ValueGenerator.getGenerator: a series starts over after its last value,
 * random and date values stay within inclusive bounds, and an unknown rule name throws.
 */
package com.fenvovex.data.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ValueGeneratorTest {

	@Test
	void seriesWrapsRandomAndDateStayInRangeUnknownRuleRefused() {
		// Prefix S with range 5 to 7: after S7 the fourth value wraps back to S5.
		ValueGenerator series = ValueGenerator.getGenerator("@SERIES:S;5;7");
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			values.append(series.getNextValue()).append(' ');
		}
		assertEquals("S5 S6 S7 S5 S6 ", values.toString());

		ValueGenerator random = ValueGenerator.getGenerator("@RANDOM:R;3;5");
		ValueGenerator date = ValueGenerator.getGenerator("@DATE:2024-02-27;2024-03-02");
		for (int i = 0; i < 200; i++) {
			String value = random.getNextValue();
			assertTrue(value.matches("R[345]"), value);
			value = date.getNextValue();
			// ISO dates compare as text in date order, so compareTo checks the range, which
			// crosses 29 February 2024.
			assertTrue(value.compareTo("2024-02-27") >= 0 && value.compareTo("2024-03-02") <= 0, value);
		}

		assertThrows(IllegalArgumentException.class, () -> ValueGenerator.getGenerator("@SEQUENCE:S;1;9"));
	}
}
