package iaik.asn1.structures;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the IAIK library's algorithm identifier (see the README, Stand-ins): it only keeps
 * the names registered for an object identifier. The JDK's own providers do the signing.
 */
public class AlgorithmID {

  private static final Map<String, AlgorithmID> registered = new HashMap<>();

  private final String oid;
  private final String name;
  private final String implementationName;

  /**
   * Registers an algorithm under its object identifier, its name and its implementation name.
   */
  public AlgorithmID(String oid, String name, String implementationName) {
    this.oid = oid;
    this.name = name;
    this.implementationName = implementationName;
    synchronized (registered) {
      registered.put(oid, this);
    }
  }

  public String toString() {
    return name + " (" + oid + ", " + implementationName + ")";
  }
}
