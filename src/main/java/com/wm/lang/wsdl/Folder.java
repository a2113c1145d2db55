package com.wm.lang.wsdl;

/**
 * A folder of a WSD. Descriptors hand the generator none.
 */
public class Folder {
}
