package zenmefen.runtime.connector;

import zenmefen.runtime.hotswap1.HotSwap;

import java.util.Vector;

/**
 * A connector names methods of the running program; once HotSwap has hot swapped them, each
 * call of such a method runs execute first.
 */
public abstract class Connector {

  private static Vector connectors = new Vector();

  public Connector() {
    connectors.add(this);
  }

  /**
   * "classname.method" names; a method name may carry an annotation such as "(int)".
   */
  public abstract String[] getTargetMethods();

  public abstract void execute(String classnamemethod, Object[] args);

  /**
   * Called at the start of each hot swapped method.
   */
  public static void trap(String classnamemethod, Object[] args) {
    for (int i = 0; i < connectors.size(); i++) {
      Connector connector = (Connector) connectors.get(i);
      String[] targets = connector.getTargetMethods();
      for (int j = 0; j < targets.length; j++) {
        if (HotSwap.removeAnnotation(targets[j]).equals(classnamemethod)) {
          connector.execute(classnamemethod, args);
          break;
        }
      }
    }
  }
}
