package com.wm.lang.wsdl;

/**
 * A service of a WSD. Descriptors generate their services through wsdl4j,
 * so the WSDs they hand to the generator hold none.
 */
public class Service {
}
