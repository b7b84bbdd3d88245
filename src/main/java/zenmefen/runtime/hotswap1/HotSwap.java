/*
 * Runs a target program in a second JVM under JDI and, as its classes load, rewrites and redefines
 * the methods that Connector subclasses name. run either launches the program or starts a given
 * java executable with a JDWP agent and attaches to it. It may patch java.lang.ClassLoader, then
 * asks for class-prepare events, starts EventThread and only then resumes the VM. For each
 * prepared class, prepared either hands a non-abstract Connector subclass to hotswaptargetClasses,
 * or re-sends the transformed bytes of a class whose methods were already adapted. adaptedMethods
 * and originalClasses, keyed by class name, let unhotswaptargetClasses restore the original bytes.
 */
package zenmefen.runtime.hotswap1;

import zenmefen.runtime.connector.Connector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

public class HotSwap {

 /**
  * One transformer is shared by every transformClass call.
  */
 private static RuntimeBeanTransformerJavassist beantransformer;
	
  private static ClassPool classPool;

  /**
   * Maps a class name to a Vector of method names already transformed; a key being present also
   * makes prepared redefine that class when another copy of it loads.
   */
  private static Hashtable adaptedMethods;

  /**
   * Wildcard patterns, turned into regexes by makeGNUReg before matching whole class names.
   */
  private static String[] excludedtypes;

  private static String[] userexcludedtypes;

  private static String[] nativetypes;
  
  /**
   * Set by doExit once the target has disconnected, so the shutdown hook does not try to end a VM
   * that is already gone.
   */
  private static boolean exiting;

  /**
   * Set by run, through either a launch or an attach, before any redefine or EventThread work can
   * use it.
   */
  private static VirtualMachine theVM;

  private static EventQueue queue;

  /** The original bytes of each class that was transformed, by class name. */
  private static Hashtable originalClasses;

  static {
    beantransformer = new RuntimeBeanTransformerJavassist();
    adaptedMethods = new Hashtable();
    originalClasses = new Hashtable();
    // The zenmefen.* entry would also exclude zenmefen.test.* classes, but checkValidType lets
    // those through by way of isTestType.
    excludedtypes = new String[] {"java.*", "javax.*", "sun.*", "com.sun.*", "jdk.*", "javassist.*", "zenmefen.*"};
    userexcludedtypes = new String[0];
    nativetypes = new String[] {"boolean", "byte", "char", "short", "int", "long", "float", "double", "void"};
  }
  
  
  /**
   * Only the first call for a class stores bytes, so a later call made after a transform cannot
   * overwrite the untransformed bytes that unhotswaptargetClasses restores.
   */
  public static synchronized void saveOriginal(String classname){
    if (!originalClasses.containsKey(classname)) {
      try {
        originalClasses.put(classname, getClassPool().get(classname).toBytecode());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The first Vector given for a class is stored as is, and later Vectors for that class are
   * appended to it.
   */
  public static synchronized void saveAdaptedMethods(String classname,
      Vector adapted) {
    Vector methods = (Vector) adaptedMethods.get(classname);
    if (methods == null) {
      adaptedMethods.put(classname, adapted);
    } else {
      methods.addAll(adapted);
    }
  }

  /**
   * For example " a.* , b.C " is trimmed and then split into ["a.*", "b.C"]; a null list, or
   * istransform false, clears the user exclusions.
   */
  protected static void initUserExcludedTypes(String ignorelist,
      boolean istransform) {
    if (ignorelist == null || !istransform) {
      userexcludedtypes = new String[0];
    } else {
      userexcludedtypes = ignorelist.trim().split("\\s*,\\s*");
    }
  }

  /**
   * Boolean.getBoolean is true only when the system property equals "true", ignoring case, so an
   * unset property means false.
   */
  public static boolean suspendVMWhileSwapping() {
    return Boolean.getBoolean("zenmefen.hotswap.suspend");
  }
  protected static void emptyTempFolder(){
    emptyFolder(getTempFolder());
  }
  /**
   * Works depth first, because File.delete fails on a directory that still has entries; the folder
   * itself is kept, and a missing folder makes listFiles return null, so nothing happens.
   */
  protected static void emptyFolder(File folder){
    File[] files = folder.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        emptyFolder(files[i]);
      }
      files[i].delete();
    }
  }
  protected static File getTempFolder() {
    return new File(System.getProperty("java.io.tmpdir"), "zenmefen-hotswap");
  }
  
  protected static boolean transformAspects(){
    return Boolean.getBoolean("zenmefen.hotswap.transformaspects");
  }
  
  protected static boolean isTestType(String type) {
    return type.startsWith("zenmefen.test.");
  }

  /**
   * Checks run in this order: primitive names, the built-in exclusions (except test types), the
   * user exclusions, and then Connector subclasses, which are excluded unless transformAspects is
   * set. A class the pool cannot find throws here, and hotswaptargetClasses reports that as a
   * skip.
   */
  public static boolean checkValidType(String type) throws Exception {
    for (int i = 0; i < nativetypes.length; i++) {
      if (nativetypes[i].equals(type)) {
        return false;
      }
    }
    for (int i = 0; i < excludedtypes.length; i++) {
      if (type.matches(makeGNUReg(excludedtypes[i])) && !isTestType(type)) {
        return false;
      }
    }
    for (int i = 0; i < userexcludedtypes.length; i++) {
      if (type.matches(makeGNUReg(userexcludedtypes[i]))) {
        return false;
      }
    }
    return transformAspects()
        || !getClassPool().get(type).subclassOf(getClassPool().get(Connector.class.getName()));
  }

  /**
   * Turns a wildcard pattern into a regex for String.matches, which must match the whole name:
   * "com.x.*" becomes "com\.x\..*" and "A$B" becomes "A\$B". Characters other than '*', '.' and
   * '$' are copied unchanged.
   */
  public static String makeGNUReg(String java) {
    StringBuffer reg = new StringBuffer();
    for (int i = 0; i < java.length(); i++) {
      char c = java.charAt(i);
      if (c == '*') {
        reg.append(".*");
      } else {
        if (c == '.' || c == '$') {
          reg.append('\\');
        }
        reg.append(c);
      }
    }
    return reg.toString();
  }

  protected static boolean alreadyTransformed(String classname, String method) {
    Vector methods = (Vector) adaptedMethods.get(classname);
    return methods != null && methods.contains(method);
  }

  /**
   * Expects a name already passed through removeAnnotation; "a.b.C.run" gives "run", and
   * getClassname gives "a.b.C". A parameter list such as "(java.lang.String)" would otherwise move
   * lastIndexOf('.') inside the parentheses.
   */
  protected static String getMethodname(String classnamemethod) {
    return classnamemethod.substring(classnamemethod.lastIndexOf('.') + 1);
  }

  /**
   * Cuts from the first '(' on, so "a.C.m(int)" becomes "a.C.m".
   */
  public static String removeAnnotation(String methodname) {
    int annotation = methodname.indexOf('(');
    return annotation < 0 ? methodname : methodname.substring(0, annotation);
  }

  protected static String getClassname(String classnamemethod) {
    return classnamemethod.substring(0, classnamemethod.lastIndexOf('.'));
  }

  /**
   * Both writeFile and toBytecode freeze the CtClass, so a class saved or transformed earlier must
   * be defrosted first. Every call edits the pool's same CtClass, so transforms add up: the second
   * method changed in a class builds on the first. The file written under the temp folder is the
   * file that redirectCode reads.
   */
  protected static byte[] transformClass(String classname, String methodname)
      throws Exception {
    CtClass ctclass = getClassPool().get(classname);
    if (ctclass.isFrozen()) {
      ctclass.defrost();
    }
    beantransformer.transform(ctclass, methodname);
    ctclass.writeFile(getTempFolder().getPath());
    return ctclass.toBytecode();
  }

  protected static void connectToHotSwapMachine(Process process)
      throws Exception {
    // The agent's listening line comes first; it is not program output.
    InputStream output = process.getInputStream();
    int c;
    // Reading the agent's line blocks until the agent is listening, so the attach below cannot run
    // ahead of it.
    while ((c = output.read()) != -1 && c != '\n') {
    }
    com.sun.jdi.connect.AttachingConnector connector = findAttachingConnector();
    Map arguments = connector.defaultArguments();
    ((com.sun.jdi.connect.Connector.Argument) arguments.get("hostname")).setValue("localhost");
    ((com.sun.jdi.connect.Connector.Argument) arguments.get("port")).setValue(getHotSwapPort());
    theVM = connector.attach(arguments);
    // Only the rest of the same stdout stream, after the consumed line, is forwarded.
    redirectOutput(process);
  }
  /** The port on which the hot swap machine's debug agent listens. */
  private static String getHotSwapPort() {
    return System.getProperty("zenmefen.hotswap.port", "8000");
  }
  protected static boolean useRedirectClassLoader(){
    return Boolean.getBoolean("zenmefen.hotswap.redirectclassloader");
  }
  protected static void doExit(){
    exiting = true;
    emptyTempFolder();
  }
  /**
   * The order matters: the target starts suspended (launch default, or suspend=y), so the
   * class-prepare request and EventThread are both in place before any class of the program loads,
   * and theVM.resume() comes last.
   */
  public static void run(String[] args) throws Exception{
    getClassPool();
    initUserExcludedTypes(System.getProperty("zenmefen.hotswap.ignore"), true);
    emptyTempFolder();
    addShutdownHook();
    String machine = System.getProperty("zenmefen.hotswap.machine");
    if (machine == null) {
      runDefaultHotswapmachine(String.join(" ", args));
    } else {
      Vector command = new Vector();
      command.add(machine);
      // The command is the given java executable, the agent, this JVM's class path, and then args
      // (main class and its arguments).
      command.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=localhost:"
          + getHotSwapPort());
      command.add("-cp");
      command.add(System.getProperty("java.class.path"));
      command.addAll(Arrays.asList(args));
      connectToHotSwapMachine(new ProcessBuilder(command).start());
    }
    if (useRedirectClassLoader()) {
      redirectClassLoader();
    }
    ClassPrepareRequest request = theVM.eventRequestManager().createClassPrepareRequest();
    request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    request.enable();
    queue = theVM.eventQueue();
    new EventThread().start();
    theVM.resume();
  }
  
  public static void main(String[] args) throws Exception {
    run(args);
  }
  /**
   * Only classes that still have adapted methods are restored. The record is dropped, the temp
   * file is deleted so a patched ClassLoader stops redirecting, and the CtClass is detached, so a
   * later get reads the untransformed class from the class path again. A class named twice is
   * restored once, because the second remove returns null.
   */
  public static void unhotswaptargetClasses(Connector connector) {
    String[] targets = connector.getTargetMethods();
    Hashtable classes = new Hashtable();
    for (int i = 0; i < targets.length; i++) {
      String classname = getClassname(removeAnnotation(targets[i]));
      if (adaptedMethods.remove(classname) != null) {
        classes.put(classname, originalClasses.get(classname));
        new File(getTempFolder(), classname.replace('.', File.separatorChar) + ".class").delete();
        getClassPool().getOrNull(classname).detach();
      }
    }
    redefine(classes);
  }
  /**
   * Each target succeeds or fails on its own, and a failure only prints a skip message. For two
   * targets in one class, the second put replaces the first, but its bytes already hold both
   * transforms because the CtClass is shared.
   */
  public static void hotswaptargetClasses(Connector connector) {
    String[] targets = connector.getTargetMethods();
    Hashtable classes = new Hashtable();
    for (int i = 0; i < targets.length; i++) {
      String target = removeAnnotation(targets[i]);
      try {
        String classname = getClassname(target);
        String method = getMethodname(target);
        if (!checkValidType(classname)) {
          System.err.println("HotSwap: " + target + " skipped: its type is not transformed");
        } else if (alreadyTransformed(classname, method)) {
          System.err.println("HotSwap: " + target + " skipped: already transformed");
        } else {
          saveOriginal(classname);
          classes.put(classname, transformClass(classname, method));
          Vector adapted = new Vector();
          adapted.add(method);
          saveAdaptedMethods(classname, adapted);
        }
      } catch (Exception e) {
        System.err.println("HotSwap: " + target + " skipped: " + e);
      }
    }
    redefine(classes);
  }
  /**
   * Redefines the loaded classes of theVM named by the keys of classes with their bytes.
   */
  private static void redefine(Hashtable classes) {
    Hashtable types = new Hashtable();
    Enumeration names = classes.keys();
    while (names.hasMoreElements()) {
      String classname = (String) names.nextElement();
      // One name can match several loaded types, one per defining loader, and each gets the same
      // bytes. A class not loaded yet is left out; prepared sends its bytes when it loads, because
      // adaptedMethods already holds it.
      Iterator loaded = theVM.classesByName(classname).iterator();
      while (loaded.hasNext()) {
        types.put(loaded.next(), classes.get(classname));
      }
    }
    if (types.isEmpty()) {
      return;
    }
    // Read once, so a resume always matches the suspend.
    boolean suspend = suspendVMWhileSwapping();
    if (suspend) {
      theVM.suspend();
    }
    try {
      theVM.redefineClasses(types);
    } finally {
      if (suspend) {
        theVM.resume();
      }
    }
  }

  /**
   * A loaded Connector subclass is hot swapped; a class with adapted methods gets its
   * transformed bytes.
   */
  private static void prepared(ReferenceType type) {
    try {
      // Interfaces are not ClassType, so they get no superclass and fall through to the second
      // branch.
      ClassType superclass = type instanceof ClassType ? ((ClassType) type).superclass() : null;
      while (superclass != null && !superclass.name().equals(Connector.class.getName())) {
        superclass = superclass.superclass();
      }
      if (superclass != null && !type.isAbstract()) {
        // The Connector is built in this JVM through a no-argument constructor, so its class must
        // also be on this JVM's class path.
        hotswaptargetClasses((Connector) Class.forName(type.name()).getDeclaredConstructor().newInstance());
      } else if (adaptedMethods.containsKey(type.name()) && !useRedirectClassLoader()) {
        Hashtable classes = new Hashtable();
        classes.put(type.name(), getClassPool().get(type.name()).toBytecode());
        redefine(classes);
      }
    } catch (Exception e) {
      // The exception is only printed, so one failing class does not stop EventThread.
      e.printStackTrace();
    }
  }

  protected static void initClassPool(ClassPool pool) throws Exception {
    // The target is started with this same class path, so the pool sees the classes the target
    // loads.
    pool.appendPathList(System.getProperty("java.class.path"));
  }

  protected static ClassPool getClassPool() {
    if (classPool == null) {
      classPool = new ClassPool(true);
      try {
        initClassPool(classPool);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return classPool;
  }

  protected static void redirectClassLoader() throws Exception {
    Hashtable classes = new Hashtable();
    // patchClassLoader2 patches the ByteBuffer overload and then calls patchClassLoader, so the
    // bytes it returns carry both patches.
    classes.put("java.lang.ClassLoader", patchClassLoader2(getClassPool().get("java.lang.ClassLoader")));
    redefine(classes);
  }

  protected static byte[] patchClassLoader2(CtClass ctclass) throws Exception {
    CtMethod define = ctclass.getDeclaredMethod("defineClass", getClassPool().get(new String[] {
        "java.lang.String", "java.nio.ByteBuffer", "java.security.ProtectionDomain"}));
    // In Javassist source, $1, $2 and so on are the method's parameters; here the buffer is
    // replaced by the file's bytes.
    define.insertBefore(redirectCode("$2 = java.nio.ByteBuffer.wrap(bytes);"));
    return patchClassLoader(ctclass);
  }

  protected static byte[] patchClassLoader(CtClass ctclass) throws Exception {
    CtMethod define = ctclass.getDeclaredMethod("defineClass", getClassPool().get(new String[] {
        "java.lang.String", "byte[]", "int", "int", "java.security.ProtectionDomain"}));
    // The array, its offset and its length are all replaced, so the whole file is defined.
    define.insertBefore(redirectCode("$2 = bytes; $3 = 0; $4 = bytes.length;"));
    return ctclass.toBytecode();
  }
  /**
   * Code for a defineClass that defines the bytes of the class's file in the temp folder
   * instead, where that file exists.
   */
  private static String redirectCode(String define) {
    // $1 is the class name, so "a.b.C" maps to <temp>/a/b/C.class. Separators become '/' so that
    // backslashes do not turn into escapes in the generated string literal. A null name is left
    // alone.
    return "if ($1 != null) { java.io.File file = new java.io.File(\"" + getTempFolder().getPath().replace(File.separatorChar, '/')
        + "\", $1.replace('.', '/') + \".class\"); if (file.exists()) {"
        + " byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath()); " + define + " } }";
  }

  public HotSwap() {
  }

  public static void redirectOutput(Process process) {
    new StreamRedirectThread("output", process.getInputStream(), System.out).start();
    new StreamRedirectThread("error", process.getErrorStream(), System.err).start();
    // The stdin copier is a daemon thread, so a read blocked on System.in does not keep this JVM
    // alive.
    DirectStreamRedirectThread input = new DirectStreamRedirectThread("input", System.in, process.getOutputStream());
    input.setDaemon(true);
    input.start();
  }
  protected static void runDefaultHotswapmachine(String args) throws Exception{
    LaunchingConnector connector = findLaunchingConnector();
    Map arguments = connector.defaultArguments();
    ((com.sun.jdi.connect.Connector.Argument) arguments.get("main")).setValue(args);
    ((com.sun.jdi.connect.Connector.Argument) arguments.get("options")).setValue(
        "-cp \"" + System.getProperty("java.class.path") + "\"");
    theVM = connector.launch(arguments);
    redirectOutput(theVM.process());
  }
  protected static LaunchingConnector findLaunchingConnector() {
    return (LaunchingConnector) findConnector("com.sun.jdi.CommandLineLaunch");
  }
  protected static com.sun.jdi.connect.AttachingConnector findAttachingConnector() {
    return (com.sun.jdi.connect.AttachingConnector) findConnector("com.sun.jdi.SocketAttach");
  }
  /**
   * Returns null when no connector has the given name.
   */
  private static com.sun.jdi.connect.Connector findConnector(String name) {
    Iterator connectors = Bootstrap.virtualMachineManager().allConnectors().iterator();
    while (connectors.hasNext()) {
      com.sun.jdi.connect.Connector connector = (com.sun.jdi.connect.Connector) connectors.next();
      if (connector.name().equals(name)) {
        return connector;
      }
    }
    return null;
  }
  protected static void addShutdownHook(){
    Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
  }
  /**
   * When this JVM shuts down first, for example on an interrupt, the target is ended with status
   * 1. A disconnect racing the check is ignored.
   */
  protected static class ShutdownHookThread extends Thread{
  	ShutdownHookThread(){
      super("HotSwap shutdown");
  	}
  	public void run(){
      try {
        if (!exiting && theVM != null) {
          theVM.exit(1);
        }
      } catch (VMDisconnectedException e) {
      }
  	}
  	
  }
  /**
   * Class-prepare sets suspend only the loading thread, and that thread is resumed after prepared
   * returns. So a newly loaded class is redefined before the loading thread can go on to run its
   * code.
   */
  protected static class EventThread extends Thread{
  	public void run(){
      try {
        while (true) {
          EventSet set = queue.remove();
          EventIterator events = set.eventIterator();
          while (events.hasNext()) {
            Event event = events.nextEvent();
            if (event instanceof VMDisconnectEvent) {
              doExit();
              return;
            }
            if (event instanceof ClassPrepareEvent) {
              prepared(((ClassPrepareEvent) event).referenceType());
            }
          }
          // The start event's suspension is ended once, by the theVM.resume() in run.
          if (set.suspendPolicy() != EventRequest.SUSPEND_ALL) {
            set.resume();
          }
        }
      } catch (VMDisconnectedException e) {
        doExit();
      } catch (InterruptedException e) {
      }
  	}
  }
  static class StreamRedirectThread extends Thread {
    private final static int BUFFER_SIZE = 2048;

    private final static int SLEEP_TIME = 7;

    private OutputStream os;

    private InputStream is;

    private int buffer;

    public StreamRedirectThread(String name, InputStream is, OutputStream os) {
      super(name);
      this.is = is;
      this.os = os;
      buffer = BUFFER_SIZE;
    }

    public void setBufferSize(int size) {
      buffer = size;
    }

    public void run() {
      try {
        // Runs until the target closes the stream; the read blocks in the meantime.
        copy(is, os, buffer);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /** Copies is to os in chunks of buffer bytes, each flushed at once, until is ends. */
    static void copy(InputStream is, OutputStream os, int buffer) throws IOException {
      byte[] bytes = new byte[buffer];
      int count;
      while ((count = is.read(bytes)) != -1) {
        os.write(bytes, 0, count);
        os.flush();
      }
    }
  }
  /**
   * Copies the same way as StreamRedirectThread, but closes the output afterwards.
   */
  static class DirectStreamRedirectThread extends Thread {
    private final static int BUFFER_SIZE = 2048;

    private final static int SLEEP_TIME = 7;

    private OutputStream os;

    private InputStream is;

    private int buffer;

    public DirectStreamRedirectThread(String name, InputStream is, OutputStream os) {
      super(name);
      this.is = is;
      this.os = os;
      buffer = BUFFER_SIZE;
    }

    public void run() {
      // The program's stdin is closed at the end of ours.
      try {
        StreamRedirectThread.copy(is, os, buffer);
        os.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
}
