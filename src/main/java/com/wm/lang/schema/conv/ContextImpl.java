/*
 * Holds the state that one schema conversion shares among its builders: settings passed in by the
 * caller, records and errors gathered during the run, and indexes built from the schemas. The
 * setters are meant to be called first; setSchemas in particular has to come before
 * buildTypeDerivationMap, getElementsSubstitutableFor and retrieveElement, which all read the
 * schema array. Lookups fall back to defaults where one exists: the "@" attribute prefix, and a
 * built-in URI-to-prefix table behind the caller's table. retrieveElement also replaces the
 * URI-to-prefix table with the one from the schema where it finds the element, so later prefix
 * lookups depend on the last element retrieved. Errors are kept in a list, and isSuccessful is
 * true only while that list is empty.
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Flat;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Environment the schema conversion works in; also handles errors.
 */
public class ContextImpl implements Context
{
    private static final boolean debug       = false;

    /**
     * Built once per class load and shared by all instances; resolveURIReferenceToPrefix and
     * getPrefixURIReferencePairs consult it after the per-instance table.
     */
    static final Hashtable _defaultURIReferencePrefixPairs = createDefaultURIReferencePrefixPairs();

    // These properties are turned off by default, use these exact
    // strings and set them to true.
    private static final String PROPERTY_ENABLE_SUBS_GROUPS    = "watt.core.schema.generateSubstitutionGroups";
    private static final String PROPERTY_GEN_ALL_TYPES         = "watt.core.schema.generateAllTypeDocuments";

    String _ifcName;
    String _recordName;
    String _attrPrefix;
    Namespace _ns;
    NSPackage _pkg;
    /**
     * Supplied by the caller and not copied; getElementsSubstitutableFor adds QNames to this same
     * set.
     */
    HashSet _repeatingQNames;
    Locale _locale;
    Schema[] _schemas;
    boolean _useNCNameDecoder;
    boolean _createDocsForTypes;
    boolean _genSubs;
    boolean _genAllTypes;
    boolean _genAllElementRefs;

    /**
     * NSRecord values in the order addNamespaceRecord received them; namespaceRecords returns them
     * in that order.
     */
    Vector _records;
    /**
     * Keyed by namespace URI with the prefix as value, which is the reverse of the IData that
     * getPrefixURIReferencePairs returns.
     */
    Hashtable _uriReferencePrefixPairs;
    /**
     * Keyed by prefix with the URI as value, filled only through addUsedPrefixURIPair.
     */
    IData _usedUriPrefixPairs;

    // Remote records
    Hashtable _remoteRecords;

    // Remote record stuff for types
    Hashtable _typeRecords;

    // Global type creation control stuff
    java.util.HashSet<QName> _extendedTypes;

    // derivation index
    // super type to the types derived from it
    HashMap<QName, java.util.HashSet<QName>> _derivedTypeIndex;


    /**
     * Each entry is a Values holding the keys errorCode and errorMessage.
     */
    Vector _errors;     // We're supporting multiple errors

    /**
     * Stays null until the first call to getElementsSubstitutableFor; non-null means the index has
     * been built.
     */
    Map<QName, Set<WmElement>> _substitutionGroups = null;

    Flat _currentFlatModel;
    boolean _creatingRemoteRecord;


    /**
     * Package-private, so instances come from code in this package. Every collection is created
     * here, so the getters for records and errors never see null, while the settings stay null or
     * false until a setter is called.
     */
    ContextImpl()
    {
        _records = new Vector();
        _uriReferencePrefixPairs = new Hashtable();
        _usedUriPrefixPairs = IDataFactory.create();
        _remoteRecords = new Hashtable();
        _typeRecords = new Hashtable();
        _extendedTypes = new java.util.HashSet<QName>();
        _derivedTypeIndex = new HashMap<QName, java.util.HashSet<QName>>();
        _errors = new Vector();

        // Boolean(String) is true only for "true" in any case, so a missing or differently spelled
        // property leaves substitution groups off.
        _genSubs = new Boolean(System.getProperty(PROPERTY_ENABLE_SUBS_GROUPS, "false")).booleanValue();
        // No default is passed; a missing property gives null, and Boolean(null) is false.
        _genAllTypes = new Boolean(System.getProperty(PROPERTY_GEN_ALL_TYPES)).booleanValue();
    }


    public void setNamespace(Namespace ns)
    {
        _ns = ns;
    }

    public void setNSPackage(NSPackage pkg)
    {
        _pkg = pkg;
    }

    public void setInterfaceName(String ifcName)
    {
        _ifcName = ifcName;
    }

    public void setRecordName(String recordName)
    {
        _recordName = recordName;
    }

    public void setAttributePrefix(String attrPrefix)
    {
        _attrPrefix = attrPrefix;
    }

    public void setLocale(Locale locale)
    {
        _locale = locale;
    }

    public void setSchemas(Schema[] schemas)
    {
        _schemas = schemas;
    }

    public void setUseNCNameDecoder(boolean use)
    {
        _useNCNameDecoder = use;
    }

    public void setCreateDocsForTypes(boolean create)
    {
        _createDocsForTypes = create;
    }

    public boolean subsGroupsEnabled()
    {
        return _genSubs;
    }

    public boolean genAllTypes()
    {
        return _genAllTypes;
    }

    public void setCreateAllElementRefsAsDocs(boolean flag)
    {
        _genAllElementRefs = flag;
    }

    /**
     * A null argument keeps the current table. Otherwise the table is cleared first, so the new
     * pairs replace the old ones instead of merging with them.
     */
    public void setURIReferencePrefixPairs(IData idata)
    {
        if (idata == null)
        {
            return;
        }

        _uriReferencePrefixPairs.clear();
        IDataCursor cursor = idata.getCursor();
        while(cursor.next())
        {
            // Hashtable rejects null keys and values, so a null entry in the IData throws here.
            _uriReferencePrefixPairs.put(cursor.getKey(), cursor.getValue());
        }
    }

    public void setRepeatingQNames(HashSet repeatingQNames)
    {
        _repeatingQNames = repeatingQNames;
    }

    public Namespace getNamespace()
    {
        return _ns;
    }

    public NSPackage getNSPackage()
    {
        return _pkg;
    }

    public String getInterfaceName()
    {
        return _ifcName;
    }

    public String getRecordName()
    {
        return _recordName;
    }

    /**
     * Falls back to the interface's "@" prefix until setAttributePrefix is given a non-null value.
     */
    public String getAttributePrefix()
    {
        if (_attrPrefix != null)
        {
            return _attrPrefix;
        }
        else
        {
            return ATTR_PREFIX;
        }
    }


    public Locale getLocale()
    {
        return _locale;
    }

    public Schema[] getSchemas()
    {
        return _schemas;
    }

    public boolean useNCNameDecoder()
    {
        return _useNCNameDecoder;
    }

    public boolean createDocsForTypes()
    {
        return _createDocsForTypes;
    }

    public boolean createAllElementRefsAsDocs()
    {
        return _genAllElementRefs;
    }

    /**
     * Tries the caller's table first, then the built-in one, so a caller pair overrides a default
     * for the same URI. Returns null for a null or unknown URI.
     */
    public String resolveURIReferenceToPrefix(String xmlns)
    {
        if (xmlns != null)
        {
            String prefix = (String)_uriReferencePrefixPairs.get(xmlns);
            if (prefix == null)
            {
                prefix = (String)_defaultURIReferencePrefixPairs.get(xmlns);
            }

            return prefix;
        }

        return null;
    }

    /**
     * Returns <prefix, xmlns> IData object.
     */
    public IData getPrefixURIReferencePairs()
    {
        // Sized as the sum of both tables, so a URI present in both gets two rows: first the
        // caller's pair, then the default pair.
        Object[][] table = new Object[_uriReferencePrefixPairs.size() + _defaultURIReferencePrefixPairs.size()][2];
        Enumeration uris;
        Object uri;
        int i = 0;

        for (uris = _uriReferencePrefixPairs.keys() ; uris.hasMoreElements() ; )
        {
            uri = uris.nextElement();
            table[i][0] = _uriReferencePrefixPairs.get(uri);
            table[i++][1] = uri;
        }
        for (uris = _defaultURIReferencePrefixPairs.keys() ; uris.hasMoreElements() ; )
        {
            uri = uris.nextElement();
            table[i][0] = _defaultURIReferencePrefixPairs.get(uri);
            table[i++][1] = uri;
        }

        return IDataFactory.create(table);
    }

    /**
     * Records a prefix and its URI under the prefix key in the shared IData that
     * getUsedPrefixURIPairs returns.
     */
    public void addUsedPrefixURIPair(String prefix, String uri)
    {
        IDataCursor idc = _usedUriPrefixPairs.getCursor();
        IDataUtil.put(idc, prefix, uri);
    }

    public IData getUsedPrefixURIPairs()
    {
        return _usedUriPrefixPairs;
    }

    /**
     * Returns false while no set has been given, instead of failing on null.
     */
    public boolean isRepeatingQName(QName name)
    {
        if (_repeatingQNames != null)
        {
            return _repeatingQNames.contains(name);
        }

        return false;
    }


    public Flat getCurrentFlatModel()
    {
        return _currentFlatModel;
    }

    public void setCurrentFlatModel(Flat flat)
    {
        _currentFlatModel = flat;
    }


    /**
     * Returns a new array on each call, so changing it does not affect the stored list.
     */
    public NSRecord[] namespaceRecords()
    {
        NSRecord[] recordArray = new NSRecord[_records.size()];
        _records.copyInto(recordArray);
        return recordArray;
    }

    public void addNamespaceRecord(NSRecord record)
    {
        _records.addElement(record);
    }

    public boolean containsRemoteRecord(String remoteRecordName)
    {
        return _remoteRecords.containsKey(remoteRecordName);
    }

    public void putRemoteRecord(String name, NSRecord remoteRecord)
    {
        _remoteRecords.put(name, remoteRecord);
    }

    public NSRecord getRemoteRecord(String name)
    {
        return (NSRecord)_remoteRecords.get(name);
    }

    public boolean containsTypeRecord(String remoteRecordName)
    {
        return _typeRecords.containsKey(remoteRecordName);
    }

    public void putTypeRecord(String name, NSRecord remoteRecord)
    {
        _typeRecords.put(name, remoteRecord);
    }

    public NSRecord getTypeRecord(String name)
    {
        return (NSRecord)_typeRecords.get(name);
    }

    /**
     * Collects the type's QName in the set that getGeneratedTypes returns; the set ignores
     * duplicates.
     */
    public void updateExtended(WmComplexTypeRef type)
    {
        QName typeName = type.getQName();
        _extendedTypes.add(typeName);
    }

    public java.util.HashSet<QName> getGeneratedTypes()
    {
        // Returns the live set rather than a copy.
        return _extendedTypes;
    }

    public java.util.HashSet<QName> getExtended(QName type)
    {
        // Null when buildTypeDerivationMap has not filled the index, exited early, or found no
        // type derived from this one.
        return _derivedTypeIndex.get(type);
    }

    public void setCreatingRemoteRecord()
    {
        _creatingRemoteRecord = true;
    }

    public void resetCreatingRemoteRecord()
    {
        _creatingRemoteRecord = false;
    }

    public boolean isCreatingRemoteRecord()
    {
        return _creatingRemoteRecord;
    }

    // Maps each super type to the complex types derived from it.
    public void buildTypeDerivationMap()
    {
        // Without type documents there is nothing to index, so getExtended keeps returning null.
        if (!_createDocsForTypes)
        {
            return;
        }

        // When every type gets a document the index is not needed and stays empty.
        if (_genAllTypes)
        {
            return;
        }

        Name ANY_TYPE = Name.create("anyType");

        // Reads _schemas directly, so setSchemas must have been called before this.
        for (int i = 0; i < _schemas.length; i++)
        {
            Schema s = _schemas[i];

            for (java.util.Enumeration e = s.types(); e.hasMoreElements(); )
            {
                ContentType ct = (ContentType)e.nextElement();
                if (ct.getType() == ContentType.COMPLEX)
                {
                    WmComplexType wmct = (WmComplexType)ct;
                    // The hierarchy set lists the QNames of the type's ancestors. Example: B
                    // extends A, which extends anyType, so B's set is {B, A, anyType}; B itself
                    // and anyType are skipped, and the index gains A -> {B}.
                    HashSet hs = wmct.getTypeHeirarchy();
                    QName us = wmct.getQName();

                    if (hs == null)
                    {
                        continue;
                    }

                    Iterator hsi = hs.iterator();
                    while (hsi.hasNext())
                    {
                        QName superType = (QName)hsi.next();

                        // Skip the type itself and anyType
                        if (superType == us || superType.getLocalName() == ANY_TYPE)
                        {
                            continue;
                        }

                        java.util.HashSet<QName> derivedTypes = _derivedTypeIndex.get(superType);
                        if (derivedTypes == null)
                        {
                            derivedTypes = new java.util.HashSet<QName>();
                            _derivedTypeIndex.put(superType, derivedTypes);
                        }
                        derivedTypes.add(us);
                    }
                }
            }
        }
    }

    // The substitution group index is built from all schemas on first use.
    public Set<WmElement> getElementsSubstitutableFor(QName headElementName)
    {
        // The index is built from _schemas only on the first call; schemas set after that are not
        // indexed.
        if (_substitutionGroups == null)
        {
            _substitutionGroups = new HashMap<QName, Set<WmElement>>();

            for (Schema eachSchema : _schemas)
            {
                for (WmElement eachElement : eachSchema.getElements())
                {
                    // An element with substitution heads is added once under each head it can
                    // replace.
                    if (eachElement.getSubstitutableFor() != null)
                    {
                        for (Iterator it = eachElement.getSubstitutableFor().iterator(); it.hasNext(); )
                        {
                            QName substitutableElementName = (QName)it.next();

                            Set<WmElement> substitutingElements = _substitutionGroups.get(substitutableElementName);

                            if (substitutingElements == null)
                            {
                                substitutingElements = new java.util.HashSet<WmElement>();
                                _substitutionGroups.put(substitutableElementName, substitutingElements);
                            }

                            substitutingElements.add(eachElement);

                            // A substitute for a repeating element repeats as well
                            if (isRepeatingQName(substitutableElementName))
                            {
                                _repeatingQNames.add(eachElement.getQName());
                            }
                        }
                    }
                }
            }
        }

        // Null when no element names this head, not an empty set.
        return _substitutionGroups.get(headElementName);
    }

    public String computeSubstitutionGroupName(WmElement element)
    {
        // Without a head there is no group name, so null is returned.
        if (element.getSubstitutableFor() == null || element.getSubstitutableFor().size() == 0)
        {
            return null;
        }
        else if (element.getSubstitutableFor().size() == 1)
        {
            // With a single head, that head's display name is the group name.
            return ((QName)element.getSubstitutableFor().iterator().next()).toDisplayString();
        }
        else
        {
            // Picks the head whose own head count is one less than this element's. Example: C can
            // replace {B, A} and B can replace {A}; B has 1 = 2 - 1 head, so "B" is returned. Each
            // retrieveElement call also replaces the URI-to-prefix table.
            for (Iterator it1 = element.getSubstitutableFor().iterator(); it1.hasNext(); )
            {
                QName substitutableElementName = (QName)it1.next();
                WmElement substitutableElement = retrieveElement(substitutableElementName);

                if (substitutableElement != null && substitutableElement.getSubstitutableFor() != null && substitutableElement.getSubstitutableFor().size() == element.getSubstitutableFor().size() - 1)
                {
                    return substitutableElementName.toDisplayString();
                }
            }
        }

        // Reached when several heads exist but none has exactly one head fewer.
        return null;
    }


    public WmElement retrieveElement(QName elementName)
    {
        Namespace ns = getNamespace();
        Schema[] schemaArray = getSchemas();
        String xmlns = elementName.getNamespace();
        NSName[] qnames;
        int index;
        WmElement element = null;
        NSSchema schema = null;

        // A namespace-qualified name is looked up through SchemaRegistry and the Namespace from
        // setNamespace, which must not be null here.
        if (xmlns != null)
        {
            qnames = SchemaRegistry.resolve(xmlns);
            if (qnames != null)
            {
                for (index = 0; index < qnames.length; index++)
                {
                    // Nodes that are missing or are not NSSchema are skipped; the first schema
                    // that holds the local name is used.
                    NSNode node = ns.getNode(qnames[index]);
                    if (node != null)
                    {
                        if (node.getNodeTypeObj().equals(NSSchema.TYPE))
                        {
                            schema = (NSSchema)node;
                            element = schema.getElement(elementName.getNCName());
                            if (element != null)
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }
        else if (schemaArray != null)
        {
            // If no namespace was specified, search in the schemas
            // with no target namespace (the 'default' namespace)
            for(int i=0; i<schemaArray.length; i++)
            {
                // A name without a namespace is only looked up in the given schemas that have no
                // target namespace.
                if(schemaArray[i].getTargetNamespace() == null)
                {
                    element = schemaArray[i].getElement(elementName.getNCName());
                    if (element != null)
                    {
                        // Each array entry is cast to NSSchema so its prefix pairs can be read
                        // below.
                        schema = (NSSchema)schemaArray[i];
                        break;
                    }
                }
            }
        }

        if (element != null)
        {
            // A side effect: the caller's URI-to-prefix table is replaced by this schema's pairs,
            // or kept if the schema returns null.
            setURIReferencePrefixPairs(schema.getURIReferencePrefixPairs());
        }

        return element;
    }


    /**
     * Fills the built-in fallback table behind the caller's table, keyed by namespace URI with the
     * prefix as value.
     */
    private static final Hashtable createDefaultURIReferencePrefixPairs()
    {
        Hashtable _default = new Hashtable();

        _default.put("http://www.w3.org/XML/1998/namespace", "xml");
        _default.put("urn:uuid:C2F41010-65B3-11d1-A29F-00AA00C14882/", "dt");

        return _default;
    }


//
// Error handling.
//

    public void addError(String errorCode, String errorMessage)
    {
        Object[][] o = { {"errorCode", errorCode}, {"errorMessage", errorMessage} };
        Values error = new Values(o);
        _errors.addElement(error);
    }

    public void addError(String errorCode, LocalizedMessage errorMessage)
    {
        // The message text is produced with the locale from setLocale at the moment the error is
        // added; a later setLocale does not change it.
        Object[][] o = { {"errorCode", errorCode}, {"errorMessage", errorMessage.getLocalizedMessage(_locale)} };
        Values error = new Values(o);
        _errors.addElement(error);
    }

    /**
     * Returns null instead of an empty array when nothing went wrong, so callers must check for
     * null or use isSuccessful.
     */
    public IData[] getErrors()
    {
        if (_errors.isEmpty())
        {
            return null;
        }

        IData[] idataArray = new IData[_errors.size()];
        _errors.copyInto(idataArray);
        return idataArray;
    }

    public boolean isSuccessful()
    {
        return _errors.isEmpty();
    }


    // Debugging aid.
    public void dumpExtended()
    {
        java.util.Iterator<QName> i = _extendedTypes.iterator();
        while(i.hasNext())
        {
            System.out.println("init gen: " + i.next());
        }
    }
}
