package zenmefen.test.hotswap1;

import zenmefen.runtime.connector.Connector;

/**
 * Names Program's methods, a method of a java.* class and a method that does not exist.
 */
public class TestConnector extends Connector {

  public String[] getTargetMethods() {
    return new String[] {"zenmefen.test.hotswap1.Program.work(java.lang.String)",
        "zenmefen.test.hotswap1.Program$Later.call", "java.lang.String.trim",
        "zenmefen.test.hotswap1.Program.missing"};
  }

  public void execute(String classnamemethod, Object[] args) {
    System.out.println("trap " + classnamemethod + " " + args[0]);
  }
}
