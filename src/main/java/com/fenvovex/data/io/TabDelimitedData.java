/*
 * Writes records as delimited lines to a Writer and reads them back from a BufferedReader,
 * tab-delimited and newline-separated by default. On write, each non-null value has backslashes,
 * tabs, newlines and carriage returns escaped unless its column name was excluded; the first
 * record also writes the keys as a header line, and an optional IDateFormatter rewrites date
 * values. On read, a line is split on the delimiter and the escapes are undone, except at excluded
 * column positions. The Writer or reader is taken from each write or read call.
 */
package com.fenvovex.data.io;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;
import com.fenvovex.data.util.PerfMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabDelimitedData extends DelimitedData implements IDelimitedValueIO {

    private boolean isHeaderWritten = false;
    private Writer target = null;
    private BufferedReader source = null;
    /**
     * Static, so the record count used in warnings is shared by every instance.
     */
    private static int recNum = 0;

    private IDateFormatter dateFormatter = null;
    private Logger logger = null;
    

    /**
     * Names are checked when writing and positions when reading; disableEscapeOnColumn fills both.
     */
    private Set<String> disableEscapeOnColumn;
    private Set<Integer> disableEscapeOnColumnIndex;

    public TabDelimitedData(Logger logger, IDateFormatter dateFormatter) {
	init();
	this.logger = logger;
	this.dateFormatter = dateFormatter;
    }
    
    public TabDelimitedData() {
	init();
	this.logger = new Logger();

    }

    public void init() {
	setLineSeparator("\n");
	setDelimiter("\t");
	setWriteHeader(true);
	disableEscapeOnColumn = new HashSet<String>();
	disableEscapeOnColumnIndex = new HashSet<Integer>();

	// escape sequences are used as regular expressions and replacement strings
	addEscapeSequence("\\\\", "\\\\\\\\");
	addEscapeSequence("\t", "\\\\t");
	addEscapeSequence("\n", "\\\\n");
	addEscapeSequence("\r", "\\\\r");
    }
    
    /**
     * Replaces the caller's map values in place with their escaped forms, then writes them; the
     * map's key order fixes the column order.
     */
    public void write(Map<String, String> values, Writer target) throws HandledException {
	this.target = target; //set target here
	//Check for escape conditions;
	for (Map.Entry<String, String> entry : values.entrySet()) {
	    String colName = entry.getKey();
	    String val = entry.getValue();

	    //null values are left as they are
	    if (val != null) {
		if (!disableEscapeOnColumn.contains(colName)){
		    //Apply all escapes to this column
		    for (Map.Entry<String, String> escape : getEscapeSequences().entrySet()) {
			String toFind = escape.getKey();
			String replacement = escape.getValue();
			val = val.replaceAll(toFind, replacement);
		    }
		}
	    }
	    values.put(entry.getKey(), val);
	}
	writeAttributes(values);
    }



    private void writeAttributes(Map<String, String> attributes) throws HandledException {
	if (attributes == null) {
	    return;
	}
	// Counted before the header, so the first data record is number 1 in warnings.
	recNum++;
	if (!isHeaderWritten) {
	    String[] headers = attributes.keySet().toArray(new String[] {});
	    writeValues(headers);
	    isHeaderWritten = true;
	}

	// A date that fails to parse is only logged with its record number; the line is still written
	// with that value unchanged.
	if (dateFormatter != null){
	    try {
		dateFormatter.applyOutputFormat(attributes);
	    } catch (DateParseException pe) {
		logger.logSummary("WARN", "On record " + recNum
			+ " date value [" + pe.getValueThatFailedParsing()
			+ "] not formattable using specified format ["
			+ pe.getDateFormatUsedWhenParsing()
			+ "], not converted: "
			+ pe.getMessage());
	    }
	}
	String[] vals = attributes.values().toArray(new String[] {});
	writeValues(vals);
    }
    
    /**
     * Null entries become empty fields, e.g. {"a", null, "c"} gives "a", tab, tab, "c".
     */
    private void writeValues(String[] values) throws HandledException {
	if (values == null) {
	    return;
	}
	StringBuilder sb = new StringBuilder();
	boolean firstVal = true;
	for (String val : values) {
	    if (!firstVal) {
		sb.append(getDelimiter());
	    }
	    firstVal = false;
	    if (val != null)
		sb.append(val);
	}
	writeLine(sb.toString());
    }

    /**
     * Throws when no write call has supplied a target yet.
     */
    public void writeLine(String line) throws HandledException {
	validateOutputStream();
	PerfMonitor.SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor
		.monitor().beginSample("writeOutputLine") : null;
	try {
	    target.write(line + getLineSeparator());
	} catch (IOException ioe) {
	    throw new HandledException("Error writing to output file, "
		    + ioe);
	} finally {
	    if (logger.isDebugPerf())
		perfHandle.endSample();
	}
    }


    private void validateOutputStream() throws HandledException {
	if (target == null) {
	    throw new HandledException(
		    "please provide output filename option, -out {filename}");
	}

    }

    /**
     * Returns null at end of stream, otherwise one part per field.
     */
    public String[] read(BufferedReader source) throws Exception {
	this.source = source;
	if (source == null) {
	    throw new Exception(
		    "No input stream available");
	}
	
	String line = source.readLine();
	// check for end of stream
	if (null == line) {
	    return null;
	}
	
	// translate escaped values
	String[] parts = line.split(getDelimiter(), -1);
	// One group per escape sequence, so a match tells which one it was; the originals line up with
	// the groups.
	String[] originals = getEscapeSequences().keySet().toArray(new String[] {});
	Pattern escaped = Pattern.compile("(" + String.join(")|(", getEscapeSequences().values()) + ")");
	// The split above uses limit -1, so trailing empty fields are kept: "a" followed by two tabs
	// gives three parts; the delimiter is read as a regex.
	for (int i=0; i < parts.length; i++){
	    String val = parts[i];
	    if (val != null){
		if (!disableEscapeOnColumnIndex.contains(i)){
		    
		    // Unescaping swaps the roles, using each replacement as the pattern. All of them are
		    // undone in one pass from left to right, so "\\t" reads back as a backslash and a t.
		    StringBuilder unescaped = new StringBuilder();
		    Matcher m = escaped.matcher(val);
		    while (m.find()) {
			// Only one group matches per find, so exactly one original is appended for it.
			for (int g = 1; g <= originals.length; g++) {
			    if (null != m.group(g)) {
				m.appendReplacement(unescaped, originals[g - 1]);
			    }
			}
		    }
		    m.appendTail(unescaped);
		    val = unescaped.toString();
		}
	    }
	    parts[i] = val;
	}
	
	return parts;
    }
    
    /**
     * The name governs writing and the position governs reading, so both must refer to the same
     * column for a written value to read back unchanged.
     */
    public void disableEscapeOnColumn(String colName, int colPosition){
	disableEscapeOnColumn.add(colName);
	disableEscapeOnColumnIndex.add(colPosition);
    }
    

}
