package iaik.asn1.structures;

/**
 * Stand-in for the IAIK library's algorithm identifier (see the README, Stand-ins): an object
 * identifier with its name and implementation name. The JDK's own providers do the signing and
 * nothing looks an identifier up, so it keeps nothing.
 */
public class AlgorithmID {

  public AlgorithmID(String oid, String name, String implementationName) {
  }
}
