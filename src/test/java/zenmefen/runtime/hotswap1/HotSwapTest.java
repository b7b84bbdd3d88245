/*
 * Tests HotSwap end to end. Three tests start it in a child JVM on Program with different system
 * properties and check the lines that TestConnector prints; one drives the public swap calls
 * inside this JVM through piped stdin and stdout; one checks the type, pattern and annotation
 * helpers. The child always gets arguments "a b" and stdin "x\n". Program creates TestConnector
 * only after its first work call, so the argument line is never trapped and stdin lines can be.
 */
package zenmefen.runtime.hotswap1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javassist.NotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenmefen.test.hotswap1.Program;
import zenmefen.test.hotswap1.TestConnector;

public class HotSwapTest {

  /**
   * Start of the line TestConnector prints for a trapped work call; the argument text follows the
   * space.
   */
  private static final String WORK = "trap zenmefen.test.hotswap1.Program.work ";

  /**
   * Same for the nested class, whose binary name uses '$'.
   */
  private static final String LATER = "trap zenmefen.test.hotswap1.Program$Later.call ";

  /**
   * Launcher of the JVM running the tests, so the child runs the same Java.
   */
  private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Runs HotSwap as a user does, on Program with the arguments "a b" and the stdin "x\n", in its
   * own temp folder; returns its stdout and stderr.
   */
  private String[] hotSwap(String... options) throws Exception {
    Vector command = new Vector();
    command.add(JAVA);
    // Files the child puts in java.io.tmpdir land in the rule's folder, which is deleted after
    // each test.
    command.add("-Djava.io.tmpdir=" + temp.getRoot());
    // Options are JVM flags, so they must come before the main class.
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), HotSwap.class.getName(),
        Program.class.getName(), "a", "b"));
    File err = temp.newFile();
    // Stderr goes to a file, so the child cannot block on a full stderr pipe while only stdout is
    // read.
    Process process = new ProcessBuilder(command).redirectError(err).start();
    process.getOutputStream().write("x\n".getBytes());
    // Closing stdin ends Program's read loop after "x", letting the child exit.
    process.getOutputStream().close();
    // Blocks until the child closes its stdout.
    String out = new String(process.getInputStream().readAllBytes());
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(out, 0, process.exitValue());
    return new String[] {out, new String(Files.readAllBytes(err.toPath()))};
  }

  @Test
  public void runsProgramAndSwapsInItsConnector() throws Exception {
    String[] result = hotSwap("-Dzenmefen.hotswap.suspend=true");
    assertTrue(result[0], result[0].startsWith("work a b\n"));
    // Only the stdin line is trapped: "work a b" ran before TestConnector existed.
    assertTrue(result[0], result[0].contains(WORK + "x\nwork x\n"));
    // Targets in a java.* class or naming a method Program lacks are reported on stderr, and the
    // run still exits with 0.
    assertTrue(result[1], result[1].contains("java.lang.String.trim skipped"));
    assertTrue(result[1], result[1].contains("zenmefen.test.hotswap1.Program.missing skipped"));
  }

  @Test
  public void runsProgramInGivenMachine() throws Exception {
    int port;
    // Picks a port that was free a moment ago; closing the probe lets the child bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Only that the program runs under the given launcher and port is checked; no trap line is
    // asserted.
    String[] result = hotSwap("-Dzenmefen.hotswap.machine=" + JAVA, "-Dzenmefen.hotswap.port=" + port);
    assertTrue(result[0], result[0].startsWith("work a b\n"));
    assertTrue(result[0], result[0].contains("work x\n"));
  }

  @Test
  public void redirectedClassLoaderDefinesTrappedClass() throws Exception {
    String[] result = hotSwap("-Dzenmefen.hotswap.redirectclassloader=true");
    // Program$Later is first loaded after TestConnector exists, so its trap shows that a class
    // defined later is swapped too.
    assertTrue(result[0], result[0].contains(LATER + "x\nlater x\n"));
  }

  /**
   * The public calls, as a tool in this VM uses them while the program works on each line of
   * its stdin.
   */
  @Test
  public void publicCallsUnswapAndSwapConnectorInRunningProgram() throws Exception {
    InputStream stdin = System.in;
    PrintStream stdout = System.out;
    PipedOutputStream input = new PipedOutputStream();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    System.setIn(new PipedInputStream(input));
    // Program reads the pipe and prints into the buffer; the originals are restored in finally.
    System.setOut(new PrintStream(output, true));
    try {
      // run must return while Program keeps reading, since this thread then feeds it lines.
      HotSwap.run(new String[] {Program.class.getName()});
      send(input, output, "a");
      // After the unswap the "b" line must not be trapped.
      HotSwap.unhotswaptargetClasses(new TestConnector());
      send(input, output, "b");
      HotSwap.hotswaptargetClasses(new TestConnector());
      send(input, output, "c");
      // Closing the pipe ends Program's read loop.
      input.close();
    } finally {
      System.setIn(stdin);
      System.setOut(stdout);
    }
    assertTrue(output.toString(), output.toString().contains(WORK + "a\nwork a\n"));
    assertFalse(output.toString(), output.toString().contains(WORK + "b"));
    assertTrue(output.toString(), output.toString().contains(WORK + "c\nwork c\n"));
  }

  /** Writes a line to the program and waits until it has worked on it. */
  private static void send(PipedOutputStream input, ByteArrayOutputStream output, String line) throws Exception {
    input.write((line + "\n").getBytes());
    input.flush();
    // Program prints "later" after work for the same line, so once it appears the work output for
    // that line is complete; waits up to 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (!output.toString().contains("later " + line + "\n")) {
      assertTrue(output.toString(), System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  @Test
  public void typeAndNameRules() throws Exception {
    // By default primitives, java.* types, HotSwap itself and connector classes are refused.
    assertFalse(HotSwap.checkValidType("int"));
    assertFalse(HotSwap.checkValidType("java.lang.String"));
    assertFalse(HotSwap.checkValidType(HotSwap.class.getName()));
    assertTrue(HotSwap.checkValidType(Program.class.getName()));
    assertFalse(HotSwap.checkValidType(TestConnector.class.getName()));
    // System properties are shared by the whole JVM, so this one is cleared in finally.
    System.setProperty("zenmefen.hotswap.transformaspects", "true");
    try {
      assertTrue(HotSwap.checkValidType(TestConnector.class.getName()));
    } finally {
      System.clearProperty("zenmefen.hotswap.transformaspects");
    }
    // With false the patterns do not exclude Program; with true, "zenmefen.test.hotswap1.Prog*"
    // does.
    HotSwap.initUserExcludedTypes("app.*, zenmefen.test.hotswap1.Prog*", false);
    assertTrue(HotSwap.checkValidType(Program.class.getName()));
    HotSwap.initUserExcludedTypes("app.*, zenmefen.test.hotswap1.Prog*", true);
    try {
      assertFalse(HotSwap.checkValidType(Program.class.getName()));
    } finally {
      // Reset in finally so a failed assertion does not leave the exclusion set.
      HotSwap.initUserExcludedTypes(null, true);
    }
    try {
      // An unknown type throws NotFoundException rather than returning false.
      HotSwap.checkValidType("zenmefen.test.hotswap1.Nothing");
      fail("an unknown type is not refused");
    } catch (NotFoundException e) {
    }
    // '.' is escaped and '*' becomes ".*".
    assertEquals("java\\..*", HotSwap.makeGNUReg("java.*"));
    // '$' must not act as an end anchor, so an inner class name matches itself.
    assertTrue("app.Account$Inner".matches(HotSwap.makeGNUReg("app.Account$Inner")));
    // '.' matches only a literal dot.
    assertFalse("appXAccount".matches(HotSwap.makeGNUReg("app.Account")));
    // removeAnnotation drops a parenthesized parameter list and leaves a plain name as it is.
    assertEquals("app.Account.deposit", HotSwap.removeAnnotation("app.Account.deposit(int)"));
    assertEquals("app.Account.deposit", HotSwap.removeAnnotation("app.Account.deposit"));
  }
}
