/*
 * Runs Gateway end to end in a child JVM with the test class path. It talks to the REST-XML
 * service script in stubs, launched once per class on a free loopback port, and the tests check
 * exit codes, console output, written files and the service's log. Tests chain runs: a write
 * followed by a read into a file proves what was stored, since the service keeps records in memory
 * per API name for the whole class run. Each test uses its own API name so the shared store keeps
 * them apart. The credential test starts a second service that requires a user and password.
 */
package com.fenvovex.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvovex.data.util.HandledException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the gateway as its users do, in a child JVM, against the stand-in web service in stubs/
 * started on a free loopback port.
 */
public class GatewayTest {

  /**
   * The java launcher of the running JVM, so child processes use the same Java as the tests.
   */
  private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

  private static Process stub;

  private static int stubPort;

  /**
   * Receives the service's stdout and stderr, one line per request, so triggersEvent can check
   * what the service saw.
   */
  private static Path stubLog;

  @TempDir
  Path dir;

  /** Exit code and everything printed by one run of the gateway. */
  private static class Run {
    int exitCode;
    String output;
  }

  @BeforeAll
  static void startStub() throws Exception {
    stubPort = freePort();
    // A temp file outside the per-test folder, since an instance @TempDir field is not available
    // to a static @BeforeAll method.
    stubLog = Files.createTempFile("stub", ".log");
    stub = startStub(stubPort, stubLog);
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  /**
   * Binds port 0 so the operating system picks a free port, then closes the socket and returns its
   * number.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  private static Process startStub(int port, Path log, String... credentials) throws Exception {
    // The source file is run directly by the java launcher, with the relative path resolved
    // against the test JVM's working directory.
    List<String> command = new ArrayList<>(Arrays.asList(JAVA, "stubs/RestXmlStub.java", Integer.toString(port)));
    // Optional user:password argument; with none, the service accepts any credentials.
    command.addAll(Arrays.asList(credentials));
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(log.toFile()).start();
    // Polls by connecting every 100 ms, up to 300 tries (about 30 seconds), and returns as soon as
    // a connection is accepted.
    for (int i = 0; i < 300; i++) {
      try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
        return process;
      }
      catch (Exception notYet) {
        Thread.sleep(100);
      }
    }
    // Destroyed before throwing, so a service that never listened is not left running.
    process.destroy();
    throw new IllegalStateException("stand-in did not start on port " + port);
  }

  private static String url(int port, String apiName) {
    // The service takes the path segment after restxml/ as the API name.
    return "http://127.0.0.1:" + port + "/app/api/restxml/" + apiName + "/";
  }

  private String url(String apiName) {
    return url(stubPort, apiName);
  }

  private Path file(String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content);
  }

  private String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  private Run gateway(String... args) throws Exception {
    // Uses surefire's test class path when run under Maven, otherwise the JVM's own, so the child
    // finds Gateway, its dependencies and the H2 driver.
    List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            Gateway.class.getName()));
    command.addAll(Arrays.asList(args));
    Path output = dir.resolve("gateway-output.txt");
    // Runs in the test's temporary folder so relative file names in the arguments resolve there.
    // Output goes to a file rather than a pipe, so the child cannot block on a full pipe.
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(output.toFile()).start();
    // Fails the test if the gateway runs longer than 120 seconds.
    assertTrue(process.waitFor(120, TimeUnit.SECONDS), "gateway did not end");
    Run run = new Run();
    run.exitCode = process.exitValue();
    // Read only after the process has ended, so all of its output is present.
    run.output = Files.readString(output, StandardCharsets.UTF_8);
    return run;
  }

  private Run gatewaySucceeds(String... args) throws Exception {
    Run run = gateway(args);
    // Passing the output as the message shows the whole run when a check fails.
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("#SUMMARY --> SUCCESSFUL"), run.output);
    return run;
  }

  @Test
  void writesFromFileInSeveralMessagesThenUpdatesAndDeletes() throws Exception {
    file("people.txt", "Id\tName\nP1\tAnn\nP2\tBob\nP3\tCid\n");
    // -msgsize 2 splits three records into two messages, two and then one.
    Run create = gatewaySucceeds("create", url("People"), "people.txt", "-msgsize", "2");
    assertTrue(create.output.contains("SUCCESSFUL create 3 recs for People"), create.output);
    // \R requires the line to end right after the count, so 2 cannot match the start of 20.
    assertTrue(create.output.matches("(?s).*Messages Sent\\s+: 2\\R.*"), create.output);

    file("changes.txt", "Id\tName\nP1\tAnna\nP3\tCyd\n");
    gatewaySucceeds("update", url("People"), "changes.txt");
    // A read with no input file writes every stored People record, header first, in the order the
    // records were first stored.
    gatewaySucceeds("read", url("People"), "-out", "after-update.txt");
    // Only Name changes; P2 is untouched, and order stays as created because updates change
    // records in place.
    assertEquals("Id\tName\nP1\tAnna\nP2\tBob\nP3\tCyd\n", read("after-update.txt"));

    // Delete reuses the update file, and the key in the first column decides which records go.
    gatewaySucceeds("delete", url("People"), "changes.txt");
    gatewaySucceeds("read", url("People"), "-out", "after-delete.txt");
    assertEquals("Id\tName\nP2\tBob\n", read("after-delete.txt"));
  }

  @Test
  void testModeGeneratesRecordsFromTemplate() throws Exception {
    // One template line: a series T1 to T9, a random R10 to R20, a random day in March 2024, and a
    // constant.
    file("template.txt", "Id\tScore\tDay\tKind\n@SERIES:T;1;9\t@RANDOM:R;10;20\t@DATE:2024-03-01;2024-03-31\tfixed\n");
    // -test 4 makes four records from the template line, and with -msgsize 3 they go in two
    // messages.
    Run run = gatewaySucceeds("createorupdate", url("Generated"), "template.txt", "-test", "4", "-msgsize", "3");
    assertTrue(run.output.contains("SUCCESSFUL createorupdate 4 recs for Generated"), run.output);

    gatewaySucceeds("read", url("Generated"), "-out", "generated.txt");
    String[] lines = read("generated.txt").split("\n");
    // The header plus four records.
    assertEquals(5, lines.length);
    for (int i = 1; i <= 4; i++) {
      String[] values = lines[i].split("\t");
      // The series starts at its low bound, so record i gets Ti.
      assertEquals("T" + i, values[0]);
      int score = Integer.parseInt(values[1].substring(1));
      assertTrue(values[1].startsWith("R") && score >= 10 && score <= 20, lines[i]);
      assertTrue(values[2].matches("2024-03-[0-3][0-9]"), lines[i]);
      assertEquals("fixed", values[3]);
    }
  }

  @Test
  void writesRowsOfJdbcQuery() throws Exception {
    // A file database in the test folder, so the child JVM can open the same data after this
    // connection closes.
    String connectUrl = "jdbc:h2:" + dir.resolve("db").toAbsolutePath();
    try (Connection conn = DriverManager.getConnection(connectUrl, "sa", "");
         Statement st = conn.createStatement()) {
      st.execute("create table staff(id varchar(10), name varchar(20))");
      // The null name must come back as an empty field in the read below.
      st.execute("insert into staff values ('S1', 'Ann'), ('S2', null)");
    }
    file("db.properties", "connectUrl=" + connectUrl + "\ndriver=org.h2.Driver\nusername=sa\n"
            + "query=select id, name from staff\n");

    // The "@" prefix marks the argument as a file of JDBC connection settings instead of
    // tab-delimited input.
    Run run = gatewaySucceeds("create", url("Staff"), "@db.properties");
    assertTrue(run.output.contains("SUCCESSFUL create 2 recs for Staff"), run.output);
    // the local query time is taken from the elapsed time in seconds, leaving a real overhead
    Matcher overhead = Pattern.compile("Web Service Overhead\\s+: ([0-9.]+)%").matcher(run.output);
    assertTrue(overhead.find(), run.output);
    assertTrue(Double.parseDouble(overhead.group(1)) > 0, run.output);

    gatewaySucceeds("read", url("Staff"), "-out", "staff.txt");
    // The header comes from the column labels as H2 reports them, in upper case.
    assertEquals("ID\tNAME\nS1\tAnn\nS2\t\n", read("staff.txt"));
  }

  @Test
  void readsIntoFileNarrowedByParamWithOutputDateFormat() throws Exception {
    file("events.txt", "Id\tOwner\tStart\nE1\tAnn\t2024-01-05\nE2\tBob\t2024-02-06\nE3\tAnn\t2024-03-07\n");
    gatewaySucceeds("create", url("Events"), "events.txt");

    Run run = gatewaySucceeds("read", url("Events"), "-out", "ann.txt", "-param", "Owner=Ann",
            "-dateformat", "Start=dd/MM/yyyy", "-timeout", "0");
    assertTrue(run.output.contains("SUCCESSFUL read 2 recs for Events"), run.output);
    assertTrue(run.output.matches("(?s).*Timeout Seconds\\s+: 0\\R.*"), run.output);
    // 2024-01-05 written as dd/MM/yyyy becomes 05/01/2024.
    assertEquals("Id\tOwner\tStart\nE1\tAnn\t05/01/2024\nE3\tAnn\t07/03/2024\n", read("ann.txt"));
  }

  @Test
  void triggersEvent() throws Exception {
    // A trigger takes no input file, and the service counts a POST with no body as one event.
    Run run = gatewaySucceeds("trigger", url("NightlyRun"));
    assertTrue(run.output.contains("#SUMMARY --> SUCCESSFUL trigger for NightlyRun"), run.output);
    // the session cookie that the trigger was answered with is sent back to log out
    assertTrue(Files.readString(stubLog).contains("POST NightlyRun 0 records: event 1 triggered\nLOGOUT: session ended"));
  }

  @Test
  void convertsInputDateFormatAndSendsUnparsableValueAsIs() throws Exception {
    file("tasks.txt", "Id\tDue\nK1\t05/01/2024\nK2\tsoon\n");
    Run run = gatewaySucceeds("create", url("Tasks"), "tasks.txt", "-dateformat", "Due=dd/MM/yyyy");
    assertTrue(run.output.contains("#WARN On line 3 date value [soon] not parseable using specified format [dd/MM/yyyy]"),
            run.output);
    assertTrue(run.output.contains("SUCCESSFUL create 2 recs for Tasks"), run.output);

    gatewaySucceeds("read", url("Tasks"), "-out", "tasks-out.txt");
    // The parsed date was stored as ISO, and the unparsable one as written.
    assertEquals("Id\tDue\nK1\t2024-01-05\nK2\tsoon\n", read("tasks-out.txt"));
  }

  @Test
  void credentialsAreCheckedByServerAndMaskedInLog() throws Exception {
    int port = freePort();
    // A second service on its own port requires Basic credentials alice:s3cret, while the shared
    // one stays open.
    Process securedStub = startStub(port, dir.resolve("secured-stub.log"), "alice:s3cret");
    try {
      Run good = gatewaySucceeds("trigger", url(port, "Secured"), "-u", "alice", "-p", "s3cret");
      // The echoed command line masks the value after -p.
      assertTrue(good.output.contains("-u alice -p ***"), good.output);
      assertFalse(good.output.contains("s3cret"), good.output);

      Run bad = gateway("trigger", url(port, "Secured"), "-u", "alice", "-p", "wrong");
      assertNotEquals(0, bad.exitCode);
      // A wrong password gets a 401 from the service, reported as fatal, yet the summary line is
      // still printed.
      assertTrue(bad.output.contains("#FATAL ERROR Server returned response code \"401"), bad.output);
      assertTrue(bad.output.contains("#SUMMARY --> NOT COMPLETED trigger for Secured"), bad.output);
    }
    finally {
      // Destroyed in finally, so a failed assertion does not leave it running.
      securedStub.destroy();
    }
  }

  @Test
  void logsFailedRecordDetailAndPerformanceReport() throws Exception {
    file("items.txt", "Id\tName\nI1\tOne\nI2\tTwo\n");
    gatewaySucceeds("create", url("Items"), "items.txt");
    // I2 already exists, so its create is refused as a duplicate while I3 is stored.
    file("again.txt", "Id\tName\nI3\tThree\nI2\tTwo again\n");

    // -detail fail logs results only for refused records, and -debug perf prints a timing profile.
    Run run = gateway("create", url("Items"), "again.txt", "-log", "run.log", "-detail", "fail", "-debug", "perf");
    // A run with some refused records still exits with code 0.
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("--> COMPLETED WITH WARNINGS create 2 recs for Items, 1 recs successful; see log file"),
            run.output);
    assertTrue(run.output.contains("#PERF Gateway performance profile:"), run.output);
    assertTrue(run.output.contains("sendViaHttp"), run.output);
    String log = read("run.log");
    assertTrue(log.matches("(?s).*#RESULT line 3: successFlag=false, internalId=\\d+, externalId=I2; message 1: ERROR/\\w+ .*"),
            log);
    // I3 succeeded, so with -detail fail it gets no result line.
    assertFalse(log.contains("externalId=I3"), log);
  }

  @Test
  void usageErrorsEndWithNonZeroExit() throws Exception {
    // With no arguments the gateway prints the usage text and exits non-zero.
    Run noArgs = gateway();
    assertNotEquals(0, noArgs.exitCode);
    assertTrue(noArgs.output.contains("Usage for object write mode:"), noArgs.output);

    file("some.txt", "Id\nX1\n");
    Run badSize = gateway("create", url("Any"), "some.txt", "-msgsize", "0");
    assertNotEquals(0, badSize.exitCode);
    // A message size of zero is refused while the options are parsed.
    assertTrue(badSize.output.contains("!!ERROR: unable to parse value [0] for option [-msgsize]"), badSize.output);

    // A read takes no input file, so the extra file argument is refused.
    Run readWithFile = gateway("read", url("Any"), "some.txt", "-out", "o.txt");
    assertNotEquals(0, readWithFile.exitCode);
    assertTrue(readWithFile.output.contains("#FATAL ERROR Extraneous argument on command line"), readWithFile.output);
  }

  @Test
  void timeoutOptionAcceptsZeroAndRefusesNegativeOrNonNumeric() throws Exception {
    // parseArgs runs in this JVM, and 0 parses without an exception.
    new Gateway().parseArgs(new String[] {"read", url("Any"), "-timeout", "0"});
    for (String value : new String[] {"-1", "soon"}) {
      HandledException refused = assertThrows(HandledException.class,
              () -> new Gateway().parseArgs(new String[] {"read", url("Any"), "-timeout", value}));
      // A negative number and non-numeric text get the same message.
      assertEquals("unable to parse value [" + value + "] for option [-timeout]", refused.getMessage());
    }
  }
}
