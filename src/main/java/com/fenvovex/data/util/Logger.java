/*
 * Writes log lines of the form timestamp [process name] #level message. Summary lines go to
 * standard output and, once initialize has opened a file, to that file as well; detail lines go
 * only to the file. The caller sets the filename and flags, calls initialize, logs, then calls
 * close. With no filename set, initialize leaves the file closed and only console output appears.
 * When debugPerf is on, each step is timed as a sample in the current thread's PerfMonitor.
 */
package com.fenvovex.data.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	/**
	 * This formatter is shared by all instances; SimpleDateFormat keeps mutable state, so it is
	 * only used while holding its lock.
	 */
	private final static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private boolean debugXml = false;
	private boolean debugPerf = false;
	private boolean logAll = false;
	private boolean logFail = false;

	private String logFilename;
	private BufferedWriter logStream;
	private String procName;

	/**
	 * Static, so setLineSep changes the separator for every logger at once; it is used before
	 * exception text and at the end of each file line.
	 */
	private static String LINE_SEP = "\n";

	public static void setLineSep(String sep) {
		LINE_SEP = sep;
	}

	public boolean isLogFileEnabled() {
		// Becomes true once initialize opens the writer, and close does not reset it.
		return (null != logStream);
	}

	public String getLogFilename() {
		return logFilename;
	}

	public void setLogFilename(String logFilename) {
		this.logFilename = logFilename;
	}

	public boolean isDebugXml() {
		return debugXml;
	}

	public void setDebugXml(boolean debugXml) {
		this.debugXml = debugXml;
	}

	public boolean isDebugPerf() {
		return debugPerf;
	}

	public void setDebugPerf(boolean debugPerf) {
		this.debugPerf = debugPerf;
	}

	public boolean isLogAll() {
		return logAll;
	}

	public void setLogAll(boolean logAll) {
		this.logAll = logAll;
	}

	public boolean isLogFail() {
		return logFail;
	}

	public void setLogFail(boolean logFail) {
		this.logFail = logFail;
	}

	public Logger() {
		// Read once at construction, so every line from this logger carries the same runtime name
		// reported by the JVM's runtime bean.
		procName = ManagementFactory.getRuntimeMXBean().getName();
	}

	public void initialize() throws HandledException {
		// The handle stays null when perf debugging is off, which is why the finally block checks
		// the flag again before ending it.
		PerfMonitor.SampleHandle perfHandle = isDebugPerf() ? PerfMonitor.monitor().beginSample("initializeLogfile") : null;
		try {
			if (null == logFilename) {
				// No filename means file logging stays off: logStream remains null and every write
				// below skips the file.
				return;
			}
			try {
				File f = new File(logFilename);
				// The stored name is replaced by its canonical absolute path, so later error
				// messages and getLogFilename report the resolved location.
				logFilename = f.getAbsoluteFile().getCanonicalPath();
				// Opened in append mode, so reusing a file adds to its content instead of
				// truncating it.
				FileWriter fw = new FileWriter(f.getAbsoluteFile(), true);

				// Output is buffered up to 10240 characters and nothing here flushes it, so
				// entries reach the disk when the buffer fills or on close.
				logStream = new BufferedWriter(fw, 10240);
			} catch (IOException e) {
				// The IOException is folded into a HandledException that carries the path and the
				// cause, so the caller can report it once.
				throw new HandledException("Could not open log file [" + logFilename + "] for writing: " +
							e.getClass().getSimpleName() + ", " + e.getMessage());
			}
		} finally {
			if (isDebugPerf()) perfHandle.endSample();
		}
	} // initialize

	public void logSummary(String level, String msg) {
		logSummary(level, msg, null);
	}

	public void logSummary(String level, String msg, Exception e) {
		PerfMonitor.SampleHandle perfHandle = debugPerf ? PerfMonitor.monitor().beginSample("logSummary") : null;
		try {
			StringBuffer logLine = new StringBuffer();
			logLine.append(getLogTimestamp());
			logLine.append(" [");
			logLine.append(procName);
			logLine.append("] #");
			logLine.append(level);
			logLine.append(" ");
			logLine.append(msg);
			// The full stack trace follows the message on new lines; if printing the trace fails,
			// the exception's toString and the secondary failure are logged instead.
			if (null != e) {
				logLine.append(LINE_SEP);
				logLine.append("\tException: ");
				logLine.append(LINE_SEP);
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					logLine.append(sw.toString());
				} catch (Exception pwe) {
					// punt! just write the basic line w/ no details
					logLine.append(e.toString());
					logLine.append(LINE_SEP);
					logLine.append(pwe);
				}
			}

			// summary info goes to the normal output stream also
			System.out.println(logLine.toString());

			if (null != logStream) {
				try {
					// The separator is added only after the console print, because println already
					// ends that line while the file copy needs its own terminator.
					logLine.append(LINE_SEP);
					logStream.write(logLine.toString());
				} catch (IOException ioe) {
					// Write failures are printed to standard output and swallowed, so logging
					// never throws to the caller.
					System.out.println("Error writing to log file [" + logFilename + "], " + ioe);
				}
			}
		} finally {
			if (debugPerf) perfHandle.endSample();
		}
	} // logSummary

	public void logDetail(String level, String msg) {
		// detail info only goes to the log file.
		if (null == logStream) return;

		PerfMonitor.SampleHandle perfHandle = debugPerf ? PerfMonitor.monitor().beginSample("logDetail") : null;
		try {
			StringBuffer logLine = new StringBuffer();
			logLine.append(getLogTimestamp());
			logLine.append(" [");
			logLine.append(procName);
			logLine.append("] #");
			logLine.append(level);
			logLine.append(" ");
			logLine.append(msg);
			logLine.append(LINE_SEP);

			if (null != logStream) {
				try {
					logStream.write(logLine.toString());
				} catch (IOException ioe) {
					System.out.println("Error writing to log file [" + logFilename + "], " + ioe);
				}
			}
		} finally {
			if (debugPerf) perfHandle.endSample();
		}
	} // logDetail

	private String getLogTimestamp() {
		synchronized (logDateFormat) {
			return logDateFormat.format(new Date());
		}
	} // getLogTimestamp

	public void close() {
		if (null != logStream) {
			try {
				// Closing flushes any buffered lines. logStream is not cleared, so
				// isLogFileEnabled still returns true afterwards and later writes end in the
				// IOException handlers.
				logStream.close();
			} catch (IOException ioe) {
				System.out.println("Error closing log file [" + logFilename + "], " + ioe);
			}
		}
	} // close


} // Logger
