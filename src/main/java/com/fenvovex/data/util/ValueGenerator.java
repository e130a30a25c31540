/*
 * Turns a rule string into a generator of text values. getGenerator matches the rule against three
 * formats and builds the matching subclass, whose getNextValue then yields one value per call. A
 * @RANDOM:prefix;start;end rule gives the prefix plus a random number from start to end. @SERIES
 * with the same fields counts up from start and wraps after end. @DATE with two yyyy-mm-dd bounds
 * gives random days in yyyy-MM-dd form. A rule matching none of these raises
 * IllegalArgumentException.
 */
package com.fenvovex.data.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueGenerator {

	public static ValueGenerator getGenerator(String rule) {
		if (null == rule) {
			throw new NullPointerException("Missing rule text for ValueGenerator");
		}
		// The prefix may be empty but cannot contain a semicolon, and the bounds accept digits
		// only, so a rule cannot express negative values.
		Pattern randomPattern = Pattern.compile("^@RANDOM:([^;]*);([0-9]+);([0-9]+)$");
		Matcher randomMatcher = randomPattern.matcher(rule);
		if (randomMatcher.matches()) {
			String prefix = randomMatcher.group(1);
			// A digit run too long for a long fails in parseLong and surfaces as
			// IllegalArgumentException.
			long rangeStart = parseLong(randomMatcher.group(2));
			long rangeEnd = parseLong(randomMatcher.group(3));
			return new ValueGeneratorRandom(prefix, rangeStart, rangeEnd);
		}

		Pattern seriesPattern = Pattern.compile("^@SERIES:([^;]*);([0-9]+);([0-9]+)$");
		Matcher seriesMatcher = seriesPattern.matcher(rule);
		if (seriesMatcher.matches()) {
			String prefix = seriesMatcher.group(1);
			long rangeStart = parseLong(seriesMatcher.group(2));
			long rangeEnd = parseLong(seriesMatcher.group(3));
			return new ValueGeneratorSeries(prefix, rangeStart, rangeEnd);
		}

		Pattern datePattern = Pattern.compile("^@DATE:([0-9]{4})-([0-9]{2})-([0-9]{2});([0-9]{4})-([0-9]{2})-([0-9]{2})$");
		Matcher dateMatcher = datePattern.matcher(rule);
		if (dateMatcher.matches()) {
			Date rangeStart = makeDateFromStrings(dateMatcher.group(1), dateMatcher.group(2), dateMatcher.group(3));
			Date rangeEnd   = makeDateFromStrings(dateMatcher.group(4), dateMatcher.group(5), dateMatcher.group(6));
			return new ValueGeneratorDate(rangeStart, rangeEnd);
		}
		throw new IllegalArgumentException("Unrecognized data generator rule [" + rule + "]");
	}

	public static long parseLong(String text) {
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid numeric value [" + text + "]: " + e.toString());
		}
	}

	public static Date makeDateFromStrings(String s1, String s2, String s3) {
		// months are 0-based in Java, need to subtract one on inbound
		int year = (int)parseLong(s1);
		int month = (int)parseLong(s2);
		int day = (int)parseLong(s3);
		// The Date constructor counts years from 1900 and months from zero, hence both offsets;
		// the result is the start of that day in local time.
		return new Date(year - 1900, month - 1, day);
	}

	public String getNextValue() {
		// Only the subclasses produce values; getGenerator never returns a plain ValueGenerator.
		throw new IllegalStateException("base class not callable");
	}

	public static class ValueGeneratorRandom extends ValueGenerator {
		String prefix;
		long rangeStart;
		long rangeEnd;

		public ValueGeneratorRandom(String prefix, long rangeStart, long rangeEnd) {
			if (null == prefix) {
				prefix = "";
			}
			this.prefix = prefix;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			// Start must be strictly below end, so a single-value range such as 5;5 is rejected.
			if (rangeStart >= rangeEnd) {
				throw new IllegalArgumentException("Range invalid");
			}
		}

		@Override
		public String getNextValue() {
			// Math.random is below 1, so for 10;12 raw values fall in [10,12) and round to 10, 11
			// or 12, with 10 and 12 each half as likely as 11.
			long numVal = Math.round((Math.random() * (rangeEnd - rangeStart)) + rangeStart);
			return prefix + Long.toString(numVal);
		}
	}

	public static class ValueGeneratorSeries extends ValueGenerator {
		String prefix;
		long rangeStart;
		long rangeEnd;
		long currentVal;

		public ValueGeneratorSeries(String prefix, long rangeStart, long rangeEnd) {
			if (null == prefix) {
				prefix = "";
			}
			this.prefix = prefix;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			this.currentVal = rangeStart;
			if (rangeStart >= rangeEnd) {
				throw new IllegalArgumentException("Range invalid");
			}
		}

		@Override
		public String getNextValue() {
			// For "@SERIES:ID-;1;3", successive calls return ID-1, ID-2, ID-3, then ID-1 again.
			String result = prefix + Long.toString(currentVal);
			// once rangeEnd has been returned, the series wraps around to rangeStart
			currentVal++;
			if (currentVal > rangeEnd) {
				currentVal = rangeStart;
			}
			return result;
		}
	}

	public static class ValueGeneratorDate extends ValueGenerator {
		Date rangeStart;
		Date rangeEnd;
		long rangeDurationDays;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		public ValueGeneratorDate(Date rangeStart, Date rangeEnd) {
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			// Equal dates pass; only a start after the end is rejected.
			if (rangeStart.after(rangeEnd)) {
				throw new IllegalArgumentException("Range invalid");
			}

			// compute the number of days from range start to range end
			Calendar cal = Calendar.getInstance();
			cal.setTime(rangeStart);
			// The loop runs at least once. Ends two days apart give 2, and equal dates give 1.
			do {
				cal.add(Calendar.DAY_OF_YEAR,1);
				this.rangeDurationDays++;
			} while (cal.getTime().before(rangeEnd));
		}

		@Override
		public String getNextValue() {
			// pick a random number of days
			int dayDelta = (int) Math.round(Math.random() * this.rangeDurationDays);
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.rangeStart);
			cal.add(Calendar.DAY_OF_YEAR, dayDelta);
			return sdf.format(cal.getTime());
		} // getNextValue
	} // ValueGeneratorDate

} // ValueGenerator
