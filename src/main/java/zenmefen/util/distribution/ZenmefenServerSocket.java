package zenmefen.util.distribution;

import zenmefen.runtime.distribution.DistributedOptions;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wraps java.net.ServerSocket to accept ZenmefenSockets, so the server end of a connection reads
 * the caller's RemoteInfo and writes its own.
 */
public class ZenmefenServerSocket extends ServerSocket {

	public ZenmefenServerSocket(int port) throws IOException {
		super(port);
	}

	/**
	 * On the server end getPort is the caller's port, so ZenmefenSocket cannot see a connection
	 * that came in on the exception port: those are accepted as plain sockets here.
	 */
	public Socket accept() throws IOException {
		Socket socket;
		if (getLocalPort() == DistributedOptions.getInstance().getRMIExceptionPort()) {
			socket = new Socket();
		} else {
			socket = new ZenmefenSocket();
		}
		implAccept(socket);
		return socket;
	}

}
