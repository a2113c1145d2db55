package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 *	An utility class having functions useful for namespace based processing.
 */
public class NamespaceUtil
{
	public static final String ATTR_PRIFIX = "@";
	public static final String COLON	   = ":";

	/**
	 * Converts a NSField object into an IData with all the namespace
	 * declarations required to encode a SOAP Body element.
	 * <p>
	 * The field itself and all fields below it are visited depth-first;
	 * record references are resolved and each referenced document type
	 * is visited only once.
	 *
	 * @param	field	NSField whose namespace declarations will be returned as an IData
	 * @return					IData with namespace declarations
	 */
	public static IData getNsDecls(NSField field)
	{
		// Keys are full names of referenced document types; this stops a type that refers to
		// itself, directly or through others, from recursing forever.
		Map alreadyVisitedFields = new HashMap();
		// Maps namespace URI to the last prefix bound to it, so a later field with the same URI
		// overrides an earlier prefix.
		Map reverseNsDecls		 = new HashMap();

		IData nsDecls = IDataFactory.create();
		IDataCursor nsDeclsCursor = nsDecls.getCursor();

		if(field != null) {
			// add a declaration for the body element itself
			String fname = field.getName();
			Name xmlns = null;
			if(fname != null) {
				int colpos = fname.indexOf(COLON);
				String prefix = null;
				if(colpos != -1) {
					prefix = fname.substring(0, colpos);
					// Attribute field names carry a leading "@", so "@tns:id" yields prefix "tns",
					// the same prefix as the element "tns:id".
					if(prefix.startsWith(ATTR_PRIFIX)) {
						prefix = prefix.substring(1);
					}
				}
				// add a declaration for the namespace of the body element
				xmlns = field.getXmlNamespace();
				// Records with no field-level namespace fall back to the namespace of their
				// universal name.
				if(xmlns == null && field instanceof NSRecord) {
					QName qxmlns = ((NSRecord)field).getUniversalName();
					if(qxmlns != null) {
						xmlns = qxmlns.getNamespaceName();
					}
				}

				// A name without a colon gives no prefix, so nothing is declared here; the
				// namespace is still declared under the serialization root prefix after the walk.
				if(prefix != null && xmlns != null) {
					IDataUtil.put(nsDeclsCursor, prefix, xmlns.toString());
					reverseNsDecls.put(xmlns.toString(), prefix);
				}
			}
			
			// collect declarations for all the fields below
			if (field instanceof NSRecordRef) {
				getNsDeclsRecursively(((NSRecordRef)field).getNSRecord(),
									  nsDecls,
									  nsDeclsCursor,
									  alreadyVisitedFields,
									  ((NSRecordRef)field).getTargetName().getFullName(),
									  reverseNsDecls);
			} else if (field instanceof NSRecord) {
				getNsDeclsRecursively((NSRecord)field,
									  nsDecls,
									  nsDeclsCursor,
									  alreadyVisitedFields,
									  null,
									  reverseNsDecls);
			}

			// make sure the body element's namespace is declared, under the serialization root prefix if it has none
			if(xmlns != null) {
				// When a nested field already declared this namespace under its own prefix, that
				// prefix is kept, so the body element and its descendants share one binding.
				if(reverseNsDecls.containsKey(xmlns.toString())) {
					IDataUtil.put(nsDeclsCursor, (String)reverseNsDecls.get(xmlns.toString()), xmlns.toString());
				} else {
					// Only reached when no field in the tree declared a prefix for this namespace,
					// e.g. a body record in "urn:x" with an unprefixed name is bound as
					// ser-root="urn:x".
					IDataUtil.put(nsDeclsCursor, SoapConstants.DEFAULT_SERIALIZATION_ROOT_PREFIX, xmlns.toString());
					reverseNsDecls.put(xmlns.toString(), SoapConstants.DEFAULT_SERIALIZATION_ROOT_PREFIX);
				}
			}
		}

		// The cursor is released before return; nsDecls itself stays usable by the caller.
		nsDeclsCursor.destroy();

		return nsDecls;
	}

	/**
	 * Adds to the provided IData any namespace declarations the record's
	 * fields provide, then goes in depth-first order through any subfields
	 * of the record that are records themselves, resolving record refs
	 * as well.
	 *
	 * @param ns	NSRecord to visit
	 * @param nsDecls		IData containing namespace declarations for
	 *						the SOAP body element
	 * @param nsDeclsCursor	Cursor to nsDecls
	 */
	private static void getNsDeclsRecursively(NSRecord ns, IData nsDecls, IDataCursor nsDeclsCursor,
							Map alreadyVisitedFields, String docType, Map reverseNsDecls)
	{
		if(ns == null) {
			return;
		}
		// Only record references pass a docType, so inline records are walked every time while a
		// referenced type is walked once per call of getNsDecls.
		if(docType != null) {
			// do not proceed to record if it is already visited
			if(alreadyVisitedFields.containsKey(docType) == true){
				return;
			}else{
				// remember the document type so that it is not visited again
				alreadyVisitedFields.put(docType, docType);
			}
		}

		// add a declaration for each field
		int nfields = ns.getFieldCount();
		for(int f=0; f < nfields; ++f) {
			// Null fields and fields without a name are skipped but their position is still
			// counted.
			NSField field = ns.getField(f);
			
			if(field != null) {
				String fname = field.getName();
				if(fname != null) {
				    int colpos = fname.indexOf(COLON);
					String prefix = null;
					if(colpos != -1) {
						prefix = fname.substring(0, colpos);
						if(prefix.startsWith(ATTR_PRIFIX)) {
							prefix = prefix.substring(1);
						}
					}
					Name xmlns = field.getXmlNamespace();

					if(prefix != null && xmlns != null) {
						// A prefix seen twice keeps the namespace of the last field visited in
						// depth-first order.
						IDataUtil.put(nsDeclsCursor, prefix, xmlns.toString());
						reverseNsDecls.put(xmlns.toString(), prefix);
					}
				}
				
				// collect declarations for all the field's fields
				if (field instanceof NSRecordRef) {
					getNsDeclsRecursively(((NSRecordRef)field).getNSRecord(),
										  nsDecls,
										  nsDeclsCursor,
										  alreadyVisitedFields,
										  ((NSRecordRef)field).getTargetName().getFullName(),
										  reverseNsDecls);
				} else if (field instanceof NSRecord) {
					getNsDeclsRecursively((NSRecord)field,
										  nsDecls,
										  nsDeclsCursor,
										  alreadyVisitedFields,
										  null,
										  reverseNsDecls);
				}
			}
		}
	}
}
