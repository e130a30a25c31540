/*
 * Holds the settings shared by delimited-value formats, with an escape map that is created only on
 * first use.
 */
package com.fenvovex.data.io;

import java.util.HashMap;
import java.util.Map;

//
//  Class that contains properties for delimited value files.
//
public abstract class DelimitedData {
	
	private String lineSeparator;
	
	private String delimiter;
	
	private boolean writeHeader;
	
    /**
     * Null until the first addEscapeSequence, so callers of getEscapeSequences must handle null as
     * well as empty.
     */
    private Map<String, String> escapeSequences = null;	// list of special character sequences which are to be encoded.

    public String getLineSeparator() {
		return lineSeparator;
	}

    public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

    public String getDelimiter() {
		return delimiter;
	}
	
    public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
    public boolean isWriteHeader() {
        return writeHeader;
    }

    public void setWriteHeader(boolean writeHeader) {
        this.writeHeader = writeHeader;
    }
	
    public Map<String, String> getEscapeSequences() {
		return escapeSequences;
	}
	
    public void addEscapeSequence(String toFind, String replacement) {
		if (escapeSequences == null) {
			escapeSequences = new HashMap<String, String>();
		}
		// A repeated toFind replaces its earlier replacement.
		escapeSequences.put(toFind, replacement);
	}
	
    public void disableEscapeSequences() {
		if (escapeSequences != null) {
			// Clears rather than drops the map, so a map once created stays non-null but empty.
			escapeSequences.clear();
		}
	}
}
