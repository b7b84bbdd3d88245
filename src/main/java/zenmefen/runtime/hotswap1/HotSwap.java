package zenmefen.runtime.hotswap1;

import zenmefen.runtime.connector.Connector;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javassist.ClassPool;
import javassist.CtClass;

public class HotSwap {

 private static RuntimeBeanTransformerJavassist beantransformer;
	
  private static ClassPool classPool;

  private static Hashtable adaptedMethods;

  private static String[] excludedtypes;

  private static String[] userexcludedtypes;

  private static String[] nativetypes;
  
  private static boolean exiting;
  
  
  public static synchronized void saveOriginal(String classname){
  	throw new Error("Unresolved compilation problem: \n");
  }

  public static synchronized void saveAdaptedMethods(String classname,
      Vector adapted) {
  	throw new Error("Unresolved compilation problem: \n");
  }

  protected static void initUserExcludedTypes(String ignorelist,
      boolean istransform) {
    throw new Error("Unresolved compilation problem: \n");
  }

  public static boolean suspendVMWhileSwapping() {
    throw new Error("Unresolved compilation problem: \n");
  }
  protected static void emptyTempFolder(){
  	throw new Error("Unresolved compilation problem: \n");
  }
  protected static void emptyFolder(File folder){
  	throw new Error("Unresolved compilation problem: \n");
  }
  
  protected static boolean transformAspects(){
    throw new Error("Unresolved compilation problem: \n");
  }
  
  protected static boolean isTestType(String type) {
    throw new Error("Unresolved compilation problem: \n");
  }

  public static boolean checkValidType(String type) throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }

  public static String makeGNUReg(String java) {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static boolean alreadyTransformed(String classname, String method) {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static String getMethodname(String classnamemehtod) {
    throw new Error("Unresolved compilation problem: \n");
  }

  public static String removeAnnotation(String methodname) {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static String getClassname(String classnamemehtod) {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static byte[] transfromClass(String classname, String methodname)
      throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static void connectToHotSwapMachine(Process process)
      throws Exception {
    throw new Error("Unresolved compilation problems: \n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findAttachingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n");
  }
  protected static boolean useRedirectClassLoader(){
    throw new Error("Unresolved compilation problem: \n");
  }
  protected static void doExit(){
    throw new Error("Unresolved compilation problem: \n");
  }
  public static void run(String[] args) throws Exception{
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public static void main(String[] args) throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static void unhotswaptargetClasses(Connector connector) {
    throw new Error("Unresolved compilation problems: \n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n");
  }
  public static void hotswaptargetClasses(Connector connector) {
    throw new Error("Unresolved compilation problems: \n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n");
  }

  protected static void initClassPool(ClassPool pool) throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static ClassPool getClassPool() {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static void redirectClassLoader() throws Exception {
    throw new Error("Unresolved compilation problems: \n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n");
  }

  protected static byte[] patchClassLoader2(CtClass ctclass) throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }

  protected static byte[] patchClassLoader(CtClass ctclass) throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }

  public HotSwap() {
    throw new Error("Unresolved compilation problems: \n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tVMDisconnectedException cannot be resolved to a type\n\tEventQueue cannot be resolved to a type\n\tEventQueue cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventSet cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventIterator cannot be resolved to a type\n\tEvent cannot be resolved to a type\n\tVMDisconnectEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tVMDisconnectedException cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tClassPrepareRequest cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tLaunchingConnector cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n");
  }

  public static void redirectOutput(Process process) {
    throw new Error("Unresolved compilation problem: \n");
  }
  protected static void runDefaultHotswapmachine(String args) throws Exception{
  	throw new Error("Unresolved compilation problems: \n\tVirtualMachineManager cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findLaunchingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n");
  }
  protected static void addShutdownHook(){
  	throw new Error("Unresolved compilation problem: \n");
  }
  protected static class ShutdownHookThread extends Thread{
  	ShutdownHookThread(){
  	  throw new Error("Unresolved compilation problems: \n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findAttachingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tVMDisconnectedException cannot be resolved to a type\n\tVirtualMachineManager cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findLaunchingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\tEventQueue cannot be resolved to a type\n\tEventQueue cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventSet cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventIterator cannot be resolved to a type\n\tEvent cannot be resolved to a type\n\tVMDisconnectEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tVMDisconnectedException cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tClassPrepareRequest cannot be resolved to a type\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tLaunchingConnector cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n");
  	}
  	public void run(){
  	  throw new Error("Unresolved compilation problems: \n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tVMDisconnectedException cannot be resolved to a type\n");
  	}
  	
  }
  protected static class EventThread extends Thread{
  	public void run(){
  	  throw new Error("Unresolved compilation problems: \n\tEventSet cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventIterator cannot be resolved to a type\n\tEvent cannot be resolved to a type\n\tVMDisconnectEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tVMDisconnectedException cannot be resolved to a type\n");
  	}
  }
  static class StreamRedirectThread extends Thread {
    private final static int BUFFER_SIZE = 2048;

    private final static int SLEEP_TIME = 7;

    private OutputStream os;

    private InputStream is;

    private int buffer;

    public StreamRedirectThread(String name, InputStream is, OutputStream os) {
      throw new Error("Unresolved compilation problems: \n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findAttachingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tVMDisconnectedException cannot be resolved to a type\n\tVirtualMachineManager cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findLaunchingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\tEventQueue cannot be resolved to a type\n\tEventQueue cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventSet cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventIterator cannot be resolved to a type\n\tEvent cannot be resolved to a type\n\tVMDisconnectEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tVMDisconnectedException cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tClassPrepareRequest cannot be resolved to a type\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tLaunchingConnector cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n");
    }

    public void setBufferSize(int size) {
      throw new Error("Unresolved compilation problem: \n");
    }

    public void run() {
      throw new Error("Unresolved compilation problem: \n");
    }
  }
  static class DirectStreamRedirectThread extends Thread {
    private final static int BUFFER_SIZE = 2048;

    private final static int SLEEP_TIME = 7;

    private OutputStream os;

    private InputStream is;

    private int buffer;

    public DirectStreamRedirectThread(String name, InputStream is, OutputStream os) {
      throw new Error("Unresolved compilation problems: \n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tThe import com.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findAttachingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tVMDisconnectedException cannot be resolved to a type\n\tVirtualMachineManager cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tThe method findLaunchingConnector() is undefined for the type HotSwap\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\ttheVM cannot be resolved\n\tEventQueue cannot be resolved to a type\n\tEventQueue cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventSet cannot be resolved to a type\n\tqueue cannot be resolved\n\tEventIterator cannot be resolved to a type\n\tEvent cannot be resolved to a type\n\tVMDisconnectEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tClassPrepareEvent cannot be resolved to a type\n\tVMDisconnectedException cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tClassPrepareRequest cannot be resolved to a type\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\ttheVM cannot be resolved\n\tReferenceType cannot be resolved to a type\n\ttheVM cannot be resolved\n\tVirtualMachine cannot be resolved to a type\n\tVirtualMachine cannot be resolved to a type\n\tLaunchingConnector cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tBootstrap cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved\n\tLaunchingConnector cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n\tcom.sun.jdi cannot be resolved to a type\n\tcom.sun.jdi cannot be resolved\n");
    }

    public void run() {
      throw new Error("Unresolved compilation problem: \n");
    }
  }
  
}
