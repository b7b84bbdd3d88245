/*
 * Tests the distribution layer over real RMI and sockets. A chain of two exported Hop objects
 * checks that each callee sees its caller's stack through ZenmefenThreadCflow. A second test
 * checks that connections on the exception port carry only raw bytes, and a third that
 * ZenmefenInputStream refuses a header holding a class outside its whitelist. configure installs
 * the socket factory once before all tests.
 */
package zenmefen.util.distribution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DistributionTest {

	public interface Stacks extends Remote {
		String[][] stacks() throws RemoteException;
	}

	/**
	 * Returns the remote stack that it sees and, when it has a next object, the one that the next
	 * object sees.
	 */
	static class Hop implements Stacks {
		private final Stacks next;

		Hop(Stacks next) {
			this.next = next;
		}

		public String[][] stacks() throws RemoteException {
			// Stack of whoever made this remote call, newest frame first.
			String[] seen = ZenmefenThreadCflow.getRemoteInfo().getRemoteStack();
			if (next == null) {
				return new String[][] { seen };
			}
			// Calling next from inside stacks makes this method the second hop's caller.
			return new String[][] { seen, next.stacks()[0] };
		}
	}

	@BeforeClass
	public static void configure() {
		// Runs before the first export below.
		ZenmefenThreadCflow.configureSocketFactory();
	}

	private static int freePort() throws Exception {
		// The probe socket is closed so the port can be bound again right after.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void remoteCallsSeeTheStacksOfTheirCallers() throws Exception {
		// The second hop is only exported; the first hop holds its stub.
		Stacks second = (Stacks) UnicastRemoteObject.exportObject(new Hop(null), freePort());
		int registryPort = freePort();
		LocateRegistry.createRegistry(registryPort).rebind("first",
				UnicastRemoteObject.exportObject(new Hop(second), freePort()));
		Stacks first = (Stacks) LocateRegistry.getRegistry("localhost", registryPort).lookup("first");

		String[][] seen = first.stacks();

		String caller = getClass().getName() + ".remoteCallsSeeTheStacksOfTheirCallers";
		// The first hop sees the test method in its caller's stack.
		assertTrue(Arrays.asList(seen[0]).contains(caller));
		List<String> secondSeen = Arrays.asList(seen[1]);
		int hop = secondSeen.indexOf(Hop.class.getName() + ".stacks");
		// The second hop's caller stack has Hop.stacks newer than the test method, so stacks
		// travel across both hops.
		assertTrue(secondSeen.toString(), hop >= 0 && hop < secondSeen.indexOf(caller));
	}

	@Test
	public void exceptionPortConnectionsCarryNoHeader() throws Exception {
		int port = freePort();
		// Set before the sockets are made, since getRMIExceptionPort reads the property on each
		// call.
		System.setProperty("zenmefen.distribution.rmiexceptionport", String.valueOf(port));
		ZenmefenSocketFactory factory = new ZenmefenSocketFactory();
		try (ServerSocket server = factory.createServerSocket(port);
				Socket client = factory.createSocket("localhost", port);
				Socket served = server.accept()) {
			exchange(client.getOutputStream(), "ping");
			// The first four bytes each end reads are the payload itself, so no header precedes
			// it.
			assertArrayEquals("ping".getBytes(), served.getInputStream().readNBytes(4));
			exchange(served.getOutputStream(), "pong");
			assertArrayEquals("pong".getBytes(), client.getInputStream().readNBytes(4));
		} finally {
			System.clearProperty("zenmefen.distribution.rmiexceptionport");
		}
	}

	private static void exchange(OutputStream out, String text) throws Exception {
		out.write(text.getBytes());
		out.flush();
	}

	@Test(expected = InvalidClassException.class)
	public void headerWithClassOutsideWhitelistIsRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new HashMap<String, String>());
		}
		// The constructor reads the header at once; a HashMap in it throws InvalidClassException.
		new ZenmefenInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}
}
