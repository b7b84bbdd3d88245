package zenmefen.util.distribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteInfo implements Serializable {

	private List<StackInfo> stacks;

	public RemoteInfo() {
		// Copy the name stack from the RemoteInfo of the current thread.  
		if (ZenmefenThreadCflow.getRemoteInfo() != null) {
			// A copied list, so adding this hop leaves the received RemoteInfo unchanged.
			setStacks(new ArrayList<StackInfo>(ZenmefenThreadCflow.getRemoteInfo().getStacks()));
		} else {
			// Init the list
			setStacks(new ArrayList<StackInfo>());
		}
		// Add the information to track the join points after it has been sent.
		addStackInfo(new StackInfo());
	}

	public List<StackInfo> getStacks() {
		return stacks;
	}

	public void setStacks(List<StackInfo> stacks) {
		this.stacks = stacks;
	}

	public void addStackInfo(StackInfo stackInfo) {
		//NOTE: Give the element priority on the deque (as we do a copy for the previous stack).
		this.stacks.add(0, stackInfo);
	}

	/**
	 * Stacks are concatenated in list order, newest hop first.
	 */
	public String[] getRemoteStack() {
		ArrayList<String> arrayList = new ArrayList<String>();
		for (StackInfo aStackInfo : stacks) {
			arrayList.addAll(Arrays.asList(aStackInfo.getStack()));
		}
		return arrayList.toArray(new String[0]);
	}

}
