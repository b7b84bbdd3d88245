package zenmefen.util.distribution;

import java.io.Serializable;

/**
 * The call stack of the thread that creates it, as "class.method" strings, newest frame first.
 */
public class StackInfo implements Serializable {

	private String[] stack;

	public StackInfo() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		stack = new String[trace.length];
		for (int i = 0; i < trace.length; i++) {
			stack[i] = trace[i].getClassName() + "." + trace[i].getMethodName();
		}
	}

	public String[] getStack() {
		return stack;
	}

}
