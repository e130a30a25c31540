/*
 * Runs a command-line client for a published XML web service API in one of three modes: it writes
 * records in batches, reads records into a tab-delimited file, or fires an event. parseArgs must
 * run first, because it fills the options, the credentials and the mode from the arguments. run
 * then calls initialize, hands off to the handler for the mode, and in its finally block closes
 * the output writer and the data source, logs out and logs the end summary. Every write or read
 * goes through sendMessageToServer and processResponseMessage, which add to shared counters and
 * server timing totals. The progress lines and the final summary are built from those totals.
 */
package com.fenvovex.gateway;

import com.fenvovex.data.io.APIClient;
import com.fenvovex.data.io.DataSource;
import com.fenvovex.data.io.DateFormatterImpl;
import com.fenvovex.data.io.DateParseException;
import com.fenvovex.data.io.FileDataSource;
import com.fenvovex.data.io.IDateFormatter;
import com.fenvovex.data.io.IDelimitedValueIO;
import com.fenvovex.data.io.JDBCDataSource;
import com.fenvovex.data.io.TabDelimitedData;
import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;
import com.fenvovex.data.util.PerfMonitor;
import com.fenvovex.data.util.PerfMonitor.SampleHandle;
import com.fenvovex.data.util.XmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Command-line gateway that writes data, reads data, or triggers events
 * through an EcoSys published web service API.
 */
public class Gateway {
  //<editor-fold defaultstate="collapsed" desc="static fields">
  /** Gateway version number for display in log files. */
  private static final String VERSION = "132";

  /** Default size of message if not specified on command line. */
  private static final long DEFAULT_MESSAGE_SIZE = 500;

  /**
   * The first four progress lines come close together: the first is due one second after start
   * (set in run), then the next three are 5 seconds apart.
   */
  private static final long PROGRESS_INTERVAL_SHORT = 5 * 1000; // 5 seconds

  /**
   * After the fourth progress line, later lines are spaced 30 seconds apart, until the ninth line.
   */
  private static final long PROGRESS_INTERVAL_MEDIUM = 30 * 1000; // 30 seconds

  /**
   * From the ninth progress line on, the spacing stays at 90 seconds for the rest of the run.
   */
  private static final long PROGRESS_INTERVAL_LONG = 90 * 1000; // 90 seconds

  /** Server timings come with a dot for decimals, whatever the local settings. */
  private static final DecimalFormat doubleParseFormat
        = new DecimalFormat("#,###,##0.000000", DecimalFormatSymbols.getInstance(Locale.ROOT));

  /** Line separator for display output. */
  private static String LINE_SEP = "\n";

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="fields">
  /** The file containing input records. */
  private String inputFilename;

  /** The logger object encapsulates logging/verbose output behaviors. */
  private Logger logger;

  /** The datasource to receive data from. */
  private DataSource datasource;

  /** Provides REST protocol access to EcoSys. */
  private APIClient apiClient;

  /** The tabDelimitedFile reader/writer. */
  private IDelimitedValueIO tabDelimitedFile;

  /** null, or contains dateformatter object for standard and optional
   *  user-specified date formats. */
  private IDateFormatter dateFormatter;

  /** user-specified name of output file. */
  private String fileName;

  /** null or Output stream for writing output results. */
  private Writer outputWriter;

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="enums">
  public enum Mode {
    /**
     * parseArgs picks the mode from the first positional argument: exactly "trigger" or "read"
     * select those modes, and any other method name means OBJECT_WRITE.
     */
    OBJECT_READ, OBJECT_WRITE, EVENT_TRIGGER
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="command-line run-time options">
  /** {@link Mode#OBJECT_WRITE} for data write, {@link Mode#OBJECT_READ}
   *  for data read, or {@link Mode#EVENT_TRIGGER} for trigger event. */
  private Mode mode = null;

  /** True if command-line is asking for test mode, in which case special
   *  processing happens. */
  private boolean testMode = false;

  /** Import method; one of Create, Update, createOrUpdate, Delete,
   *  or read/trigger for others. */
  private String method;

  /** User-specified map of format strings to use for date formatting
   *  and parsing. */
  private Map<String, String> customDateFormatStrings = new HashMap<>();

  /**
   * Array of custom date formats to use for parsing
   * input date values, or null if none.
   */
  private SimpleDateFormat[] customDateFormats;

  /** true (the default) for data values escapes within fields; false for data
   *  values as literals. */
  private boolean escapeDelimiters = true;

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="processing counters">
  /** Request message size, default is DEFAULT_MESSAGE_SIZE. */
  private long messageSize = DEFAULT_MESSAGE_SIZE;

  /** Number of request messages sent to server. */
  private long messagesSentCount = 0;

  /** Number of object write requests sent to server. */
  private long recordsSentCount = 0;

  /** Total number of records successfully written. */
  private long recordsSuccessCount = 0;

  /** Number of records to generate for test mode, specified with test mode. */
  private long testGenerateCount = 0;

  /** Total number of records received from server (for read operations). */
  private long recordsReceivedCount = 0;

  /** Progress messages counter. */
  private int progressCount = 0;

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="performance data">
  /** System.currentTimeMillis(), set once at start of execution. */
  long startTime = 0;

  /** System.currentTimeMillis(), set once at end of execution. */
  long endTime = 0;

  /** Total accumulated server API elapsed seconds, from server responses. */
  double serverElapsedSec = 0;

  /** Total accumulated server API CPU seconds, from server responses. */
  double serverCPUSec = 0;

  /** Total accumulated server API database seconds, from server responses. */
  double serverDBSec = 0;

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="work variables">
  /** Records periodic progress messages. */
  long nextProgressLogMillis = 0;

  /** Records periodic progress messages. */
  long lastMessageSentTimeMillis = 0;

  /**
   * Records periodic progress messages.
   */
  long lastMessageRecordsSentTotalCount = 0;

  //</editor-fold>

  /**
   * constructor.
   */
  public Gateway() {
    // A missing or unreadable line.separator property leaves LINE_SEP at "\n". The field is
    // static, so the value chosen here is shared by every display and output line.
    try {
      String sep = System.getProperty("line.separator");
      if (null != sep) {
        LINE_SEP = sep;
      }
    }
    catch (Exception ignored) {
    }
    // The separator is set on the Logger class before any logger is built, so log lines and
    // tab-delimited output end their lines the same way.
    Logger.setLineSep(LINE_SEP);
    logger = new Logger();
    apiClient = new APIClient();
    apiClient.setLogger(logger);
    // The same formatter instance goes to the tab-delimited reader/writer. Custom formats that
    // initializeDateFormats installs later therefore take effect for both input parsing and read
    // output.
    dateFormatter = new DateFormatterImpl(logger);
    tabDelimitedFile = new TabDelimitedData(logger, dateFormatter);
    tabDelimitedFile.setLineSeparator(LINE_SEP);
    if (!escapeDelimiters) {
      tabDelimitedFile.disableEscapeSequences();
    }
  }
  
  /**
   * Returns true only when the mode handler returned normally and, in read mode, the output writer
   * also closed without error. main turns this into the process exit code.
   */
  private boolean run(String cmdlineDisplay) {
    // Tracks whether initialize succeeded. When it fails, only the FATAL ERROR line is logged and
    // no END/SUMMARY block is written, because the counters and settings would be meaningless.
    boolean initialized = false;
    boolean completed = false;
    // Performance profiling happens only when "-debug perf" was given. The matching report is
    // printed in the finally block below.
    if (logger.isDebugPerf()) {
      PerfMonitor.monitor().start("Gateway");
    }
    try {
      startTime = System.currentTimeMillis();
      initialize();
      initialized = true;
      // The first progress check is due one second after start, so a fast first message can
      // produce an early progress line before the interval schedule takes over.
      nextProgressLogMillis = startTime + 1000;
      // This gives the first message a baseline for the records-per-second figure in
      // logWriteProgress.
      lastMessageSentTimeMillis = startTime;
      logStartMsg(cmdlineDisplay);
      if (Mode.EVENT_TRIGGER == mode) {
        processEventTrigger();
      }
      else if (Mode.OBJECT_READ == mode) {
        processDataRead();
      }
      else if (Mode.OBJECT_WRITE == mode) {
        processDataWrite();
      }
      else {
        // The mode is always set by parseArgs, so this branch is reached only if run is called
        // without a prior parseArgs.
        throw new IllegalStateException("Unrecognized mode value, cannot continue");
      }
      completed = true;
    }
    catch (HandledException he) {
      // HandledException marks an expected failure: its message alone is logged. Any other
      // exception is logged with the throwable so its stack can be seen.
      logger.logSummary("FATAL ERROR", he.getMessage(), null);
    }
    catch (Exception e) {
      logger.logSummary("FATAL ERROR", e.getMessage(), e);
    }
    finally {
      // Only read mode opens outputWriter. Closing it flushes the 10 KB buffer, so a failure here
      // means the file may be incomplete and the run is reported as not completed.
      if (Mode.OBJECT_READ == mode && null != outputWriter) {
        try {
          outputWriter.close();
        }
        catch (Exception e) {
          completed = false;
          try {
            logger.logSummary("ERROR", "Closing output file [" + fileName + "]: " + e.toString(), null);
          }
          catch (Exception ignored) {
          }
        }
      }
      // The data source was made before its initialize could fail, so it is closed either way.
      if (null != datasource) {
        datasource.close();
      }
      // The end time is taken before logout, so the elapsed seconds in the summary do not include
      // the logout call.
      endTime = System.currentTimeMillis();
      try {
        // Logs out only if a message was attempted. messagesSentCount is raised before each send,
        // so even a failed first send still leads to a logout attempt.
        if (messagesSentCount > 0) {
          apiClient.logout();
        }
      }
      catch (Exception ignored) {
      }
      // The end message is logged even when processing failed after initialization. It then
      // carries the "(DID NOT COMPLETE)" and "NOT COMPLETED" markers.
      if (initialized) {
        logEndMsg(completed);
      }
      if (logger.isDebugPerf()) {
          logger.logSummary("PERF", "Gateway performance profile:\n"
              + PerfMonitor.monitor().getReport("\t"));
      }
      // The logger is closed last, so the END, SUMMARY and PERF lines above are still written.
      logger.close();
    }
    return completed;
  }

  /**
   * A trigger is a single message with no request document and a starting line of 0. Only the
   * success flag and the timings of the response are used.
   */
  private void processEventTrigger() throws Exception {
    sendMessageToServer(null, 0);
  }

  /**
   * Streams records from the data source into XML request documents of up to messageSize records
   * and sends each one when full. For example, with a message size of 500 and 1,200 valid records,
   * it sends 500, 500, then a final partial 200 that carries the logout flag.
   */
  private void processDataWrite() throws Exception {
    long thisMessageRecords = 0;
    Document messageDoc = null;
    Element requestEle = null;
    // Overwritten when the first message document is created. This value is used only if the loop
    // ends before any record starts a message.
    long inputLineNumberStartMessage = datasource.getInputFileLineNum();
    for (;;) {
      String values[] = datasource.readNextInputRecord();
      if (null == values) {
        break; // end of file
      }
      // validate number of columns matches header
      if (values.length != datasource.getInputAttributeListLength()) {
        logger.logSummary("WARN",
                "Ignored input line " + datasource.getInputFileLineNum()
                + "; data has " + values.length
                + " values, but header defines "
                + datasource.getInputAttributeListLength() + " attributes");
        continue;
      }

      // validate/normalize date formats
      if (null != dateFormatter) {
        // A date that fails to parse is logged, and the value is left as it was in the row. The
        // record is still sent, so the server sees the raw text.
        try {
          dateFormatter.applyInputFormat(values);
        }
        catch (DateParseException pe) {
          logger.logSummary("WARN",
                  "On line " + datasource.getInputFileLineNum()
                  + " date value ["
                  + pe.getValueThatFailedParsing()
                  + "] not parseable using specified format ["
                  + pe.getDateFormatUsedWhenParsing()
                  + "], not converted: " + pe.getMessage());
        }
      }

      // create a new message if none already started
      if (null == messageDoc) {
        // A new document is started lazily, on the first valid record after a send. Its root
        // element is the API name plus "Request".
        SampleHandle perfHandle = logger.isDebugPerf()
                ? PerfMonitor.monitor().beginSample("createMessageDocument") : null;
        try {
          messageDoc = XmlUtil.createDocument();
          requestEle = messageDoc.createElement(apiClient.getApiName() + "Request");
          messageDoc.appendChild(requestEle);
          // record starting line in logfile for message for later failure logging
          if (testMode) {
            inputLineNumberStartMessage = recordsSentCount + 1;
          }
          else {
            // In normal mode the start number is the input line of the record just read.
            // processResponseMessageWrite adds each result's index to it to report a line number.
            inputLineNumberStartMessage = datasource.getInputFileLineNum();
          }
        }
        finally {
          if (logger.isDebugPerf()) {
            perfHandle.endSample();
          }
        }
      }

      // create rec for this item
      SampleHandle perfHandle = logger.isDebugPerf()
              ? PerfMonitor.monitor().beginSample("createRecordObject") : null;
      Element objEle = null;
      try {
        // Each record becomes a child element named after the API, holding one child element per
        // header attribute.
        objEle = messageDoc.createElement(apiClient.getApiName());
        requestEle.appendChild(objEle);
      }
      finally {
        if (logger.isDebugPerf()) {
          perfHandle.endSample();
        }
      }

      // add each item to rec for this item
      int valIndex = 0;
      // Values are matched to header attributes by position. The column-count check above keeps
      // valIndex within the bounds of values.
      for (String attrName : datasource.getInputAttributeList()) {
        appendTextNode(messageDoc, objEle, attrName, values[valIndex++]);
      }

      thisMessageRecords++;

      // send message when it hits configured max size
      if (thisMessageRecords >= messageSize) {
        sendMessageToServer(messageDoc, inputLineNumberStartMessage);
        // get ready for next message
        messageDoc = null;
        requestEle = null;
        thisMessageRecords = 0;
      }
      // Test mode stops once the confirmed results plus the records still pending reach the
      // requested count. For example, with -test 1200 and a size of 500, the loop breaks with 200
      // pending, and those are sent below.
      if (testMode && recordsSentCount + thisMessageRecords >= testGenerateCount) {
        break; // done generating test records
      }
    } // loop through data file

    // if partial message remains at end of file, send it
    if (thisMessageRecords > 0) {
      // The logout flag is set only on this trailing partial message. When the record count is an
      // exact multiple of messageSize, the last message was already sent inside the loop without
      // it.
      apiClient.setLogOutFlag();
      sendMessageToServer(messageDoc, inputLineNumberStartMessage);
    }
  }

  /**
   * A read is one request with no body. Every returned record comes back in that single response
   * and is written by processResponseMessageRead.
   */
  private void processDataRead() throws Exception {
    sendMessageToServer(null, 0);
  }

  private void sendMessageToServer(Document outboundDoc, long inputLineNumberStartMessage)
          throws Exception {
    // send specified message to server and process the response

    messagesSentCount++;
    Document responseDoc = apiClient.sendMessage(outboundDoc, inputLineNumberStartMessage);

    // A non-success response throws here, so neither the progress log nor the timing baselines
    // below are updated for it.
    processResponseMessage(responseDoc, inputLineNumberStartMessage);

    if (Mode.OBJECT_WRITE == mode) {
      // Progress is checked only after a write response has been processed. Lines therefore appear
      // at message boundaries, possibly later than nextProgressLogMillis.
      if (System.currentTimeMillis() > nextProgressLogMillis) {
        logWriteProgress();
      }
    }
    // The timing baseline and record snapshot are taken after processing, so the next rate covers
    // the time from this point until the next progress line.
    lastMessageSentTimeMillis = System.currentTimeMillis();
    lastMessageRecordsSentTotalCount = recordsSentCount;
  }

  /**
   * Builds a one-line progress report from the shared counters. For example, 1,000 sent of 5,000,
   * with 500 at the last snapshot and 10 s since then, gives 50 rec/sec, 20.0%, and 4,000 / 50 /
   * 60 = 1.3 minutes remaining.
   */
  private void logWriteProgress() {
    DecimalFormat numFmt = new DecimalFormat("#,###,##0");
    DecimalFormat num1Fmt = new DecimalFormat("#,###,##0.0");
    DecimalFormat num2Fmt = new DecimalFormat("#,###,##0.0#");
    // The rate uses only the records confirmed since the last send, not the whole run, so it shows
    // recent throughput.
    double lastMessageElapsedSeconds
          = (System.currentTimeMillis() - lastMessageSentTimeMillis) / 1000.0d;
    double recPerSec = 0;
    if (lastMessageElapsedSeconds > 0) {
      recPerSec = (recordsSentCount - lastMessageRecordsSentTotalCount)
              / lastMessageElapsedSeconds;
    }
    String progress = "";
    // The expected total is the test count in test mode and otherwise the data source's record
    // count. It is held as a double so the divisions below are not integer divisions.
    double totalExpectedCount = (testMode
            ? testGenerateCount : datasource.getInputRecordCount());
    double percentComplete = recordsSentCount / totalExpectedCount * 100;
    double minRemain = 0;
    if (recPerSec > 0) {
      minRemain = ((totalExpectedCount - recordsSentCount)
              / recPerSec / 60d);
    }
    double percentSuccess = 0;
    if (recordsSentCount > 0) {
      percentSuccess = 100.0 * recordsSuccessCount / recordsSentCount;
    }
    progress += numFmt.format(recordsSentCount) + "/" + numFmt.format(totalExpectedCount)
            + " (" + num1Fmt.format(percentComplete) + "%) recs sent";
    progress += " in " + numFmt.format(messagesSentCount) + " msgs,";
    progress += " (" + num1Fmt.format(percentSuccess) + "% suc., "
            + num1Fmt.format(minRemain) + "m rem.),";
    progress += " " + num2Fmt.format(recPerSec) + " rec/sec";
    logger.logSummary("PROGRESS", progress);
    progressCount++;
    // progressCount is raised before scheduling, so computeNextProgressTime sees the number of
    // lines already logged.
    computeNextProgressTime();

}

  /**
   * With progressCount already raised, counts 1 to 3 give a 5 s gap, 4 to 8 give 30 s, and 9 or
   * more give 90 s. Each gap is measured from now.
   */
  private void computeNextProgressTime() {
    // send update every 5sec for the first 4 updates, 30sec for the next 5, then 90sec
    // (does not count time consumed building message to next transmission, only time after last transmission)
    if (progressCount < 4) {
      nextProgressLogMillis = System.currentTimeMillis() + PROGRESS_INTERVAL_SHORT;
    }
    else if (progressCount < 9) {
      nextProgressLogMillis = System.currentTimeMillis() + PROGRESS_INTERVAL_MEDIUM;
    }
    else {
      nextProgressLogMillis = System.currentTimeMillis() + PROGRESS_INTERVAL_LONG;
    }
  }

  /**
   * Each ObjectResult under the response root counts as one sent record, and a successFlag of
   * exactly "true" counts as a success. Detail lines are built only when logging all results, or
   * when logging failures and this result failed.
   */
  private void processResponseMessageWrite(Document doc,
          long inputLineNumberStartMessage, XPath xpath) throws Exception {
    Object result = null;
    SampleHandle perfHandle = logger.isDebugPerf()
            ? PerfMonitor.monitor().beginSample("xpathEvalResponseObjects") : null;
    try {
      // Selects the ObjectResult children of the document element, whatever the root's name is.
      result = xpath.evaluate("/*/ObjectResult", doc,
              XPathConstants.NODESET);
    }
    finally {
      if (logger.isDebugPerf()) {
        perfHandle.endSample();
      }
    }
    NodeList objectResultNodes = (NodeList) result;
    for (int objectResultIndex = 0; objectResultIndex < objectResultNodes.
            getLength(); objectResultIndex++) {
      Node objResultNode = null;
      perfHandle = logger.isDebugPerf()
              ? PerfMonitor.monitor().beginSample("docObjResultNodesItem") : null;
      try {
        objResultNode = objectResultNodes.item(objectResultIndex);
      }
      finally {
        if (logger.isDebugPerf()) {
          perfHandle.endSample();
        }
      }

      // extract attributes of ObjectResult
      String successFlagStr = null;
      perfHandle = logger.isDebugPerf()
              ? PerfMonitor.monitor().beginSample("docObjResultSuccess") : null;
      try {
        successFlagStr = objResultNode.getAttributes().getNamedItem("successFlag").getNodeValue();
      }
      finally {
        if (logger.isDebugPerf()) {
          perfHandle.endSample();
        }
      }
      // Sent and success counts come from server results, not from the records built. These counts
      // drive progress, test-mode stopping and the end summary.
      recordsSentCount++;
      boolean successFlag = successFlagStr.equals("true");
      if (successFlag) {
        recordsSuccessCount++;
      }
      // Reading the index and ID attributes and walking the child messages are skipped for results
      // that will not be logged.
      if (logger.isLogAll() || (logger.isLogFail() && !successFlag)) {
        String indexStr = null;
        String internalIdStr = null;
        String externalIdStr = null;
        perfHandle = logger.isDebugPerf()
                ? PerfMonitor.monitor().beginSample("docGetObjResultAttr") : null;
        try {
          indexStr = objResultNode.getAttributes().getNamedItem("index").
                  getNodeValue();
          internalIdStr = objResultNode.getAttributes().getNamedItem("internalId").
                  getNodeValue();
          externalIdStr = objResultNode.getAttributes().getNamedItem("externalId").
                  getNodeValue();
        }
        finally {
          if (logger.isDebugPerf()) {
            perfHandle.endSample();
          }
        }
        // extract details attrs of child ResultMessage elements as string
        StringBuffer errorMessageStr = new StringBuffer();
        NodeList objResultChildren = null;
        perfHandle = logger.isDebugPerf()
                ? PerfMonitor.monitor().beginSample("docGetObjResultChildren") : null;
        try {
          objResultChildren = objResultNode.getChildNodes();
        }
        finally {
          if (logger.isDebugPerf()) {
            perfHandle.endSample();
          }
        }
        int resultMsgCounter = 0;
        for (int resultMsgIndex = 0; null != objResultChildren
                && resultMsgIndex < objResultChildren.getLength(); resultMsgIndex++) {
          Node resultMsgNode = null;
          perfHandle = logger.isDebugPerf()
                  ? PerfMonitor.monitor().beginSample("docResultMessageItem") : null;
          try {
            resultMsgNode = objResultChildren.item(resultMsgIndex);
          }
          finally {
            if (logger.isDebugPerf()) {
              perfHandle.endSample();
            }
          }
          // Only element children named ResultMessage are counted, so whitespace text nodes and
          // other elements do not affect N.
          if (Node.ELEMENT_NODE == resultMsgNode.getNodeType() && resultMsgNode.getNodeName().
                  equals("ResultMessage")) {
            resultMsgCounter++;
            String levelStr = null;
            String reasonCodeStr = null;
            String keyNameStr = null;
            String messageStr = null;
            perfHandle = logger.isDebugPerf()
                    ? PerfMonitor.monitor().beginSample("docResultMsgAttr") : null;
            try {
              levelStr = resultMsgNode.getAttributes().getNamedItem("level").
                      getNodeValue();
              reasonCodeStr = resultMsgNode.getAttributes().getNamedItem("reasonCode").
                      getNodeValue();
              // KeyName and Message are optional. When either is absent it stays null and appends
              // as the text "null".
              try {
                keyNameStr = XmlUtil.getChildNodeByName(resultMsgNode,
                        "KeyName").
                        getFirstChild().getNodeValue();
              }
              catch (Exception ignored) {
              }
              try {
                messageStr = XmlUtil.getChildNodeByName(resultMsgNode,
                        "Message").
                        getFirstChild().getNodeValue();
              }
              catch (Exception ignored) {
              }
            }
            catch (Exception e) {
              errorMessageStr.append("{Error parsing result message: "
                      + e.toString()
                      + "}");
            }
            finally {
              if (logger.isDebugPerf()) {
                perfHandle.endSample();
              }
            }
            errorMessageStr.append("; message ");
            errorMessageStr.append(Integer.toString(resultMsgCounter));
            errorMessageStr.append(": ");
            errorMessageStr.append(levelStr);
            errorMessageStr.append("/");
            errorMessageStr.append(reasonCodeStr);
            errorMessageStr.append(" \"");
            errorMessageStr.append(keyNameStr);
            errorMessageStr.append("\" -> \"");
            errorMessageStr.append(messageStr);
            errorMessageStr.append("\"");
          }
        }
        long indexNum = parseNumericParam(indexStr);
        long lineNum = inputLineNumberStartMessage + indexNum;
        StringBuffer logMsg = new StringBuffer();
        logMsg.append("line ");
        logMsg.append(Long.toString(lineNum));
        logMsg.append(": successFlag=");
        logMsg.append(successFlagStr);
        logMsg.append(", internalId=");
        logMsg.append(internalIdStr);
        logMsg.append(", externalId=");
        logMsg.append(externalIdStr);
        logMsg.append(errorMessageStr);

        logger.logDetail("RESULT", logMsg.toString());
      }
    }

  }

  /**
   * Each element under the root named after the API becomes one output row: its attribute/value
   * list is read into an ordered map and written through the shared tab-delimited writer.
   */
  private void processResponseMessageRead(Document doc, XPath xpath) throws Exception {
    Object result = null;
    SampleHandle perfHandle = logger.isDebugPerf()
            ? PerfMonitor.monitor().beginSample("xpathEvalResponseResults") : null;
    try {
      result = xpath.evaluate("/*/" + apiClient.getApiName(), doc,
              XPathConstants.NODESET);
    }
    finally {
      if (logger.isDebugPerf()) {
        perfHandle.endSample();
      }
    }
    NodeList resultNodes = (NodeList) result;
    for (int resultIndex = 0; resultIndex < resultNodes.getLength(); resultIndex++) {
      Node resultNode = null;
      perfHandle = logger.isDebugPerf()
              ? PerfMonitor.monitor().beginSample("docResultNodesItem") : null;
      try {
        resultNode = resultNodes.item(resultIndex);
        LinkedHashMap<String, String> attrs
                = XmlUtil.parseAttrValList(resultNode);
        tabDelimitedFile.write(attrs, outputWriter);
      }
      finally {
        if (logger.isDebugPerf()) {
          perfHandle.endSample();
        }
      }
      // Counts every row handled. The total feeds the read summary and its records-per-second
      // figure.
      recordsReceivedCount++;
    }
  }

  /**
   * Adds the server's per-message elapsed, CPU and database seconds to the run totals. XPath
   * string() gives "" for a missing node, which fails to parse and yields -1.
   */
  private void processResponsePerformance(Document doc, XPath xpath)
          throws XPathExpressionException {
    double incrElapsedSec = -1;
    double incrCPUSec = -1;
    double incrDBSec = -1;
    SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor.monitor().beginSample("xpathEvalPerfAttr")
            : null;
    try {
      incrElapsedSec
              = parseDouble(xpath.evaluate("string(/*/Performance/ElapsedSeconds)", doc));
      incrCPUSec
              = parseDouble(xpath.evaluate("string(/*/Performance/CPUSeconds)", doc));
      incrDBSec
              = parseDouble(xpath.evaluate("string(/*/Performance/DatabaseSeconds)", doc));
    }
    finally {
      if (logger.isDebugPerf()) {
        perfHandle.endSample();
      }
    }
    // All three values must parse, or none is added, so the totals stay consistent with each
    // other. The warning goes to standard error, not to the logger.
    if (incrElapsedSec < 0 || incrCPUSec < 0 || incrDBSec < 0) {
      System.err.println("WARN: could not parse <Performance> node in result XML");
    }
    else {
      serverElapsedSec += incrElapsedSec;
      serverCPUSec += incrCPUSec;
      serverDBSec += incrDBSec;
    }
  }

  /** Parses message results and logs them to the logfile. */
  private void processResponseMessage(Document doc, long inputLineNumberStartMessage)
          throws Exception {
    // One XPath object is made per response and shared by the helpers below.
    XPath xpath = XPathFactory.newInstance().newXPath();

    SampleHandle perfHandle = logger.isDebugPerf()
            ? PerfMonitor.monitor().beginSample("xpathEvalResponseSuccess") : null;
    try {
      // The successFlag attribute is on the root element. A missing attribute yields "" and is
      // treated as failure.
      String reqSuccessFlagStr = xpath.evaluate("string(/*/@successFlag)", doc);
      boolean reqSuccessFlag = !(null == reqSuccessFlagStr)
              && reqSuccessFlagStr.equals("true");
      if (!reqSuccessFlag) {
        String msg = "Server returned non-success status.  Response XML:" + LINE_SEP;
        msg += "\t" + XmlUtil.domToString(doc);
        // The whole response XML goes into the exception message. run logs it as a fatal error,
        // and the run ends as not completed.
        throw new HandledException(msg);
      }
    }
    finally {
      if (logger.isDebugPerf()) {
        perfHandle.endSample();
      }
    }

    // for write operations, process and count success/failure
    if (Mode.OBJECT_WRITE == mode) {
      processResponseMessageWrite(doc, inputLineNumberStartMessage, xpath);
    }
    else if (Mode.OBJECT_READ == mode) {
      processResponseMessageRead(doc, xpath);
    }

    processResponsePerformance(doc, xpath);
    // obtains optional server performance stats; if present, accumulates for display later
  }

  /**
   * Appends <name>value</name> under ele and returns the new element. createElement rejects names
   * that are not legal XML names, and that DOMException is reported with the current input line.
   */
  private Element appendTextNode(Document doc, Element ele, String name, String value)
          throws Exception {
    SampleHandle perfHandle = logger.isDebugPerf() ? PerfMonitor.monitor().
            beginSample("appendTextNode") : null;
    try {
      Element containerNode = doc.createElement(name);
      ele.appendChild(containerNode);
      Text textNode = doc.createTextNode(value);
      containerNode.appendChild(textNode);
      return containerNode;
    }
    catch (DOMException de) {
      throw new HandledException("Could not encode attribute [" + name
              + "] with value [" + value + "] on line "
              + datasource.getInputFileLineNum() + ", " + de.toString());
    }
    finally {
      if (logger.isDebugPerf()) {
        perfHandle.endSample();
      }
    }
  }

  /**
   * Initializes Gateway operations.
   */
  public void initialize() throws Exception, HandledException {
    // The order matters. The logger comes first so the version and later errors are recorded. The
    // input source is opened before the date formats because write-mode formats look up column
    // indexes in the header. The output file is opened last.
    logger.initialize();
    logger.logSummary("VERSION", "EcoSys EPC Gateway, version " + VERSION);
    initializeHttpClient();
    initializeInputSource();
    initializeDateFormats();
    initializeOutputFile();
  }

  private void initializeHttpClient() throws Exception, HandledException {
    apiClient.initializeHttpClient(method);
  }

  /**
   * Enforces that triggers and reads take no input file, while writes require one. It then builds
   * the data source, based on the input name, for write mode only.
   */
  private void initializeInputSource() throws Exception, HandledException {
    // validate cmdline arguments for trigger/reads against optional input filename

    if (Mode.EVENT_TRIGGER == mode || Mode.OBJECT_READ == mode) {
      if (null == inputFilename) {
        return; // good
      }
      else {
        throw new HandledException("Extraneous argument on command line,"
                + " do not provide input filename for event triggers or object reads");
      }
    }

    // validate that input file argument was provided, before looking to open/access it

    else {
      if (null == inputFilename) {
        throw new HandledException("Missing input filename on command line");
      }

      // create appropriate datasource object

      if (inputFilename.startsWith("@")) {
        JDBCDataSource jdbcSource = new JDBCDataSource();
        jdbcSource.setInputFileName(inputFilename);
        datasource = jdbcSource;
      }
      else {
        FileDataSource fileSource = new FileDataSource();
        fileSource.setInputFileName(inputFilename);
        // A file source parses through the shared tab-delimited reader, so a "-escapedelims false"
        // given earlier already applies to the input.
        fileSource.setDataType(tabDelimitedFile);
        datasource = fileSource;
      }

      // common initialization for datasource

      datasource.setLogger(logger);
      datasource.setTestMode(testMode);
      datasource.initialize(); // very large input files take time here, fail before going further
    }
  }

  /**
   * Opens the output file only for reads that named one with -out. Otherwise outputWriter stays
   * null and run's finally skips closing it.
   */
  private void initializeOutputFile() throws Exception, HandledException {
    if (Mode.OBJECT_READ != mode) {
      return;
    }
    if (null == fileName) {
      return;
    }

    SampleHandle perfHandle = logger.isDebugPerf()
            ? PerfMonitor.monitor().beginSample("initializeLogfile") : null;
    try {
      File f = new File(fileName);
      // fileName is replaced by its canonical absolute path, so the start message and any close
      // error show the resolved location.
      fileName = f.getAbsoluteFile().getCanonicalPath();
      // Opening with append false truncates an existing file, as the usage text warns.
      FileOutputStream fos = new FileOutputStream(f.getAbsoluteFile(), false);
      OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
      // Output is UTF-8 through a 10,240-character buffer. It reaches disk when run closes the
      // writer.
      outputWriter = new BufferedWriter(osw, 10240);
    }
    catch (IOException e) {
      throw new HandledException("Could not open log file [" + fileName
              + "] for writing: " + e.getClass().getSimpleName()
              + ", " + e.getMessage());
    }
    finally {
      if (logger.isDebugPerf()) {
        perfHandle.endSample();
      }
    }
  }

  /**
   * Turns the -dateformat name=pattern pairs into SimpleDateFormat objects and installs them on
   * the shared formatter. Names and patterns are trimmed, and an invalid pattern stops the run. In
   * trigger mode the patterns are checked but never installed.
   */
  private void initializeDateFormats() throws HandledException {
    // if not specified, do nothing, return
    if (customDateFormatStrings.size() == 0) {
      // With no -dateformat option, nothing is installed and the formatter keeps its defaults.
      customDateFormats = null;
      return;
    }

    // construct undifferentiated map of custom date formats
    Map<String, SimpleDateFormat> formatMap
            = new HashMap<String, SimpleDateFormat>();
    // If two names become equal after trimming, both land on one map key, and whichever is
    // iterated last wins. HashMap iteration order is not defined.
    for (Map.Entry<String, String> entry : customDateFormatStrings.entrySet()) {
      String keyname = entry.getKey().trim();
      String formatStr = entry.getValue().trim();
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        formatMap.put(keyname, sdf);
      }
      catch (IllegalArgumentException iae) {
        throw new HandledException("date format [" + formatStr
                + "] specified for attribute [" + keyname
                + "] not valid, " + iae.getMessage());
      }
    }

    // for read mode, just set map to formatter
    if (Mode.OBJECT_READ == mode) {
      // Read output looks up formats by attribute name, so no column positions are needed.
      dateFormatter.setCustomOutputDateFormats(formatMap);
    }

    // for write mode, use input column names to construct high-performance format array
    else if (Mode.OBJECT_WRITE == mode) {
      // Write mode uses an array with one slot per input column, and columns without a custom
      // format stay null. For example, a header ID, Start, End with Start=dd/MM/yyyy gives [null,
      // format, null].
      customDateFormats
              = new SimpleDateFormat[datasource.getInputAttributeListLength()];
      for (Map.Entry<String, SimpleDateFormat> entry : formatMap.entrySet()) {
        String keyname = entry.getKey().trim();
        int colIndex = datasource.getAttributeIndex(keyname);
        // A format for a column missing from the header stops the run rather than being silently
        // ignored.
        if (colIndex < 0) {
          throw new HandledException("date format specified for attribute [" + keyname
                  + "], but not defined in input header line");
        }
        customDateFormats[colIndex] = entry.getValue();
      }
      dateFormatter.setCustomInputDateFormats(customDateFormats);
    }
  }

  /**
   * Pads or cuts the label to exactly 24 characters, so "Input File" gets 14 trailing spaces
   * before " : value". A null value emits the label alone, which serves as a section heading. Each
   * line starts with the separator and a tab.
   */
  private String formatInfoLine(String attr, String val) {
    String result;
    if (null != val) {
      result = String.format("%-24.24s", attr) + " : " + val;
    }
    else {
      result = attr;
    }
    result = LINE_SEP + "\t" + result;
    return result;
  }

  /**
   * Builds the START block from the current settings. It runs after initialize, so the data source
   * settings, the resolved output path and the record count are already known.
   */
  private void logStartMsg(String cmdline) {
    DecimalFormat numFmt = new DecimalFormat("#,###,##0");
    String summary = "\"" + method + "\" for \"" + apiClient.getApiName() + "\"";
    if (null != inputFilename) {
      summary += formatInfoLine("Input File", inputFilename);
    }
    if (null != datasource) {
      Map<String,String> datasourceSettings = datasource.getDisplaySettings();
      for ( Map.Entry<String,String> entry : datasourceSettings.entrySet() ) {
	  summary += formatInfoLine(entry.getKey(),entry.getValue());
      }
    }
    if (null != logger.getLogFilename()) {
      summary += formatInfoLine("Log File", logger.getLogFilename());
    }
    if (null != fileName) {
      summary += formatInfoLine("Output File", fileName);
    }
    // Record counts, message size and logging level apply only to writes. In test mode the count
    // shown is the number to generate.
    if (Mode.OBJECT_WRITE == mode) {
      String recordsToSend = "";
      if (testMode) {
        recordsToSend = numFmt.format(testGenerateCount) + " to generate  (TEST MODE ENABLED)";
      }
      else {
        recordsToSend = numFmt.format(datasource.getInputRecordCount()) + " to read";
      }
      summary += formatInfoLine("Records to Send", recordsToSend);
      summary += formatInfoLine("Message Size", numFmt.format(messageSize));
      // The level always starts with "count". For example, "-detail all" with "-debug xml" shows
      // "count, fail, all, DEBUG".
      String logging = "count";
      if (logger.isLogFail()) {
        logging += ", fail";
      }
      if (logger.isLogAll()) {
        logging += ", all";
      }
      if (logger.isDebugXml()) {
        logging += ", DEBUG";
      }
      summary += formatInfoLine("Logging Level", logging);
    }
    if (null != apiClient.getUsername()) {
      summary += formatInfoLine("Username", apiClient.getUsername());
    }
    summary += formatInfoLine("Service URL", apiClient.getUrl());
    if (apiClient.isOverrideTimeoutSeconds()) {
      summary += formatInfoLine("Timeout Seconds", numFmt.format(apiClient.getTimeoutSeconds()));
    }
    // main has already replaced the password option's value with "***" before passing the command
    // line here.
    summary += formatInfoLine("Command Line", cmdline);

    logger.logSummary("START", summary);
  }

  /**
   * Builds the END block of counts and timings, then a one-line SUMMARY whose wording depends on
   * completion, mode and whether every sent record succeeded.
   */
  private void logEndMsg(boolean completed) {
    DecimalFormat numFmt = new DecimalFormat("#,###,##0");
    DecimalFormat dec1Fmt = new DecimalFormat("#,###,##0.0");
    DecimalFormat dec2Fmt = new DecimalFormat("#,###,##0.0#");

    double elapsedSec = (double) (endTime - startTime) / 1000;
    double percentSuccessful = 0;
    if (recordsSentCount > 0) {
      // Gives the success percentage. It stays 0 when nothing was sent, which avoids dividing by
      // zero.
      percentSuccessful = ((float) recordsSuccessCount / recordsSentCount) * 100f;
    }
    // Caps the figure so a near-perfect run cannot round up to 100. For example, 99,999 of 100,000
    // is 99.999%, which the "0.0#" format would print as 100.0 without this cap.
    if ((recordsSuccessCount < recordsSentCount) && (percentSuccessful >= 99.9d)) {
      percentSuccessful = 99.9f; // don't show 100.0% unless really everything is successful
    }
    double percentOverhead = 0d;
    double localOverheadSec
            = (null == datasource ? 0d : datasource.getLocalOverheadSeconds());
    // The local data source time is taken out of the elapsed time before comparing it with the
    // server time. For example, 100 s elapsed, 20 s local and 60 s on the server give (1 - 60/80)
    // × 100 = 25.0%.
    if ((elapsedSec - localOverheadSec) > 0) {
      // overhead, percent of time that data write was waiting for server
      percentOverhead
              = (1.0 - (serverElapsedSec / (elapsedSec - localOverheadSec))) * 100;
    }
    String status = completed ? "" : " (DID NOT COMPLETE)";
    String endMsg = "\"" + method + "\" for \"" + apiClient.getApiName() + "\"";
    endMsg += formatInfoLine("RECORDS:", null);
    if (Mode.OBJECT_WRITE == mode) {
      double recPerSec = 0;
      if (elapsedSec > 0) {
        recPerSec = recordsSentCount / elapsedSec;
      }
      endMsg += formatInfoLine("  Records Success/Sent", numFmt.format(recordsSuccessCount) + "/"
              + numFmt.format(recordsSentCount) + "  ("
              + dec2Fmt.format(percentSuccessful) + "%)" + status);
      endMsg += formatInfoLine("  Records Per Second", dec2Fmt.format(recPerSec));
      endMsg += formatInfoLine("  Web Service Overhead", dec1Fmt.format(percentOverhead) + "%");
      endMsg += formatInfoLine("  Messages Sent", numFmt.format(messagesSentCount));
    }
    else {
      if (Mode.OBJECT_READ == mode) {
        double recPerSec = 0;
        if (elapsedSec > 0) {
          recPerSec = recordsReceivedCount / elapsedSec;
        }
        endMsg += formatInfoLine("  Records Received", numFmt.format(recordsReceivedCount));
        endMsg += formatInfoLine("  Records Per Second", dec2Fmt.format(recPerSec));
      }
      endMsg += formatInfoLine("  Web Service Overhead", dec1Fmt.format(percentOverhead) + "%");
    }
    endMsg += formatInfoLine("TIMINGS:", null);
    endMsg += formatInfoLine("  Total Elapsed Seconds",
            dec2Fmt.format(elapsedSec) + "  (" + dec2Fmt.format(elapsedSec / 60) + " min)");
    // Adds whatever timing entries the data source reports, each indented under TIMINGS.
    if (null != datasource) {
      Map<String,String> datasourceperf = datasource.getPerformanceValues();
      for ( Map.Entry<String,String> entry : datasourceperf.entrySet() ) {
	  endMsg += formatInfoLine("  "+entry.getKey(),entry.getValue());
      }
    }
    endMsg += formatInfoLine("  Server Elapsed Seconds", dec2Fmt.format(serverElapsedSec));
    endMsg += formatInfoLine("  Server CPU Seconds", dec2Fmt.format(serverCPUSec));
    endMsg += formatInfoLine("  Server DB Seconds", dec2Fmt.format(serverDBSec));
    logger.logSummary("END", endMsg);
    String summaryStatus = "";
    // A read reports its received count. A trigger sends no records, so 0 == 0 and it reports
    // success. A write with any failed record reports warnings and says where detail can be found.
    if (completed) {
      if (Mode.OBJECT_READ == mode) {
        summaryStatus = "--> SUCCESSFUL " + method
                + " " + numFmt.format(recordsReceivedCount) + " recs"
                + " for " + apiClient.getApiName();
      }
      else if (recordsSuccessCount == recordsSentCount) {
        if (Mode.EVENT_TRIGGER == mode) {
          summaryStatus = "--> SUCCESSFUL " + method + " for " + apiClient.getApiName();
        }
        else {
          summaryStatus = "--> SUCCESSFUL " + method
                  + " " + numFmt.format(recordsSentCount) + " recs"
                  + " for " + apiClient.getApiName();
        }
      }
      else {
        summaryStatus += "--> COMPLETED WITH WARNINGS " + method
                + " " + numFmt.format(recordsSentCount) + " recs"
                + " for " + apiClient.getApiName();
        summaryStatus += ", " + numFmt.format(recordsSuccessCount) + " recs successful";
        summaryStatus += logger.isLogFileEnabled() ? "; see log file for detail"
                : "; enable logging for more detail";
      }
    }
    else {
      summaryStatus += "--> NOT COMPLETED ";
      summaryStatus += method + " for " + apiClient.getApiName();
    }
    logger.logSummary("SUMMARY", summaryStatus);
  }

  /**
   * Every argument starting with "-" takes the next argument as its value, wherever it appears.
   * The other arguments fill method, URL and input file in that order, and a fourth one is an
   * error. Fewer than two arguments is rejected at once.
   */
  public void parseArgs(String[] args) throws HandledException {

    if (null == args || args.length < 2) {
      throw new HandledException("please provide required arguments");
    }

    int nonOptionArgs = 0;
    int nextArg = 0;
    for (; nextArg < args.length; nextArg++) {
      String arg = args[nextArg];
      // The value is taken without checking for a leading dash, so "-msgsize -5" reads "-5" as the
      // value and then rejects it.
      if (arg.startsWith("-")) {
        String option = arg;
        nextArg++;
        if (nextArg >= args.length) {
          throw new HandledException("no value specified for option [" + option + "]");
        }
        String optionVal = args[nextArg];
        if (option.equals("-u") || option.equals("-username")) {
          apiClient.setUsername(optionVal);
        }
        else if (option.equals("-p") || option.equals("-password")) {
          apiClient.setPassword(optionVal);
        }
        else if (option.equals("-log")) {
          logger.setLogFilename(optionVal);
        }
        else if (option.equals("-out")) {
          fileName = optionVal;
        }
        else if (option.equals("-param")) {
          if (!addRuntimeParam(optionVal)) {
            throw new HandledException("unable to parse "
                    + "syntax NAME=VAL for param [" + optionVal + "]");
          }
        }
        else if (option.equals("-dateformat")) {
          if (!addDateFormat(optionVal)) {
            throw new HandledException("unable to parse "
                    + "date format option for param [" + optionVal + "]");
          }
        }
        else if (option.equals("-msgsize")) {
          // Unparsable text comes back as -1, so this single check rejects non-numbers, 0 and
          // negative sizes.
          messageSize = parseNumericParam(optionVal);
          if (messageSize < 1) {
            throw new HandledException("unable to parse value [" + optionVal
                    + "] for option [" + option + "]");
          }
        }
        else if (option.equals("-timeout")) {
          long timeoutSeconds = parseNumericParam(optionVal);
          // Negative values are rejected, as is anything unparsable, since it comes back as -1; 0
          // means no timeout.
          if (timeoutSeconds < 0) {
            throw new HandledException("unable to parse value [" + optionVal
                    + "] for option [" + option + "]");
          }
          apiClient.setTimeoutSeconds(timeoutSeconds);
        }
        else if (option.equals("-debug")) {
          // These are substring tests: "xml,perf" turns on both, and a value containing neither
          // turns both off.
          logger.setDebugXml(optionVal.contains("xml"));
          logger.setDebugPerf(optionVal.contains("perf"));
        }
        else if (option.equals("-escapedelims")) {
          if (optionVal.equals("true")) {
            escapeDelimiters = true;
          }
          else if (optionVal.equals("false")) {
            // Escaping is turned off on the shared tab-delimited reader/writer at once, so both
            // file input and read output use literal values.
            escapeDelimiters = false;
            tabDelimitedFile.disableEscapeSequences();
          }
          else {
            System.out.println("WARN: unrecognized escapedelims option ["
                    + optionVal + "], ignored");
          }
        }
        else if (option.equals("-detail")) {
          // "all" turns on both failure and full detail logging, "fail" turns on failures only,
          // and "count" leaves both off.
          if (optionVal.equals("all")) {
            logger.setLogFail(true);
            logger.setLogAll(true);
          }
          else if (optionVal.equals("fail")) {
            logger.setLogFail(true);
          }
          else if (optionVal.equals("count")) {
            // do nothing
          }
          else {
            System.out.println("WARN: unrecognized detail option ["
                    + optionVal + "], ignored");
          }
        }
        else if (option.equals("-test")) {
          // Test mode needs a count of at least 1. processDataWrite stops once that many results
          // have been confirmed or pending.
          testMode = true;
          testGenerateCount = parseNumericParam(optionVal);
          if (testGenerateCount < 1) {
            throw new HandledException("unable to parse value [" + optionVal
                    + "] for option [" + option + "]");
          }
        }
        else {
          // An unknown option still consumes the argument after it, so that argument is not taken
          // as a positional one.
          System.out.println("WARN: unrecognized option [" + option + "], ignored");
        }
      }
      else // positional arguments
      {
        nonOptionArgs++;
        if (1 == nonOptionArgs) {
          method = arg;
        }
        else if (2 == nonOptionArgs) {
          apiClient.setUrl(arg);
        }
        else if (3 == nonOptionArgs) {
          inputFilename = arg;
        }
        else {
          throw new HandledException("extraneous/unrecognized commandline arguments provided");
        }
      }
    }

    // Matching is exact and case-sensitive, so "Read" falls through to write mode.
    if (null != method && method.equals("trigger")) {
      mode = Mode.EVENT_TRIGGER;
    }
    else if (null != method && method.equals("read")) {
      mode = Mode.OBJECT_READ;
    }
    else {
      mode = Mode.OBJECT_WRITE;
    }
  }

  /**
   * Splits on the first "=" only, so "a=b=c" stores name "a" with value "b=c". "a=" stores an
   * empty value, while text with no "=" returns false. A repeated name replaces the earlier value.
   */
  private boolean addRuntimeParam(String text) {
    if (null == text) {
      return false;
    }
    String[] parts = text.split("=", 2);
    if (parts.length != 2) {
      return false;
    }
    apiClient.getRuntimeParams().put(parts[0], parts[1]);
    return true;
  }

  /**
   * Uses the same NAME=VALUE rule as runtime parameters, so a pattern may itself contain "=". A
   * repeated column name keeps only the last pattern.
   */
  private boolean addDateFormat(String text) {
    if (null == text) {
      return false;
    }
    String[] parts = text.split("=", 2);
    if (parts.length != 2) {
      return false;
    }
    customDateFormatStrings.put(parts[0], parts[1]);
    return true;
  }

  /**
   * Parses in the root locale, so "1,234.5" gives 1234.5 whatever the local settings. parse reads
   * a leading numeric prefix, so "12s" gives 12. Null or unparsable text returns -1, which callers
   * treat as invalid.
   */
  private double parseDouble(String str) {
    if (null == str) {
      return -1;
    }
    try {
      return doubleParseFormat.parse(str).doubleValue();

    }
    catch (ParseException pe) {
      return -1;
    }

  }

  /**
   * Returns -1 for null, blank, non-numeric or out-of-range text. A literal "-1" looks the same as
   * a failure, and every caller rejects negatives anyway.
   */
  private long parseNumericParam(String text) {
    long numVal = -1;
    try {
      numVal = Long.parseLong(text);
    }
    catch (Exception e) {
    }
    return numVal;
  }

  /**
   * Joins with sep between elements only. For example, {"read", "url"} with " " gives "read url",
   * and null or empty input gives "".
   */
  private static String joinStrings(String[] args, String sep) {
    if (null == args || args.length == 0) {
      return "";
    }

    String result = "";
    for (int i = 0; i < args.length; i++) {
      result += (i > 0 ? sep : "") + args[i];
    }
    return result;
  }

  /**
   * The error line with the offending command line is printed only when some arguments were given.
   * The usage text follows in every case.
   */
  public static void printUsage(String msg, String[] args) {
    System.out.println("EPC Gateway (ver. " + VERSION
            + "):  read/write data or trigger events via an EcoSys published web service API");
    if (args.length > 0) {
      System.out.println("!!ERROR: " + msg + " --> " + joinStrings(args, " "));
    }
    System.out.println("");
    System.out.println("Usage for object write mode:");
    System.out.println("  java -jar gateway.jar"
            + " {method} {url} {inputfilename}");
    System.out.println("  {method} is one of:"
            + "  update|create|createorupdate|delete");
    System.out.println("  {url} is the REST-XML URL for an EcoSys published web service API");
    System.out.println("Usage for object read mode:");
    System.out.println("  java -jar gateway.jar read {url}"
            + " -out {outputfilename}");
    System.out.println("Usage for event trigger mode:");
    System.out.println("  java -jar gateway.jar trigger {url}");
    System.out.println("Options:  ");
    System.out.println("  -u {username} -p {password}  # EcoSys EPC application user credentials");
    System.out.println("  -param {param}={value} ...   # pass runtime param value, repeat for each parameter");
    System.out.println("  -dateformat {colId}={format} # use alternate date format for colId,"
            + " default is yyyy-MM-dd");
    System.out.println("  -log {log file}              # write detailed log file");
    System.out.println("  -detail count|fail|all       # log record counts (default),"
            + " failures, or all result details");
    System.out.println("  -msgsize {messageSize}       # default is 500 records/message");
    System.out.println("  -test {count}                # test mode, generate {count} records");
    System.out.println("  -out {output file}           # output data for read operations"
            + " (file will be overwritten)");
    System.out.println("  -timeout {seconds}           # timeout for web service calls"
            + " (use 0 for no timeout)");
    System.out.println("  -debug {debugopts}           # xml=all XML in/out, perf=performance profile");
    System.out.println("");
    System.out.println("To use a JDBC query source, specify property file as input, with \"@\" prefix, having:");
    System.out.println("  connectUrl=...");
    System.out.println("  driver=...");
    System.out.println("  query=...");
    System.out.println("  username=...");
    System.out.println("  password=...");
    System.out.println("");
    System.out.println("Refer to the included documentation at http://{yourserver}/ecosys/api"
            + " for a usage guide.");
  }

  /**
   * Builds the gateway, parses the arguments, runs it, and maps the result to exit status 0 or -1.
   * Argument errors print usage and exit before any logging starts.
   */
  public static void main(String[] args) {

    Gateway gw = new Gateway();
    try {
      gw.parseArgs(args);
    }
    catch (HandledException he) {
      printUsage(he.getMessage(), args);
      System.exit(-1);
    }
    String argsStr = joinStrings(args, " ");
    // Hides the password in the logged command line. "-p secret" becomes "-p ***", and the regex
    // also matches "-password". "-param" is untouched, because "-p" must be followed by a space.
    argsStr = argsStr.replaceAll("(-p|-password) [^ ]+", "$1 ***");

    boolean completed = gw.run(argsStr);

    // The exit status is 0 only when run reports completion. A write that finished with some
    // failed records still exits 0.
    if (completed) {
      System.exit(0);
    }
    else {
      System.exit(-1);
    }
  }

}
