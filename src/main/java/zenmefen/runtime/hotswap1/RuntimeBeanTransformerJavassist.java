/*
 * Inserts, through Javassist, a call of Connector.trap with "class.method" and the argument array
 * $args at the start of each declared overload of the named method that has a body.
 */
package zenmefen.runtime.hotswap1;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * Inserts the call of Connector.trap at the start of the methods that a connector names.
 */
public class RuntimeBeanTransformerJavassist {

  public void transform(CtClass ctclass, String methodname) throws Exception {
    CtMethod[] methods = ctclass.getDeclaredMethods(methodname);
    if (methods.length == 0) {
      // A name with no declared method at all fails instead of being skipped.
      throw new NotFoundException(ctclass.getName() + "." + methodname);
    }
    for (int i = 0; i < methods.length; i++) {
      int modifiers = methods[i].getModifiers();
      if (!Modifier.isAbstract(modifiers) && !Modifier.isNative(modifiers)) {
        // The inserted name has no parameter annotation, since trap compares it with targets whose
        // annotation was removed.
        methods[i].insertBefore("zenmefen.runtime.connector.Connector.trap(\""
            + ctclass.getName() + "." + methodname + "\", $args);");
      }
    }
  }
}
