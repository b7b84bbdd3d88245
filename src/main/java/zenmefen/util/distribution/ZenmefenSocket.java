/*
 * Socket subclass whose streams carry a RemoteInfo header on every connection except those whose
 * remote port equals the configured RMI exception port. Each stream is built on first request and
 * then cached. The output side writes a fresh RemoteInfo at once. The input side reads the peer's
 * header and stores it for the thread that first asks for the stream.
 */
package zenmefen.util.distribution;

import zenmefen.runtime.distribution.DistributedOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

/**
 * Wraps java.net.Socket to return ZenmefenInputStream and ZenmefenOutputStreams.
 */
public class ZenmefenSocket extends Socket {
	
	/**
	 * Cached wrapped or plain streams, null until the first getter call; the synchronized getters
	 * guard them.
	 */
	private OutputStream out = null;
	private InputStream in = null;

	public ZenmefenSocket() {
	}

	public ZenmefenSocket(Proxy proxy) {
		super(proxy);
	}

	public ZenmefenSocket(SocketImpl impl) throws SocketException {
		super(impl);
	}

	public ZenmefenSocket(String host, int port) throws UnknownHostException, IOException {
		super(host, port);
	}

	public ZenmefenSocket(InetAddress address, int port) throws IOException {
		super(address, port);
	}

	public ZenmefenSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
		super(host, port, localAddr, localPort);
	}

	public ZenmefenSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
		super(address, port, localAddr, localPort);
	}

	public ZenmefenSocket(String host, int port, boolean stream) throws IOException {
		super(host, port, stream);
	}

	public ZenmefenSocket(InetAddress host, int port, boolean stream) throws IOException {
		super(host, port, stream);
	}

	public synchronized InputStream getInputStream() throws IOException {
		// Wrapping only once matters because the ZenmefenInputStream constructor consumes the
		// header, so a second wrap would read ordinary data as a header.
		if (in == null) {
			// The getPort of a socket created on the client hand side, returns the target port of the server.
			// Connections to the exception port are left unwrapped.
			if (this.getPort() == getExceptionPort()) {
				in = super.getInputStream();
			} else {
				in = new ZenmefenInputStream(super.getInputStream());
			}
		}
		return in;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		// Building ZenmefenOutputStream writes the header immediately, so caching keeps it to once
		// per connection.
		if (out == null) {
			if (this.getPort() == getExceptionPort()) {
				out = super.getOutputStream();
			} else {
				out = new ZenmefenOutputStream(super.getOutputStream());
			}
		}
		return out;
	}
	
	/**
	 * Looked up on each call, so the option's current value decides any stream not yet created.
	 */
	private int getExceptionPort() {
		return DistributedOptions.getInstance().getRMIExceptionPort();
	}

}
