/*
 * Supplies the localized message templates that the schema compilers report errors with. Each key
 * constant names one row of contents. LocalizedMessage calls in the compilers pass one of these
 * keys together with the arguments that fill the {n} slots. getFacility and getContents hand the
 * facility code and the rows to the base bundle.
 */
package com.wm.lang.schema.conv.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the schema compilers and of the conversion of schemas to document types.
 */
public class ConverterMessageBundle extends B2BListResourceBundle
{
  /**
   * Each key's value is its own name, and that value must equal the first entry of exactly one row
   * in contents for a lookup to find its template.
   */
  public static final String MESSAGE_DUPLICATE_RECORD = "MESSAGE_DUPLICATE_RECORD";
  public static final String MESSAGE_ANGRY_SERVER = "MESSAGE_ANGRY_SERVER";
  public static final String MESSAGE_DUPLICATE_UNIVERSALNAME = "MESSAGE_DUPLICATE_UNIVERSALNAME";
  public static final String MESSAGE_MISSING_ROOT_ELEMENT = "MESSAGE_MISSING_ROOT_ELEMENT";
  public static final String CONTENT_TYPE_RECURSION = "CONTENT_TYPE_RECURSION";
  public static final String MESSAGE_NOT_WELL_FORMED = "MESSAGE_NOT_WELL_FORMED";
  public static final String MESSAGE_NOT_A_SCHEMA = "MESSAGE_NOT_A_SCHEMA";
  public static final String MESSAGE_UNDEFINED_COMPONENT = "MESSAGE_UNDEFINED_COMPONENT";
  public static final String MESSAGE_INVALID_SCHEMA = "MESSAGE_INVALID_SCHEMA";

  /** Return the facility code appropriate for this bundle.
   * @return the facility code used by this bundle (15, records).
   */
  public int getFacility() { return 15; }

  public Object[][] getContents() { return contents; }

  /**
   * Rows of key and template, where {n} takes the n-th argument in the order the caller passes
   * them; for example, MESSAGE_UNDEFINED_COMPONENT with "element", "tns:x" and "a.xsd" reads
   * "element tns:x is not defined (in a.xsd)".
   */
  static final Object[][] contents =
  {
    {MESSAGE_DUPLICATE_RECORD, "Document type {0} already exists"},
    {MESSAGE_ANGRY_SERVER, "Unable to register the document types: {0}"},
    {MESSAGE_DUPLICATE_UNIVERSALNAME, "Universal name {0} is already used by another document type"},
    {MESSAGE_MISSING_ROOT_ELEMENT, "Root element {0} is not declared at the top level of the schema"},
    {CONTENT_TYPE_RECURSION, "The content of {0} contains itself"},
    {MESSAGE_NOT_WELL_FORMED, "Schema {0} is not well-formed: {1}"},
    {MESSAGE_NOT_A_SCHEMA, "{0} is not an XML schema or a DTD"},
    {MESSAGE_UNDEFINED_COMPONENT, "{0} {1} is not defined (in {2})"},
    {MESSAGE_INVALID_SCHEMA, "Invalid schema {0}: {1}"},
  };
}
