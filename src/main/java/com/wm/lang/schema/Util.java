package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Helpers that carry schema facts over to namespace fields.
 */
public class Util {

  /**
   * The dimensions that a SOAP-encoded array type text gives: one for each bracket pair and
   * each comma in it ("xsd:string[]" 1, "xsd:string[][]" and "xsd:string[,]" 2); 0 for null.
   */
  public static int getDimensions(String arrayType) {
    int dims = 0;
    // Counting starts at the first '[', so a text without '[' gives 0 and null gives 0. For
    // example, "xsd:int[2,3][]" counts '[', ',' and '[' for 3.
    for (int i = arrayType == null ? -1 : arrayType.indexOf('['); i >= 0 && i < arrayType.length(); i++) {
      char c = arrayType.charAt(i);
      if (c == '[' || c == ',') {
        dims++;
      }
    }
    return dims;
  }

  public static void setDimensions(NSField field, String arrayType) {
    field.setDimensions(getDimensions(arrayType));
  }

  /**
   * Notes the name of the schema type the field was made from.
   */
  public static void setSchemaTypeName(NSField field, QName typeName) {
    field.setSchemaTypeName(typeName);
  }

  /**
   * Sets the field's XML namespace; the converter's stand-in for "no namespace" gives none.
   */
  public static void setXmlNamespace(NSField field, Name namespace) {
    // Compared by identity with the shared constant, so only that exact Name instance is cleared
    // to no namespace.
    field.setXmlNamespace(namespace == W3CNamespaces.WEBM_DEFAULT_NAMESPACE ? null : namespace);
  }
}
