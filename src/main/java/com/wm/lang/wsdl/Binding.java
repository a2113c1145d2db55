package com.wm.lang.wsdl;

/**
 * A binding of a WSD. Descriptors generate their bindings through wsdl4j,
 * so the WSDs they hand to the generator hold none.
 */
public class Binding {
}
