package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Flat;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Locale;
import java.util.Set;

/**
 * Environment the schema conversion works in; also handles errors.
 */
public interface Context
{
    /**
     * Default prefix placed before attribute names; the implementation falls back to it whenever
     * no prefix has been set.
     */
    public static final String ATTR_PREFIX = "@";

    // Interface for initializing the context information.
    public void setNamespace(Namespace ns);
    public void setNSPackage(NSPackage pkg);
    public void setInterfaceName(String ifcName);
    public void setRecordName(String recordName);
    public void setAttributePrefix(String prefix);
    public void setURIReferencePrefixPairs(IData uriPrefixPairs);
    /**
     * The implementation may add names of substituting elements to this set, so the set passed in
     * can grow during conversion.
     */
    public void setRepeatingQNames(HashSet repeatingQNames);
    public void setLocale(Locale locale);
    public void setSchemas(Schema[] schemas);
    public void setUseNCNameDecoder(boolean decode);
    public void setCreateDocsForTypes(boolean doIt);
    public void setCreateAllElementRefsAsDocs(boolean doIt);

    /**
     * Is called to do substitution group reference resolution.
     * Returns the elements that may substitute for the given element,
     * or null if there are none.
     */
    public Set<WmElement> getElementsSubstitutableFor(QName elementName);

    /**
     * If called without CreateDocsForTypes set, just returns null.
     * Use this to see if a complextype is extended within the given (collection)
     * of schemas to find those subtypes.
     */
    public java.util.HashSet<QName> getExtended(QName typeName);

    /**
     * Each entity in extended can have a substitution group based on their type
     * hierarchy. If there are two, one will be a subtype of the other. So the
     * more derived will have the longest substit group name. Just give me the element
     * on the switch case and I will figure out which element to use for the name
     * of the substitution group.
     */
    public String computeSubstitutionGroupName(WmElement casedElement);

    /**
     * Find the target that sources an element ref
     */
    public WmElement retrieveElement(QName elementRefName);

    /**
     * Is substitution group generation enabled?
     */
    public boolean subsGroupsEnabled();

    /**
     * @return true if generating documents for all types is enabled
     */
    public boolean genAllTypes();

    // Interface for accessing the context information.
    public Namespace getNamespace();
    public NSPackage getNSPackage();
    public String getInterfaceName();
    public String getRecordName();
    public String getAttributePrefix();
    /**
     * Gives the prefix bound to a namespace URI, or null when neither the supplied pairs nor the
     * built-in defaults know it.
     */
    public String resolveURIReferenceToPrefix(String uriReference);
    public IData getPrefixURIReferencePairs();
    public boolean isRepeatingQName(QName elementName);
    public Locale getLocale();
    public Schema[] getSchemas();
    public boolean useNCNameDecoder();
    public boolean createDocsForTypes();
    public boolean createAllElementRefsAsDocs();
    public Flat getCurrentFlatModel();
    /**
     * Only one flat model is held at a time; setting a new one replaces the previous one.
     */
    public void setCurrentFlatModel(Flat currFlat);
    public void addUsedPrefixURIPair(String usedPrefix, String xmlns);
    public IData getUsedPrefixURIPairs();

    // Records collected during conversion.
    public void addNamespaceRecord(NSRecord record);
    public NSRecord[] namespaceRecords();
    public boolean containsRemoteRecord(String remoteRecordName);
    public void putRemoteRecord(String remoteRecordName, NSRecord remoteRecord);
    public NSRecord getRemoteRecord(String remoteRecordName);
    /**
     * A single flag with no counting, so nested set/reset calls share it and the first reset
     * clears it.
     */
    public void setCreatingRemoteRecord();
    public void resetCreatingRemoteRecord();
    public boolean isCreatingRemoteRecord();
    /**
     * Type records are kept apart from remote records, so the same name may be present in both.
     */
    public boolean containsTypeRecord(String remoteRecordName);
    public void putTypeRecord(String remoteRecordName, NSRecord remoteRecord);
    public NSRecord getTypeRecord(String remoteRecordName);
    public void updateExtended(WmComplexTypeRef type);
    public java.util.HashSet<QName> getGeneratedTypes();
    /**
     * Call after setSchemas and setCreateDocsForTypes; getExtended reads the map this fills.
     */
    public void buildTypeDerivationMap();

    // Error handling.
    public void addError(String errorCode, String errorMessage);
    public void addError(String errorCode, LocalizedMessage errorMessage);
    /**
     * Returns null rather than an empty array when no error has been added.
     */
    public IData[] getErrors();
    public boolean isSuccessful();
}
