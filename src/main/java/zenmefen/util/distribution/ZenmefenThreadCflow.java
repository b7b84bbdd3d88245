package zenmefen.util.distribution;

import java.io.IOException;
import java.rmi.server.RMISocketFactory;

/**
 * Static class to hold the remote info object using cflowthread.
 * The class also calls RMISocketFactory.setSocketFactory in order to wrap input- and outputstreams.
 */
public class ZenmefenThreadCflow {
	
	/**
	 * Each thread holds its own value, set by the thread that reads a stream and read by
	 * RemoteInfo on that thread.
	 */
	private static ThreadLocal<RemoteInfo> currentCflow = new ThreadLocal<RemoteInfo>(); 
	
	public static RemoteInfo getRemoteInfo() {
		return currentCflow.get();
	}
	
	public static void setRemoteInfo(RemoteInfo remoteInfo) {
		currentCflow.set(remoteInfo);
	}

	public static void configureSocketFactory() {
		try {
			// The factory can be set only once per JVM; a repeated call fails here and is only
			// printed.
			RMISocketFactory.setSocketFactory(new ZenmefenSocketFactory());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
