package com.fenvovex.data.io;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;
import com.fenvovex.data.util.PerfMonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * FileDataTarget is a base class designed to support the writing of delimited output values/headers to file.
 * 
 */
public class FileDataTarget {
    protected Logger logger;

    public void setLogger(Logger logger) {
	this.logger = logger;
    }

    private String outputFilename;

    public String getOutputFilename() {
	return outputFilename;
    }

    public void setOutputFilename(String outputFilename) {
	this.outputFilename = outputFilename;
    }

    private BufferedWriter outStream;

    private static String LINE_SEP = "\n";

    private boolean wroteHeader = false;

    public static void setLineSep(String sep) {
	LINE_SEP = sep;
    }

    private void validateOutputStream() throws HandledException {
	if (null == outStream) {
	    throw new HandledException(
		    "please provide output filename option, -out {filename}");
	}

    }

    public void initialize() throws HandledException {
	if (null == outputFilename) {
	    // With no filename, no stream is opened and every later write fails validation with the
	    // "-out" message.
	    return;
	}

	// The perf handle exists only when debug perf is on, and the finally block re-checks that flag
	// before ending the sample; both checks must stay in step.
	PerfMonitor.SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor.monitor()
		.beginSample("initializeLogfile") : null;
	try {
	    File f = new File(outputFilename);
	    // The stored filename becomes the canonical absolute path, so later messages show the
	    // resolved location rather than the value given.
	    outputFilename = f.getAbsoluteFile().getCanonicalPath();
	    // Opens with append false, so an existing file is truncated on every initialize.
	    FileWriter fw = new FileWriter(
		    f.getAbsoluteFile(), false);
	    outStream = new BufferedWriter(fw, 10240);
	} catch (IOException e) {
	    throw new HandledException("Could not open log file ["
		    + outputFilename + "] for writing: "
		    + e.getClass().getSimpleName() + ", " + e.getMessage());
	} finally {
	    if (logger.isDebugPerf())
		perfHandle.endSample();
	}
    }

    public void writeAttributes(LinkedHashMap<String, String> attributes,
	    long recNum) throws HandledException {
	if (null == attributes) {
	    throw new NullPointerException("null attribues list");
	}
	// The header is taken from the keys of the first record only; later records are assumed to
	// carry the same keys in the same order.
	if (!wroteHeader) {
	    String[] headers = attributes.keySet().toArray(new String[] {});
	    writeValues(headers);
	    wroteHeader = true;
	}
	// Date formats are applied before values are read, so the map passed in is changed in place.
	applyOutputDateFormats(attributes, recNum);
	String[] vals = attributes.values().toArray(new String[] {});
	writeValues(vals);
    }

    public void writeValues(String[] values) throws HandledException {
	if (null == values) {
	    throw new NullPointerException("null values list");
	}
	StringBuilder sb = new StringBuilder();
	boolean firstVal = true;
	for (String val : values) {
	    if (!firstVal) {
		// Values are always tab separated here, with no escaping, so a value holding a tab or
		// newline shifts columns.
		sb.append("\t");
	    }
	    firstVal = false;
	    // A null value writes an empty field but keeps its delimiter, so column positions are
	    // preserved.
	    if (null != val)
		sb.append(val);
	}

	writeLine(sb.toString());
    }

    public void writeLine(String line) throws HandledException {
	validateOutputStream();
	PerfMonitor.SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor
		.monitor().beginSample("writeOutputLine") : null;
	try {
	    // Write failures reach the caller as a HandledException, so a lost line is not taken as
	    // written.
	    outStream.write(line + LINE_SEP);
	} catch (IOException ioe) {
	    throw new HandledException("Error writing to output file ["
		    + outputFilename + "], " + ioe);
	} finally {
	    if (logger.isDebugPerf())
		perfHandle.endSample();
	}
    }

    /**
     * Applies the configured output date formats by parsing the value as
     * yyyy-MM-dd and formatting it with the target format. Anything that
     * fails to be parsed is logged and remains untouched. Values for columns
     * that have not been configured with an output format are unchanged.
     */
    private void applyOutputDateFormats(LinkedHashMap<String, String> values,
	    long recNum) {
	if (null == customDateFormats)
	    return;
	if (null == values)
	    return;

	PerfMonitor.SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor.monitor()
		.beginSample("applyOutputDateFormats") : null;
	try {

	    for (Map.Entry<String, String> entry : values.entrySet()) {
		String val = entry.getValue();
		
		// Empty and null values are skipped before the format lookup, so they are never parsed.
		if (null != val && val.length() > 0) {
		    SimpleDateFormat sdf = customDateFormats.get(entry
			    .getKey());
		    if (null == sdf) {
			continue;
		    }
		    try {
			Date date = iso8601dateFormat.parse(val);
			// Replacing the value of an existing key during iteration is a value update, not a
			// structural change, so the entry-set loop stays valid.
			values.put(entry.getKey(), sdf.format(date));
		    } catch (ParseException pe) {
			logger.logSummary("WARN", "On record " + recNum
				+ " date value [" + val
				+ "] not formattable using specified format ["
				+ sdf.toPattern()
				+ "], not converted: "
				+ pe.getMessage());
		    }
		}
	    }
	} finally {
	    if (logger.isDebugPerf())
		perfHandle.endSample();
	}

    }

    public void close() throws IOException {
	// Returns early when no stream was opened: no filename was set, or initialize failed or never ran.
	if (null == outStream) {
	    return;
	}
	this.outStream.close();
    }

    private Map<String, SimpleDateFormat> customDateFormats;

    /**
     * Used to parse values before applying output date formatting
     */
    private static final SimpleDateFormat iso8601dateFormat = new SimpleDateFormat(
	    "yyyy-MM-dd");

    public void setCustomDateFormats(
	    Map<String, SimpleDateFormat> customAttrFormats) {
	this.customDateFormats = customAttrFormats;
   }

}
