package com.wm.lang.wsdl;

/**
 * An extension element of a WSD. Descriptors hand the generator none.
 */
public class ExtendedElement {
}
