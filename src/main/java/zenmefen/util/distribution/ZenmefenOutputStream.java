package zenmefen.util.distribution;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Wraps java.io.OutputStream to serialize a RemoteInfo object to the outputstream. 
 */
public class ZenmefenOutputStream extends ObjectOutputStream{

	 public ZenmefenOutputStream (OutputStream o) throws IOException {
		// Each stream starts with one RemoteInfo, which the ZenmefenInputStream constructor consumes.
		super (new BufferedOutputStream(o));
		writeObject(new RemoteInfo());
	}
}
