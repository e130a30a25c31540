/*
 * Reads input records from a database through JDBC. initialize must run first: it loads connection
 * settings from a properties file, connects, counts the rows with a rewritten COUNT(*) query, then
 * runs the real query and keeps its statement and result set open. readNextInputRecord then walks
 * that result set one row at a time, and close releases the result set, statement and connection.
 * jdbcTime adds up the milliseconds spent connecting, querying and reading rows, and
 * getPerformanceValues and getLocalOverheadSeconds report it as seconds.
 */
package com.fenvovex.data.io;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.PerfMonitor;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class JDBCDataSource extends DataSource {


    /**
     * Holds the input name as given; initialize drops its first character and treats the rest as
     * the path of the properties file.
     */
    private String inputFilename;



    private String jdbcConnectUrl;
    private String jdbcDriver;
    private String jdbcUsername;
    private String jdbcPassword;
    private String jdbcQuery;


    /**
     * Opened by initialize and kept until close, so that rows can be read one at a time later.
     */
    private Connection jdbcConnection;
    private ResultSetMetaData jdbcMeta = null;
    private Statement jdbcStatement = null;
    private ResultSet jdbcResultSet = null;

    private long jdbcTime = 0;

    public JDBCDataSource() {}
    
    public void initialize() throws Exception {
	if (testMode){
	    throw new HandledException("Test mode cannot be used with a JDBC data source, please remove the \"-test\" option or specify a local file as the data source");
	}
	
	// We have SQL input with separate properties file
	String propFilename = inputFilename.substring(1); // strip leading prefix character

	FileInputStream fis = null;
	Properties props = null;
	try {
	    fis = new FileInputStream(propFilename);
	    props = new Properties();
	    props.load(fis);
	} catch (Exception e) {
	    throw new HandledException(
		    "failed to read database properties from file ["
			    + propFilename + "], " + e.toString());
	} finally {
	    try {
		fis.close();
	    } catch (Exception e) {
	    }
	}

	// connectUrl and query are required and throw when absent; driver may stay null, and username
	// and password default to empty strings.
	jdbcConnectUrl = readProperty(props, "connectUrl", null, true);
	jdbcDriver = readProperty(props, "driver", null, false);
	jdbcUsername = readProperty(props, "username", "", false);
	jdbcPassword = readProperty(props, "password", "", false);
	jdbcQuery = readProperty(props, "query", null, true);

	PerfMonitor.SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor.monitor()
		.beginSample("connectDatabase") : null;
	try {
	    connectJDBC();
	} finally {
	    if (logger.isDebugPerf())
		perfHandle.endSample();
	}
	// Swaps the select list for COUNT(*), e.g. "select a, b from t where x" becomes "select
	// COUNT(*)  from t where x"; the lazy middle group stops at the first " from ", and the (?i)
	// flag makes both keywords case-insensitive.
	String countQuery = jdbcQuery.replaceAll(
		"^(?i)([ ]*select[ ]+)(.*?)( from .*)$", "$1 COUNT(*) $3");
	Statement st = null;

	// An unchanged string means the regex did not match, for example a query spanning lines (the
	// dot skips line breaks), one not starting with select, or one without a space on each side of
	// from; the else branch then throws.
	if (null != countQuery && !countQuery.equals(jdbcQuery)) {
	    // the query could be rewritten as a COUNT(*) query

	    ResultSet rs = null;
	    // Stays -1 if the count query returns no row.
	    long rowCount = -1;
	    perfHandle = logger.isDebugPerf() ? PerfMonitor.monitor()
		    .beginSample("selectCountRows") : null;
	    long queryStartTime = System.currentTimeMillis();
	    try {
		st = jdbcConnection.createStatement();
		rs = st.executeQuery(countQuery);
		if (rs.next()) {
		    rowCount = rs.getLong(1);
		}
	    } catch (Exception e) {
		throw new HandledException(
			"Failed to get row count from [" + jdbcConnectUrl
				+ "] using query [" + countQuery + "], "
				+ e.toString());
	    } finally {
		closeQuietly(rs, "resultset");
		closeQuietly(st, "statement");

		if (logger.isDebugPerf())
		    perfHandle.endSample();
		// Sits in finally so a failed count still adds its elapsed time.
		jdbcTime += System.currentTimeMillis() - queryStartTime;
	    }

	    // rowCount is known now
	    inputRecordCount = rowCount;

	    // do the actual query
	    String step = "";
	    try {
		step = "get data";
		long fetchStartTime = System.currentTimeMillis();
		jdbcStatement = jdbcConnection.createStatement();
		// This statement and result set stay open for readNextInputRecord; only close releases
		// them.
		jdbcResultSet = jdbcStatement.executeQuery(jdbcQuery);

		// get column names from result set metadata, used to build
		// inputAttributeList
		step = "get metadata";
		ArrayList<String> columnList = new ArrayList<String>();
		jdbcMeta = jdbcResultSet.getMetaData();
		for (int col = 0; col < jdbcMeta.getColumnCount(); col++) {
		    columnList.add(jdbcMeta.getColumnName(col + 1)); // JDBC columns are 1-based

		}
		// Column names, in result order, become the attribute list before validateAttributeNames
		// runs.
		inputAttributeList = columnList.toArray(new String[] {});
		jdbcTime += System.currentTimeMillis() - fetchStartTime;
	    } catch (Exception e) {
		throw new HandledException("Failed to " + step + " from ["
			+ jdbcConnectUrl + "] using query [" + jdbcQuery + "], "
			+ e.toString());
	    }

	} else {
	    throw new Exception(
		    "ERROR: Could not build COUNT(*) query from input SQL: "
			    + jdbcQuery);
	}

	validateAttributeNames();
	
    }

    public void beginRead() {

    }
    
    /**
     * Returns null once the result set is exhausted, otherwise one string per column in result
     * order; it depends on initialize having set the result set and metadata.
     */
    public String[] readNextInputRecord() throws Exception {
	PerfMonitor.SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor.monitor()
		.beginSample("readNextInputRecord") : null;

	try {
	    long queryStartTime = System.currentTimeMillis();
	    if (!jdbcResultSet.next()) {
		// end of resultset
		return null;
	    }
	    String[] parts = new String[jdbcMeta.getColumnCount()];
	    for (int col = 0; col < jdbcMeta.getColumnCount(); col++) {
		// get the value (l->r) and use an empty string if it was
		// a sql null
		String val = jdbcResultSet.getString(col + 1);
        	// wasNull reports on the column just read by getString, so it tells a SQL null apart
        	// from a real value; nulls become empty strings.
        	if ( jdbcResultSet.wasNull() ) {
        		val = "";
        	}

        	parts[col]=val;
	    }
	    // Time is added only for rows actually read; the call that finds no more rows returns
	    // before this.
	    jdbcTime += System.currentTimeMillis() - queryStartTime;
	
	    return parts;
	} finally {
	    if (logger.isDebugPerf())
		perfHandle.endSample();
	}
    }

    /**
     * Builds user and password connection properties and opens jdbcConnection; a driver load or
     * connect failure becomes a HandledException naming the driver class or URL.
     */
    private void connectJDBC() throws HandledException {

	Properties connProps = new Properties();
	connProps.put("user", jdbcUsername);
	connProps.put("password", jdbcPassword);

	// attempt connect
	long queryStartTime = System.currentTimeMillis();
	// Loading the named class lets the driver register itself with DriverManager; without a driver
	// name, DriverManager must find a matching driver on its own.
	if (null != jdbcDriver) {
	    try {
		Class.forName(jdbcDriver).newInstance();
	    } catch (Exception e) {
		throw new HandledException("Failed to load JDBC driver class ["
			+ jdbcDriver + "], please check class path: "
			+ e.toString());
	    }
	}
	try {
	    jdbcConnection = DriverManager.getConnection(jdbcConnectUrl,
		    connProps);
	} catch (SQLException e) {
	    throw new HandledException("Failed to connect via JDBC to URL ["
		    + jdbcConnectUrl + "]: " + e.toString());
	}
	jdbcTime += System.currentTimeMillis() - queryStartTime;

    }

    /**
     * Closes the result set, the statement and the connection.
     */
    public void close() {

	closeQuietly(jdbcResultSet, "resultset");
	closeQuietly(jdbcStatement, "statement");
	closeQuietly(jdbcConnection, "connection");
    }

    /**
     * Closes the resource if there is one; a failure is only printed as a warning naming it.
     */
    private static void closeQuietly(AutoCloseable resource, String name) {
	if (null != resource) {
	    try {
		resource.close();
	    } catch (Exception e) {
		System.out.println("WARN: failed to close " + name + ": "
			+ e.toString());
	    }
	}
    }

    /**
     * Returns the property, or defaultVal when it is absent and not required; an absent required
     * key throws, while an empty value counts as present.
     */
    private String readProperty(Properties props, String key,
	    String defaultVal, boolean required) throws Exception {
	String val = props.getProperty(key);
	if (null == val) {
	    if (required)
		throw new Exception(
			"value not specified for required property [" + key
				+ "]");
	    else
		val = defaultVal;
	}
	return val;
    }

    public Map<String, String> getDisplaySettings() {
	Map<String, String> vals = new LinkedHashMap<String, String>();
	vals.put("JDBC Connection URL", jdbcConnectUrl);
	vals.put("JDBC Query", jdbcQuery);
	return vals;
    }

    public Map<String, String> getPerformanceValues() {
	Map<String, String> vals = new HashMap<String, String>();
	// Example: a jdbcTime of 1234567 ms gives 1234.567 seconds, shown as "1,234.57".
	DecimalFormat dec2Fmt = new DecimalFormat("#,###,##0.0#");
	vals.put("Input Query Seconds", dec2Fmt.format(jdbcTime
		/ 1000.0));
	return vals;
    }

    public void setInputFileName(String name) {
	this.inputFilename = name;
    }

    /**
     * The same seconds as getPerformanceValues, unformatted.
     */
    public double getLocalOverheadSeconds() {
	return jdbcTime / 1000.0;
    }

    @Override
    public void setDataType(IDelimitedValueIO dataType) {
	// not used for JDBC sources
    }


}
