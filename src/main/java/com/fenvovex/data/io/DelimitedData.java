package com.fenvovex.data.io;

import java.util.HashMap;
import java.util.Map;

//
//  Class that contains properties for delimited value files.
//
public abstract class DelimitedData {
	
	/**
	 * The annotations do not affect behavior; every field is read and written through the
	 * accessors below.
	 */
	@SuppressWarnings("unused")
	private String lineSeparator;
	
	@SuppressWarnings("unused")
	private String delimiter;
	
	@SuppressWarnings("unused")
	private boolean writeHeader;
	
	@SuppressWarnings("unused")
    private Map<String, String> escapeSequences = null;	// list of special character sequences which are to be encoded.

	@SuppressWarnings("unused")
    public String getLineSeparator() {
		return lineSeparator;
	}

	@SuppressWarnings("unused")
    public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	@SuppressWarnings("unused")
    public String getDelimiter() {
		return delimiter;
	}
	
	@SuppressWarnings("unused")
    public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	@SuppressWarnings("unused")
    public boolean isWriteHeader() {
        return writeHeader;
    }

	@SuppressWarnings("unused")
    public void setWriteHeader(boolean writeHeader) {
        this.writeHeader = writeHeader;
    }
	
	@SuppressWarnings("unused")
    public Map<String, String> getEscapeSequences() {
		return escapeSequences;
	}
	
	@SuppressWarnings("unused")
    public void addEscapeSequence(String toFind, String replacement) {
		// The map is only created on the first add, so getEscapeSequences returns null until then.
		if (escapeSequences == null) {
			escapeSequences = new HashMap<String, String>();
		}
		escapeSequences.put(toFind, replacement);
	}
	
	@SuppressWarnings("unused")
    public void disableEscapeSequences() {
		// Clearing keeps the map, so afterwards the getter returns an empty map, not null.
		if (escapeSequences != null) {
			escapeSequences.clear();
		}
	}
}
