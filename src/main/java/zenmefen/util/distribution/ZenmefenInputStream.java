package zenmefen.util.distribution;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps java.io.InputStream to deserialize RemoteInfo objects from the input
 * stream.
 */
public class ZenmefenInputStream extends ObjectInputStream {

	/**
	 * Only primitives, zenmefen.* types and these names may be resolved from the stream. Anything
	 * else a RemoteInfo graph references must be listed here.
	 */
	private static final Set<String> ACCEPTED_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Short", "java.lang.Byte", "java.lang.Boolean", "java.lang.Character",
			"java.lang.Double", "java.lang.Float", "java.lang.Enum",
			"java.util.ArrayList", "java.util.LinkedList", "java.util.Vector", "java.util.Stack"));

	public ZenmefenInputStream(final InputStream in) throws IOException {
		super(new BufferedInputStream(in));

		try {
			// The header object is read during construction, matching the RemoteInfo that
			// ZenmefenOutputStream writes first. It is stored for the thread that opens the stream.
			ZenmefenThreadCflow.setRemoteInfo((RemoteInfo) readObject());
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		final Class<?> cls = super.resolveClass(desc);
		Class<?> component = cls;
		// Arrays are checked by element type, so String[][] passes only because String is listed.
		while (component.isArray()) {
			component = component.getComponentType();
		}
		if (!component.isPrimitive() && !component.getName().startsWith("zenmefen.")
				&& !ACCEPTED_CLASSES.contains(component.getName())) {
			throw new InvalidClassException(desc.getName(), "Unexpected class in remote info stream");
		}
		return cls;
	}
}
