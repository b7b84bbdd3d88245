/*
 * Gives RMI ZenmefenServerSocket and ZenmefenSocket instances instead of plain sockets, for both
 * listening and connecting.
 */
package zenmefen.util.distribution;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class ZenmefenSocketFactory extends RMISocketFactory implements Serializable {
	/**
	 * Any two instances of exactly this class are equal, since the factory holds no state; a
	 * subclass instance never equals one.
	 */
	public boolean equals(Object obj) {
		if( obj != null && this.getClass() == obj.getClass())
			return true;
		return false;
	}
	
	/**
	 * Hashes on the class alone, so all equal factories share one hash code, as equals requires.
	 */
	public int hashCode() {
		return getClass().hashCode();
	}
	
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ZenmefenServerSocket(port);
	}
	
	public Socket createSocket(String host, int port) throws IOException {
		return new ZenmefenSocket(host, port);
	}
	
}
