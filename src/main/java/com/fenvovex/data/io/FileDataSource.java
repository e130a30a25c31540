package com.fenvovex.data.io;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.PerfMonitor;
import com.fenvovex.data.util.ValueGenerator;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

//
// manages the connection / data stream from a local delimited file
//
public class FileDataSource extends DataSource {
	
	// configuration and state
	private String inputFilename;						// full filename for ingestion source, must be UTF-8-encoded
	private BufferedReader inputFileReader; 			// reads string values from input file
	private String[] testRecordTemplates;				// template values from 2nd line of file (test mode)
	private ValueGenerator[] testValueGenerators;		// generators for template values starting with '@'
	
    // reads records from the input file
    private IDelimitedValueIO dataType = null;
	
	// ------------------------------------------------------------------------------
	// implementation specific method to open connection and initialize internal structures
	//
	public void initialize() throws Exception {

		// let the caller know how many records will be read from this file
		inputRecordCount = getFileRecordCount(inputFilename);
		
		try {
			FileInputStream fis = new FileInputStream(inputFilename);
		    DataInputStream dis = new DataInputStream(fis);
			InputStreamReader isr = new InputStreamReader(dis, "UTF-8");
			inputFileReader = new BufferedReader(isr);
		} catch (FileNotFoundException e) {
			throw new HandledException("Could not open input file [" + inputFilename + 
					"] for reading: " + e.getClass().getSimpleName() + ", " + e.getMessage());
		}

		// read in attribute list (header record)
		inputAttributeList = readNextInputRecord();
		if (null == inputAttributeList) {
			throw new HandledException("input file [" + inputFilename + "] missing header row");
		}			
		validateAttributeNames();
		
		// is this a test run? then read second line of file to get template
		if (testMode) {
			testRecordTemplates = readNextInputRecord();
			if (null == testRecordTemplates) {
				throw new HandledException("input file [" + inputFilename + "] missing second template line for test mode");
			}
			// Only templates starting with '@' get a generator; other slots stay null and their
			// literal text is repeated.
			testValueGenerators = new ValueGenerator[testRecordTemplates.length];
			for (int i=0; i<testRecordTemplates.length; i++) {
				if (testRecordTemplates[i].startsWith("@")) {
					testValueGenerators[i] = ValueGenerator.getGenerator(testRecordTemplates[i]);
				}
			}
			// Test mode never reads past the template line, so the file is closed here; later
			// reads come only from the templates.
			inputFileReader.close();
		}
	}
	
	// ------------------------------------------------------------------------------
	// prepare for reading
	//
	public void beginRead() {
		// no implementation for this data source -- records are read on demand
		return;
	}
	
	// ------------------------------------------------------------------------------
	// retrieve the next record from the input file. if file reading is complete, then
	// null is returned.
	//
	public String[] readNextInputRecord() throws Exception {
		// In test mode records never run out and null is never returned, so the caller must stop
		// by itself.
		if (testMode && null != testRecordTemplates) {
			String[] values = new String[testRecordTemplates.length];
			for (int i=0; i<testRecordTemplates.length; i++) {
				if (null != testValueGenerators[i]) {
					values[i] = testValueGenerators[i].getNextValue();
				} else {
				    values[i] = testRecordTemplates[i];
				}
			}
			return values;
        } else {
        	
        	PerfMonitor.SampleHandle perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("readNextInputRecord") : null);
    		try {
    			
    			// error if the data type is null
    			if (dataType == null) {
    				throw new Exception("'dataType' has not been supplied. FileDataSource cannot read data without a data type.");
    			}
    
    			// Incremented before the read, so the header is line 1 and the count also goes up
    			// on the final read that returns null.
    			++inputFileLineNum;
    			
    			// Null marks end of file.
    			return dataType.read(inputFileReader);
    
    		} finally {
    			if (logger.isDebugPerf()) { perfHandle.endSample(); }
    		}
        }
	}
	
	// ------------------------------------------------------------------------------
	// responsible for closing file handle
	//
	public void close() {
		// in test mode the file was closed already after the template line
		if (null != inputFileReader) try { inputFileReader.close(); } catch (Exception ignore) {}
	}   
	
	// ------------------------------------------------------------------------------
	// specify full filename for ingestion source, must be UTF-8-encoded
	//
	public void setInputFileName(String name) {
		inputFilename = name;
	}
	
	// ------------------------------------------------------------------------------
	// returns a count of records in the file by scanning them in real time looking for
	// records separators.
	//
	private long getFileRecordCount(String filename) {

		// Starts at -1 so the header line is not counted; e.g. a header plus 3 data lines gives 3.
		// An empty or unreadable file gives -1.
		long recCount = -1;		// initialize to -1 so that we can exclude the header line
	
		PerfMonitor.SampleHandle perfHandle = (logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("getFileRecordCount") : null);
		try {
			
			FileInputStream fis = null;
			BufferedReader reader = null;
			try {
				fis = new FileInputStream(filename);
			    DataInputStream dis = new DataInputStream(fis);
				InputStreamReader isr = new InputStreamReader(dis, "UTF-8");
				reader = new BufferedReader(isr);	
			    while (null != reader.readLine()) ++recCount;
			} catch (Exception e) {
				logger.logSummary("WARN", "Could not open/read file [" + filename + "] for reading: " + e.getClass().getSimpleName() + ", " + e.getMessage());
				// A read failure is only logged; the count so far is returned and the open in
				// initialize reports the real error.
				return recCount;
			} finally {	// always attempt close
				if (null != reader) try{ reader.close(); } catch (Exception ignore) {}
				if (null != fis) try { fis.close(); } catch (Exception ignore) {}
			}
		} finally {
			if (logger.isDebugPerf()) { perfHandle.endSample(); }
		}

		return recCount;
	}
	
	// ------------------------------------------------------------------------------
	// --- NOT RELEVANT TO THIS DATA SOURCE ---
    // get a map of parameters that are related to the underlying operation and are used to manage the various
    // load methods within the data source; we use these settings here to display the state of the program to
    // the interface clients via logging (key is short name of the setting, val is friendly-formatted value)
	//
	public Map<String,String> getDisplaySettings() {
		Map<String,String> vals = new HashMap<String,String>();
		return vals;
	}

	// ------------------------------------------------------------------------------
	// --- NOT RELEVANT TO THIS DATA SOURCE ---
    // get a map of performance-related values (key is short name of the setting, val is friendly-formatted value)
	//
	public Map<String,String> getPerformanceValues() {
		Map<String,String> vals = new HashMap<String,String>();
		return vals;
	}
    // ------------------------------------------------------------------------------
    // --- NOT RELEVANT TO THIS DATA SOURCE ---
    // returns running time of functions that represent processing that's local to
    // the data loader and isn't part of the data source.
    //
    public double getLocalOverheadSeconds() {
        return 0;
    }

    // ------------------------------------------------------------------------------
    // sets the data type for this data source
    //
    public void setDataType(IDelimitedValueIO dataType) {
        this.dataType = dataType;
    }
}
