package zenmefen.runtime.distribution;

/**
 * The options of the distribution part, read from system properties.
 */
public class DistributedOptions {

	private static final DistributedOptions instance = new DistributedOptions();

	public static DistributedOptions getInstance() {
		return instance;
	}

	/**
	 * The port whose connections stay unwrapped, read on every call; 0, no exception port, when
	 * zenmefen.distribution.rmiexceptionport is unset.
	 */
	public int getRMIExceptionPort() {
		return Integer.getInteger("zenmefen.distribution.rmiexceptionport", 0);
	}

}
