package iaik.security.ssl;

import java.util.ArrayList;

/**
 * Stand-in for the IAIK library's ordered list of cipher suites (see the README, Stand-ins).
 * A suite is in the list at most once.
 */
public class CipherSuiteList {

  private final ArrayList<CipherSuite> suites = new ArrayList<>();

  public CipherSuiteList() {
  }

  /**
   * A list of every suite this library knows; the selector is not looked at, since the stand-in
   * has one group of suites only.
   */
  public CipherSuiteList(int selector) {
    add(CipherSuite.CS_RSA);
    add(CipherSuite.CS_RSA_EXPORT);
    add(CipherSuite.CS_RSA_EXPORT1024);
    add(CipherSuite.CS_DH);
  }

  public CipherSuiteList(CipherSuite[] list) {
    add(list);
  }

  public int size() {
    return suites.size();
  }

  public CipherSuite elementAt(int i) {
    return suites.get(i);
  }

  public void add(CipherSuite suite) {
    if (suite != null && !suites.contains(suite))
      suites.add(suite);
  }

  public void add(CipherSuite[] list) {
    if (list != null)
      for (CipherSuite suite : list)
        add(suite);
  }

  public void remove(CipherSuite suite) {
    suites.remove(suite);
  }

  public CipherSuite[] toArray() {
    return suites.toArray(new CipherSuite[0]);
  }

  /**
   * Drops the suites this implementation cannot offer (see {@link CipherSuite}).
   */
  public void ensureAvailable() {
    suites.removeIf(s -> !s.isAvailable());
  }
}
