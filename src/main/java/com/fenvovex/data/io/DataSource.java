package com.fenvovex.data.io;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;

import java.util.Map;

//
//  abstract class for data sources
//
public abstract class DataSource {
	
	protected Logger logger;
	/**
	 * Header names from the source; position i matches value i in each record.
	 */
	protected String[] inputAttributeList;
	protected long inputFileLineNum = 0;
	protected boolean testMode = false;					// if true, then mock data is generated based on the 2-line input file
	protected long inputRecordCount = 0;
    
	// implementation specific method to open connection and initialize internal structures
	public abstract void initialize() throws Exception;
	
	// allows the data source to prepare for reading after interface layer has had a chance to print initial messages
	public abstract void beginRead();
	
	// retrieve the next record from this data source. note data source controls escaping/parsing/etc
	public abstract String[] readNextInputRecord() throws Exception;
	
	// close session
	public abstract void close();
	
	// performance tracking
	public abstract double getLocalOverheadSeconds();
	
    // get a map of parameters that are related to the underlying operation and are used to manage the various
    // load methods within the data source; we use these settings here to display the state of the program to
    // the interface clients via logging (key is short name of the setting, val is friendly-formatted value)
	public abstract Map<String,String> getDisplaySettings();
	
    // get a map of performance-related values (key is short name of the setting, val is friendly-formatted value)
	public abstract Map<String,String> getPerformanceValues();
	
	// sets the delimited value reader used by this data source
	public abstract void setDataType(IDelimitedValueIO dataType);
	
	
	// ------------------------------------------------------------------------------
	// logger
	//
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	// ------------------------------------------------------------------------------
	// returns length of the attribute list array, or 0 if null
	//
	public int getInputAttributeListLength() {
		// Safe to call before a header has been read.
		if (null == inputAttributeList) { return 0; }
		return inputAttributeList.length;
	}	
	
	// ------------------------------------------------------------------------------
	// finds supplied attribute key in the attribute name list and returns index
	// into that list
	//
	public int getAttributeIndex(String attributeKey) {
		if (null == attributeKey) {
			return -1;
		}
		// Throws NullPointerException if no attribute list is set yet, unlike
		// getInputAttributeListLength. Returns the first match, so with duplicate names later ones
		// are never found.
		for (int i=0; i < inputAttributeList.length; i++) {
			if (inputAttributeList[i].equals(attributeKey)) {
				return i;
			}
		}
		return -1;
	}
	
	// ------------------------------------------------------------------------------
	// returns the current attribute list
	//
	public String[] getInputAttributeList() {
		return inputAttributeList;
	}

	// ------------------------------------------------------------------------------
	// allows the client to set or replace the current attribute list with their own
	// (alternate data sources may need to do this based on pre-query metadata, etc.)
	//
	public void setInputAttributeList(String[] inputAttributeList) {
		this.inputAttributeList = inputAttributeList;
	}
	
	// ------------------------------------------------------------------------------
	// get the current input file line number
	//
	public long getInputFileLineNum() {
		return inputFileLineNum;
	}
	
	public long getInputRecordCount() {
		return inputRecordCount;
	}
	// ------------------------------------------------------------------------------
	// turns test mode on or off
	//
	public void setTestMode(boolean mode) {
		testMode = mode;
	}
	// ------------------------------------------------------------------------------
	// validates the attribute names in the inputs
	//
	public void validateAttributeNames() throws HandledException {
		// Null or empty lists pass without error.
		if (null == inputAttributeList || inputAttributeList.length == 0) {
			return;
		}
		for (String name : inputAttributeList) {
			// Null names pass; only a space makes a name invalid, while tabs and other whitespace
			// are allowed.
			if (null != name && name.contains(" ")) {
				throw new HandledException("Input attribute [" + name + "] contains a space, not valid attribute name");
			}
		}		
	}
}
