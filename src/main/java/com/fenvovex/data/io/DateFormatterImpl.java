package com.fenvovex.data.io;

import com.fenvovex.data.util.Logger;
import com.fenvovex.data.util.PerfMonitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

//
//  converts between local date string values and ISO-8601 format (yyyy-MM-dd)
//
public class DateFormatterImpl implements IDateFormatter {
	
	// -------------------------------------------------------------------------------
	// constants
	//
	private static final SimpleDateFormat iso8601dateFormat	// default format for API dates (ISO format)
		= new SimpleDateFormat("yyyy-MM-dd");

	// -------------------------------------------------------------------------------
	// instance variables
	//
	private Map<String, SimpleDateFormat> customOutputDateFormats;	// list of custom output formats
	private SimpleDateFormat[] customInputDateFormats;				// list of custom input formats
	
	// -------------------------------------------------------------------------------
	// logger (debug output / performance statistics)
	//
	private Logger logger;
	
	// -------------------------------------------------------------------------------
	// instance methods
	//
	public DateFormatterImpl(Logger logger) {
		this.logger = logger;
	}
	
	// -------------------------------------------------------------------------------
	// sets list of output date formats. this operation should only be performed once.
	// (IDateFormatter interface)
	//
	public void setCustomOutputDateFormats(
		Map<String,SimpleDateFormat> customDateFormats)
	{
		this.customOutputDateFormats = customDateFormats;
	}

	// -------------------------------------------------------------------------------
	// transform the supplied strings from one date format to another -- NOTE it is
	// assumed that the supplied strings are in yyyy-MM-dd format.
	// (IDateFormatter interface)
	//
	public void applyOutputFormat(Map<String, String> values) {
		
		if (customOutputDateFormats == null) {
			return;
		}

		if (values == null) {
			return;
		}

		PerfMonitor.SampleHandle perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("applyOutputDateFormats") : null);
		try {
	
			// only modify the values provided by the caller.
			// destructively operates on the values provided by the caller.
			for (Map.Entry<String, String> entry : values.entrySet()) {

				String val = entry.getValue();
	
				// do not attempt to format an empty value.
				if (null == val || val.length() <= 0) {
					continue;
				}
	
				// if a formatter does not exist for a corresponding value, do not format the value.
				SimpleDateFormat sdf = customOutputDateFormats.get(entry.getKey());
				if (null == sdf) {
					continue;
				}
	
				// parse and reformat.
				try {
					// Input must be yyyy-MM-dd; the default lenient parsing lets out-of-range
					// parts roll over, e.g. "2020-13-01" becomes January of the next year.
					Date date = iso8601dateFormat.parse(val);
					values.put(entry.getKey(), sdf.format(date));
				} catch (ParseException pe) {
					throw new DateParseException(
						val,
						sdf.toPattern(),
						pe.getMessage());
				}
			}
		} finally {
			if (logger.isDebugPerf()) { perfHandle.endSample(); }
		}
	}

	// -------------------------------------------------------------------------------
	// sets list of input date formats. this operation should only be performed once.
	// (IDateFormatter interface)
	//
	public void setCustomInputDateFormats(SimpleDateFormat[] customDateFormats) {
		this.customInputDateFormats = customDateFormats;
	}

	// -------------------------------------------------------------------------------
	// transform the supplied strings from local format to yyyy-MM-dd format.
	// (IDateFormatter interface)
	//
	public void applyInputFormat(String[] values) {

		if (customInputDateFormats == null) {
			return;
		}

		if (values == null) {
			return;
		}

		PerfMonitor.SampleHandle perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("applyInputDateFormats") : null);
		try {
	
			for(int i = 0; i < values.length; i++) {
				
				// Formats are matched by position; a values array longer than the format array
				// throws ArrayIndexOutOfBoundsException.
				SimpleDateFormat sdf = customInputDateFormats[i];
					
				// Columns without a format, and null or empty values, pass through unchanged.
				if (null == sdf || null == values[i] || values[i].length() == 0) {
					continue;
				} else {
					try {
						Date date = sdf.parse(values[i]);
						values[i] = iso8601dateFormat.format(date);
					} catch (ParseException pe) {
						throw new DateParseException(
							values[i],
							sdf.toPattern(),
							pe.getMessage());
					}
				}
			}
		} finally {
			if (logger.isDebugPerf()) { perfHandle.endSample(); }
		}		
	}
}
