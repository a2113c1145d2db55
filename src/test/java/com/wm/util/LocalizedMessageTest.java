/*
 * Checks how exceptions and journal messages take their text from resource bundles. Arguments fill
 * the placeholders in order, and apostrophes in the bundle text survive whether or not arguments
 * are given. A missing bundle or key falls back to the key followed by the arguments in brackets.
 * Journal messages with no bundle text fall back to facility.key followed by the arguments.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;

import org.junit.Test;

public class LocalizedMessageTest {

  @Test
  public void exceptionsTakeBundleTextWithArguments() {
    // Four arguments fill the four placeholders of the invalid-URI text in order.
    ServerException se = new ServerException(WSDMessageBundle.class, WSDMessageBundle.INVALID_URI_SYNTAX, "",
        new Object[] {"location", "import", "file:/a/", "b c"});
    assertEquals("Invalid WSDL; URISyntaxException - Invalid URI found in the location attribute of the import"
        + " element - BASE=file:/a/ URI=b c", se.getMessage());
    LocalizedException le = new LocalizedException(SoapCoderRuntimeExceptionBundle.class,
        SoapCoderRuntimeExceptionBundle.NCNAME, "", "a b");
    assertEquals("SOAP Message Coder cannot encode variable a b; variable does not have a valid XML name",
        le.getLocalizedMessage());
    // The bundle is named by its class name and loaded through the given class loader.
    le = new LocalizedException(WSDMessageBundle.class.getName(), WSDMessageBundle.WS_UNSUPPORTED_EXTENSION, "ext",
        getClass().getClassLoader());
    assertEquals("Unknown ExtensibleElement 'ext'", le.getMessage());
    // The bundle reports facility 92.
    assertEquals(92, new WSDMessageBundle().getFacility());
  }

  @Test
  public void apostrophesAreKeptWithAndWithoutArguments() {
    // No arguments, and the quotes around element and type remain.
    assertEquals("Cannot specify both 'element' and 'type'.",
        new ServerException(WSDMessageBundle.class, WSDMessageBundle.ELEMENT_AND_TYPE_CANNOT_COEXIST, "").getMessage());
    assertEquals("SOAP Coder: decoding error; can't get the SOAP Body from the SOAP Message", new LocalizedException(
        SoapCoderRuntimeExceptionBundle.class, SoapCoderRuntimeExceptionBundle.NO_SOAP_BODY, "", "SOAP").getMessage());
    // Message key 8 of facility 128 with three arguments; both apostrophes survive the
    // substitution.
    assertEquals("Unable to Audit Log document of type:t with id:1 as it can't be decoded. Exception:e.",
        JournalLogger.getMessage(8, 128, "t", 1, "e"));
  }

  @Test
  public void missingBundleOrKeyGivesKeyAndArguments() {
    // Key 9999 is not in the bundle, so the key and argument list are used instead.
    assertEquals("9999 [x]", new ServerException(WSDMessageBundle.class, "9999", "", "x").getMessage());
    // No bundle named no.Bundle exists, so the fallback shows the key and both arguments.
    assertEquals("no.Bundle [1, 2]", new LocalizedMessage("no.Bundle", "no.Bundle", null, new Object[] {1, 2}, null)
        .getLocalizedMessage());
    // A plain string message comes back as given.
    assertEquals("plain", new ServerException("plain").getMessage());
  }

  @Test
  public void journalLoggerTextComesFromFacilityBundle() {
    assertEquals("Ping timeout interval for srv set to 500 ms", JournalLogger.getMessage(14, 36, "srv", 500));
    // Facility 36 has no text for key 77, giving the facility.key fallback.
    assertEquals("36.77 [x]", JournalLogger.getMessage(77, 36, "x"));
    // Key 2 of facility 42 falls back the same way.
    assertEquals("42.2 [bad-enc]", JournalLogger.getMessage(2, 42, "bad-enc"));
  }
}
