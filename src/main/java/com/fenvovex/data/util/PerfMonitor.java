/*
 * Collects timing samples for each thread. monitor() hands each thread its own instance,
 * beginSample opens a named handle that records the thread's CPU, user and wall-clock start
 * readings, and endSample stores the elapsed deltas under that name. A separate job handle set by
 * start times the whole run, and nested start calls are counted so that clear discards the
 * thread's monitor only once every level is unwound. getReport summarizes each name's samples as
 * count, total, average, median, minimum and maximum in seconds, sorted by total elapsed time. The
 * CPU readings are for the current thread, so a handle must be ended on the thread that began it.
 */
package com.fenvovex.data.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerfMonitor
{
	/**
	 * One monitor per thread keeps samples from different threads apart, so the collections are
	 * used without locking.
	 */
	private static ThreadLocal<PerfMonitor> tMonitor = new ThreadLocal<PerfMonitor>();
	/**
	 * Maps each sample name to all measurements recorded under it; entries are added by
	 * beginSample and dropped only with the whole monitor.
	 */
	private HashMap<String,SampleCollection> sampleCollections;

	private SampleHandle jobHandle;
	/**
	 * Counts start calls made while a job was already running. With start A, start B, clear,
	 * clear, the first clear lowers the count to 0 and the second removes the monitor.
	 */
	private int nestingLevel;

	private class SampleCollection {
		ArrayList<Sample> samples;
		public SampleCollection() {
			samples = new ArrayList<Sample>();
		}
		public void add(Sample s) {
			samples.add(s);
		}
	}
	public class SampleHandle {
		PerfMonitor monitor;
		String id;
		long startCpuNanoSec;
		long startUserNanoSec;
		long startTimeNanoSec;

		public SampleHandle (PerfMonitor monitor, String id) {
			this.monitor = monitor;
			this.id = id;
			ThreadMXBean tb = ManagementFactory.getThreadMXBean();
			// computeSample subtracts these readings from fresh ones taken on whatever thread
			// calls it, so the result is only meaningful on the starting thread.
			this.startCpuNanoSec  = tb.getCurrentThreadCpuTime();
			this.startUserNanoSec = tb.getCurrentThreadUserTime();
			this.startTimeNanoSec = System.nanoTime();
		}

		private Sample computeSample() {
			Sample sample = new Sample();
			ThreadMXBean tb = ManagementFactory.getThreadMXBean();
			sample.cpuNanoSec  = tb.getCurrentThreadCpuTime()  - this.startCpuNanoSec;
			sample.userNanoSec = tb.getCurrentThreadUserTime() - this.startUserNanoSec;
			sample.elapsedNanoSec = System.nanoTime()          - this.startTimeNanoSec;
			return sample;
		}

		public void endSample() {
			// A handle built directly, as start does for the job, has no entry here, so ending it
			// throws unless beginSample was called with the same name.
			SampleCollection sampleCollection = sampleCollections.get(this.id);
			if (null == sampleCollection) {
				throw new NullPointerException("collection for id [" + this.id + "] not found");
			}
			Sample sample = computeSample();
			sampleCollection.add(sample);
		}
	}

	private class Sample {
		long cpuNanoSec;
		long userNanoSec;
		long elapsedNanoSec;
	}

	private class SampleSummary {
		long count;
		double[] cpuNanoSec;   // 0=min, 1=max, 2=avg, 3=median, 4=total;
		double[] userNanoSec;  // 0=min, 1=max, 2=avg, 3=median, 4=total;
		double[] elapsedNanoSec; // 0=min, 1=max, 2=avg, 3=median, 4=total;
	}

	public SampleHandle beginSample(String id) {
		if (null == id || id.length() == 0) {
			throw new NullPointerException("id cannot be empty");
		}
		// Repeated ids share one collection, so each begin and end pair under a name adds one more
		// sample to the same statistics.
		SampleCollection sampleCollection = sampleCollections.get(id);
		if (null == sampleCollection) {
			sampleCollection = new SampleCollection();
			sampleCollections.put(id, sampleCollection);
		}
		return new SampleHandle (this, id);
	}

	public PerfMonitor() {
		sampleCollections = new HashMap<String,SampleCollection>();
		jobHandle = null;
		nestingLevel = 0;
	}

	/**
	 * Synchronized on the class because the static thread-local field itself may be replaced here;
	 * the per-thread instance is created on its first request.
	 */
	public static synchronized PerfMonitor monitor() {
		if (null == tMonitor) {
			// shouldn't ever happen!
			System.err.println("WARN: PerfMonitor thread local monitor unassigned, reinitializing");
			tMonitor = new ThreadLocal<PerfMonitor>();
		}
		PerfMonitor monitor = tMonitor.get();
		if (null == monitor) {
			tMonitor.set(new PerfMonitor());
			monitor = tMonitor.get();
		}
		if (null == monitor) {
			throw new NullPointerException("PerfMonitor not able to locate thread-local monitor instance");
		}
		return monitor;
	}

	public static void clear() {
		try {
			PerfMonitor monitor = monitor();
			if (monitor.nestingLevel > 0) {
				monitor.nestingLevel--;
				return;
			}
			// Drops this thread's monitor, so the next monitor() call on the thread starts a fresh
			// one with no samples and no job.
			tMonitor.remove();
			tMonitor.set(null);
		} catch (Exception e) {
			// we ignore any errors here, but make a best-effort attempt to reset monitor
			System.err.println("WARN: An error occurred while attempting to clear monitor: " + e.toString());
		}
	}

	public void start(String jobName) {
		if (null != jobHandle) {
			// A nested start keeps the first job's name and start readings and only raises the
			// count that clear later unwinds.
			nestingLevel++;
			// don't throw an error
			return;
		}
		jobHandle = new SampleHandle(this, jobName);
	}

	private static double[] summarizeArray(long[] vals) {
		double[] result = new double[5];
		Arrays.fill(result, 0);
		// A name whose samples were begun but never ended has an empty collection and reports zero
		// for every statistic.
		if (null == vals || vals.length == 0) {
			return result;
		}
		// getSummaries builds these arrays fresh for each call, so sorting in place leaves the
		// stored samples untouched.
		Arrays.sort(vals); // in-place sort is fine
		// min value is at vals[0];
		result[0] = vals[0];
		// max value is at vals[vals.length-1]
		result[1] = vals[vals.length - 1];
		// compute total
		for (int i=0; i<vals.length; i++) {
			result[4] += vals[i];
		}
		// compute average
		result[2] = result[4] / vals.length;

		// compute median
		if (vals.length == 1) {
			result[3] = vals[0];
		} else {
			// Sorted {1,2,3,5} has length 4 and mid 2, so the median is (2+3)/2 = 2.5; for
			// {1,3,5}, mid is 1 and the median is 3.
			int mid = vals.length / 2;
			if ((vals.length % 2) == 0) {
				// even number of elements
				result[3] = (vals[mid-1] + vals[mid]) / 2.0d;
			} else {
				result[3] = vals[mid];
			}
		}

		return result;
	}

	private HashMap<String,SampleSummary> getSummaries() {
		HashMap<String,SampleSummary> summaries = new HashMap<String,SampleSummary>();
		for (Map.Entry<String,SampleCollection> entry : sampleCollections.entrySet()) {
			SampleSummary summary = new SampleSummary();
			SampleCollection collection = entry.getValue();
			// Copies the three measurements into parallel arrays so that each can be sorted on its
			// own by summarizeArray.
			long[] cpuNanoSec = new long[collection.samples.size()];
			long[] userNanoSec = new long[collection.samples.size()];
			long[] elapsedNanoSec = new long[collection.samples.size()];
			int i=0;
			for (Sample sample : collection.samples) {
				cpuNanoSec[i] = sample.cpuNanoSec;
				userNanoSec[i] = sample.userNanoSec;
				elapsedNanoSec[i] = sample.elapsedNanoSec;
				i++;
			}

			summary.count = collection.samples.size();
			summary.cpuNanoSec = summarizeArray(cpuNanoSec);
			summary.userNanoSec = summarizeArray(userNanoSec);
			summary.elapsedNanoSec = summarizeArray(elapsedNanoSec);

			summaries.put(entry.getKey(), summary);
		}
		return summaries;
	}
	/**
	 * Emits total, average, median, minimum and maximum in that order to match the report headers,
	 * each divided by divisor; the total uses totalFormat and the rest use computedFormat.
	 */
	private String getSection(double[] vals, double divisor, String stringFormat, DecimalFormat computedFormat, DecimalFormat totalFormat) {
		return '\t' +
			String.format(stringFormat, totalFormat.format(vals[4]/divisor)) +
			'\t' +
			String.format(stringFormat, computedFormat.format(vals[2]/divisor)) +
			'\t' +
			String.format(stringFormat, computedFormat.format(vals[3]/divisor)) +
			'\t' +
			String.format(stringFormat, computedFormat.format(vals[0]/divisor)) +
			'\t' +
			String.format(stringFormat, computedFormat.format(vals[1]/divisor));
	}

	private class SummaryComparator implements Comparator {
		HashMap<String,SampleSummary> summaryMap;
		public SummaryComparator(HashMap<String,SampleSummary> summaryMap) {
			this.summaryMap = summaryMap;
		}
		public int compare(Object first, Object second) {
			// Keys are compared through their summaries, so every key being sorted must be present
			// in summaryMap.
			SampleSummary sa = summaryMap.get(first);
			SampleSummary sb = summaryMap.get(second);
			// The result is inverted: a smaller total sorts after a larger one, so the report
			// lists the most time-consuming names first.
			if (sa.elapsedNanoSec[4] < sb.elapsedNanoSec[4]) {
				return 1;
			} else {
				if (sa.elapsedNanoSec[4] == sb.elapsedNanoSec[4]) {
					return 0;
				} else {
					return -1;
				}
			}
		}

	}

	public String getReport(String prefix) {
		DecimalFormat decFmt0 = new DecimalFormat("#,###,##0");
		DecimalFormat decFmt1 = new DecimalFormat("#,###,##0.0");
		DecimalFormat decFmt3 = new DecimalFormat("#,###,##0.000");

		HashMap<String,SampleSummary> summaries = getSummaries();

		String result = prefix +
				String.format("%-30.30s", "Performance Monitor Task") +
				'\t' +
				"Tot. Count" +
				'\t' +
				"Tot. Time(s)" +
				'\t' +
				"Avg. Time(s)" +
				'\t' +
				"Median Time(s)" +
				'\t' +
				"Min. Time(s)" +
				'\t' +
				"Max. Time(s)" +
				'\t' +
				"Tot. SCPU(s)" +
				'\t' +
				"Avg. SCPU(s)" +
				'\t' +
				"Median SCPU(s)" +
				'\t' +
				"Min. SCPU(s)" +
				'\t' +
				"Max. SCPU(s)";

		// jobHandle is null until start is called on this monitor. The job row measures from start
		// up to this call and records no sample.
		Sample jobSample = jobHandle.computeSample();
		result += "\n" +
			prefix +
			String.format("%-30.30s", jobHandle.id) +
			'\t' +
			"         -" + // Tot. Count
			'\t' +
			String.format("%10s", decFmt3.format(jobSample.elapsedNanoSec / 1000000000.0d)) +
			'\t' +
			"         -" + // Avg. Time
			'\t' +
			"         -" + // Median Time
			'\t' +
			"         -" + // Min. Time
			'\t' +
			"         -" + // Max. Time
			'\t' +
			String.format("%10s", decFmt3.format(jobSample.cpuNanoSec / 1000000000.0d)) + // Total CPU (seconds)
			'\t' +
			"         -" + // Avg. CPU time
			'\t' +
			"         -" + // Median CPU time
			'\t' +
			"         -" + // Min. CPU time
			'\t' +
			"         -";  // Max. CPU time

		SummaryComparator comp = new SummaryComparator(summaries);
		List<String> sortedKeys = new ArrayList();
		sortedKeys.addAll(summaries.keySet());
		Collections.sort(sortedKeys, comp);

		// Each name is indented three spaces and cut to 27 characters so it fills the same
		// 30-character column as the job name. Nanoseconds are divided by 1e9 to give seconds, and
		// the SCPU columns come from thread CPU time.
		for (String key : sortedKeys) {
			SampleSummary summary = summaries.get(key);
			result += "\n" +
				prefix +
				String.format("   %-27.27s", key) +
				'\t' +
				String.format("%10s", decFmt0.format(summary.count)) +
				getSection(summary.elapsedNanoSec,1000000000.0d, "%10s", decFmt3, decFmt3) +
				getSection(summary.cpuNanoSec,1000000000.0d, "%10s", decFmt3, decFmt3);
		}
		return result;
	}

}
