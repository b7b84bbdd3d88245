package zenmefen.test.hotswap1;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The program that the HotSwap tests run: work prints its arguments, then TestConnector comes in,
 * and each line of stdin goes to work and to Later.call.
 */
public class Program {

  public static void main(String[] args) throws Exception {
    work(String.join(" ", args));
    new TestConnector();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      work(line);
      Later.call(line);
    }
  }

  public static void work(String text) {
    System.out.println("work " + text);
  }

  /** Loaded at its first call, after TestConnector came in. */
  static class Later {
    static void call(String text) {
      System.out.println("later " + text);
    }
  }
}
