package com.wm.app.b2b.client;

import com.wm.app.b2b.client.ns.NSQuery;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSTriggerType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.Properties;

/**
 * Handles the querying and manipulating of namespace objects
 * from the remote server.
 *
 */
public class Query 
{
    /**
     * All namespace operations are delegated to this object. A NSRuntimeException it throws
     * carries the ServiceException that the wrappers rethrow.
     */
    NSQuery   nsQuery;
    /**
     * Stays 0.0 when the version cannot be determined. It is only set by the WmConnection and
     * HttpClient constructors.
     */
    double serverVersion;

    /**
     * Create a query against the server reachable through the given
     * connection. If the server reports version 3.5 or later, its
     * schema registry is refreshed; failures while doing so are ignored.
     *
     * @param ctx connection to remote server to be queried.
     */
    public Query(WmConnection ctx)
    {
	nsQuery = new NSQuery(ctx);
        try {
            WmConnectionParms parms = ctx.getConnectionParms();
            // A missing "$version" is treated as "3.6", so the schema registry refresh runs unless
            // the server reports a version below 3.5.
            String sVersion = parms.getArg("$version", "3.6");
            // A non-numeric version throws NumberFormatException here. The catch below swallows
            // it, so serverVersion stays 0.0 and no refresh happens.
            if (sVersion != null)
                serverVersion = Double.valueOf(sVersion).doubleValue();

            // Servers reporting a version below 3.5 are not asked to refresh their schema
            // registry. Any error during the refresh is ignored, so construction always succeeds.
            if (serverVersion >= 3.5)
                refreshSchemaRegistry();
        } catch (Exception ex) {}
    }

    /**
     * Create a query against the server reachable through the given
     * client. If the server reports version 3.5 or later, its
     * schema registry is refreshed; failures while doing so are ignored.
     *
     * @param ctx connection to remote server to be queried.
     */
    public Query(HttpClient ctx)
    {
	// This mirrors the WmConnection constructor, but the version is read from the link arguments
	// ("mainArgs") of the HttpClient's connection Properties, where the connect stores it.
	nsQuery = new NSQuery(ctx);
        try {
            Properties parms = (Properties) ctx.getConnectionParms().get("mainArgs");
            String sVersion = parms.getProperty("$version", "3.6");
            if (sVersion != null)
                serverVersion = Double.valueOf(sVersion).doubleValue();
            if (serverVersion >= 3.5)
                refreshSchemaRegistry();
        } catch (Exception ex) {}
    }

    /**
     * nsQuery stays null with this constructor, and serverVersion stays 0.0.
     */
    public Query ()
    {
    }

    /**
     * The version comes directly from the Context, and serverVersion is not stored. Refresh errors
     * are ignored, as in the other constructors.
     */
    public Query (Context ctx)
    {
        nsQuery = new NSQuery(ctx);
        try {
            if (ctx.getServerVersion() >= 3.5)
                refreshSchemaRegistry();
        } catch (Exception ex) {}
    }

    /**
     * Set the connection context that this query will be run
     * against.
     *
     * @param ctx connection to remote server to be queried.
     */
    public void setContext(WmConnection ctx) {
        // Retargets the existing NSQuery instead of creating a new one, so its cache carries over
        // to the new connection.
        nsQuery.setContext(ctx);
    }    

    /**
     * Set the connection context that this query will be run
     * against.
     *
     * @param ctx connection to remote server to be queried.
     */
    public void setContext(HttpClient ctx) {
        nsQuery.setContext(ctx);
    }    

    public Namespace getNamespace()
    {
        // Returns the internal NSQuery itself as a Namespace, so callers share its cache and
        // connection.
        return nsQuery;
    }
    
    /**
     * Get the root for the tree of namespace nodes on the
     * server that are available to this session.
     * <br>
     * @return namespace interface of tree of items on server;
     *         the root namespace element
     *
     * @exception ServiceException Thrown if the tool was unable to retrieve
     * the tree of remote nodes.
     */
    public NSInterface getRootNode() throws ServiceException
    {
        try {
	    return nsQuery.getRootNode();
        }
        catch (NSRuntimeException ex) {
            // Every wrapper unwraps the runtime exception and throws the ServiceException it
            // carries. Only NSRuntimeException is converted; other runtime exceptions pass through
            // unchanged.
            throw ex.se;
        }
    }

    /**
     * Create a node on the server based upon the information
     * provided in the nodeValues parameter.  The 'returns'
     * parameter will have any returned information sent back
     * from the server.
     * <br>
     * @param nodeValues information about the creation of 
     *        the new node.
     * @param nsPackage package the node is created within
     * @param returns returns sent back from the server
     * @return information about the node created 
     *
     * @exception ServiceException Thrown if the namespace element
     * could not be created. 
     */
    public NSNode createNSNode(Values nodeValues, NSPackage nsPackage, Values returns)
        throws ServiceException 
    {
        try {
	    return nsQuery.createNSNode(nodeValues, nsPackage, returns);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Return an IData tree structure that represents the 
     * contents of a namespace node.
     * @param namespaceNode namespace element to be extracted
     *        as an IData tree
     * @return tree format of information held by the node 
     *
     * @exception ServiceException Thrown if the server was unable to provide
     * the data for the namespace element.
     */
    public IData makeNode(NSNode namespaceNode)
        throws ServiceException 
    {
        try {
	    return nsQuery.makeNode(namespaceNode);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }
 
    /**
     * Return the namespace element nodes represented by
     * the given IData tree structures
     * <br>
     * @param nodeInfo IData contents of NSNode information
     * @return IData trees with all of the namespace element information
     *
     * @exception ServiceException Thrown if the server was unable to provide
     * the namespace elements in the tree format supplied
     */
    public IData makeNodes(IData nodeInfo) throws ServiceException 
    {
        try {
	    return nsQuery.makeNodes(nodeInfo);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Determine whether a namespace element is available
     * to the session with which the Query is associated.
     * <br>
     * @param nsname name of the namespace element to be used
     * @return true if an element is found; false if not
     *
     * @exception ServiceException Thrown if the server had a problem attempting
     * to determine whether the element exists or not.
     */
    public boolean nodeExists(NSName nsname) throws ServiceException
    {
        try {
	    return nsQuery.nodeExists(nsname);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }


    /**
     * Determine whether a collection of namespace elements are available
     * to the session with which the Query is associated.
     * <br>
     * @param nsnames names of the namespace elements to be used
     * @return returns for each element determining whether
     * a namespace element is found or not
     *
     * @exception ServiceException Thrown if the server had a problem attempting
     * to determine whether one (or more) of the elements exists or not.
     */
    public IData nodeExists(NSName[] nsnames) throws ServiceException
    {
        try {
	    return nsQuery.nodeExists(nsnames);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Fetch the named namespace element from the server.
     * <br>
     * @param nsname name of the namespace element to be used
     * @return local reference to resulting namespace element
     *
     * @exception ServiceException Thrown if the server was unable to retrieve
     * the specified namespace element.
     */
    public NSNode getNode(NSName nsname) throws ServiceException
    {
        try {
	    return nsQuery.getNode(nsname);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Update the namespace element on the server side to be equal
     * to the  namespace element passed in.
     * @param nsnode new namespace element that should be
     *        placed on the server
     * @param doUnlock should the newly 'put' element be
     *        automatically unlocked once the 'put' has
     *        occurred?
     *
     * @exception ServiceException Thrown if the server was unable to update
     * the specified remote namespace element.
     */
    public void putNode(NSNode nsnode, boolean doUnlock) throws ServiceException
    {
        try {
	    nsQuery.putNode(nsnode, doUnlock);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Delete the specified namespace element, removing it from the remote server.
     * @param nsnode namespace element to be deleted
     *
     * @exception ServiceException Thrown if the server was unable to delete
     * the specified remote namespace element.
     */
    public void deleteNode(NSNode nsnode) throws ServiceException
    {
        try {
	    nsQuery.deleteNode(nsnode);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Delete the specified namespace element, removing it from the remote server.
     * @param nsnode namespace element to be deleted
     * @param shouldCascade should references and artifacts be deleted as well?
     *
     * @exception ServiceException Thrown if the server was unable to delete
     * the specified namespace element.
     */
    public void deleteNode(NSNode nsnode, boolean shouldCascade)
        throws ServiceException
    {
        try {
	    nsQuery.deleteNode(nsnode, shouldCascade);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Delete a collection of namespace elements, removing them from the remote server.
     * @param nsInfo namespace elements to be deleted
     * @return returns for each element that was deleted
     *
     * @exception ServiceException Thrown if the server was unable to delete
     * the namespace elements.
     */
    public IData deleteNodes(IData nsInfo) throws ServiceException
    {
        try {
	    return nsQuery.deleteNodes(nsInfo);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    
    /**
     * Copies a namespaceNode to the specified location.
     * @param oldNSNode the namespace element to be copied.
     * @param newNSPackage namespace package that the old namespace element is being
     *        copied to
     * @param newNSName name of the copy in the new package
     * @see #moveNode moveNode
     *
     * @exception ServiceException Thrown if the server was unable to copy the
     * namespace element successfully (for whatever reason).
     */
    public void copyNode(NSNode oldNSNode, NSPackage newNSPackage, NSName newNSName) throws ServiceException 
    {
        try {
	    nsQuery.copyNode(oldNSNode, newNSPackage, newNSName);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Copies a namespace element to the specified location, with the added functionality
     * allowing the caller to specify whether the copy should cascade.
     * @param oldNSNode the namespace element to be copied.
     * @param newNSPackage namespace package that the old namespace element is being
     *        copied to
     * @param newNSName name of the copy in the new package
     * @param shouldCascade should the copy cascade?
     * @return returns from the copy
     * @see #moveNode moveNode
     *
     * @exception ServiceException Thrown if the server was unable to copy the
     * namespace element successfully (for whatever reason).
     */
    public IData copyNode(NSNode oldNSNode, NSPackage newNSPackage, NSName newNSName,
                          boolean shouldCascade)
        throws ServiceException 
    {
        try {
	    return nsQuery.copyNode(oldNSNode, newNSPackage, newNSName, shouldCascade);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Copy a collection of namespace elements based upon the instructions provided
     * in the returnData parameter.
     *
     * @param returnData a tree that holds all of the information for the various nodes
     *                   to be copied
     * @return information about the nodes that were copied
     *
     * @exception ServiceException Thrown if one or more of the namespace elements was not copied
     * successfully.
     */
    public IData copyNodes(IData returnData) throws ServiceException 
    {
        try {
	    return nsQuery.copyNodes(returnData);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Moves a namespace element to the specified location.
     * @param oldNSNode the namespace element to be moved.
     * @param newNSPackage namespace package that the old namespace element is being
     *        moved to
     * @param newNSName name of the element in the new package
     * @param preserveLockState should the lock state of the element be kept?
     * @see #copyNode copyNode
     *
     * @exception ServiceException Thrown if the server was unable to move the
     * namespace element successfully (for whatever reason).
     */
    public void moveNode(NSNode oldNSNode, NSPackage newNSPackage, NSName newNSName,
                         boolean preserveLockState) throws ServiceException 
    {
        try {
	    nsQuery.moveNode(oldNSNode, newNSPackage, newNSName, preserveLockState);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Move a collection of namespace elements based upon the instructions provided
     * in the returnData parameter.
     *
     * @param returnData a tree that holds all of the information for the various nodes
     *                   to be moved
     * @return information about the nodes that were moved
     *
     * @exception ServiceException Thrown if one or more of the namespace elements was not moved
     * successfully.
     */
    public IData moveNodes(IData returnData) throws ServiceException
    {
        try {
	    return nsQuery.moveNodes(returnData);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Exports the specified namespace element as a set of bytes.
     * @param nsnode namespace element to be exported
     * @return byte array containing the exported namespace element
     *
     * @exception ServiceException Thrown if the server was unable to export
     * the namespace element successfully (for whatever reason).
     */
    public byte[] exportNode(NSNode nsnode) throws ServiceException 
    {
        try {
	    return nsQuery.exportNode(nsnode);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Export the specified package as a set of bytes.
     * @param nsPkg package to be exported
     * @return package container as an array of bytes.
     *
     * @exception ServiceException Thrown if the server was unable to export
     * the package successfully (for whatever reason).
     */
    public byte[] exportPackage(NSPackage nsPkg) throws ServiceException 
    {
        try {
	    return nsQuery.exportPackage(nsPkg);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Creates an NSService object with the specified name in the specified
     * package.  The type of service to be created is specified by the ServiceType.
     * @param parentPackage package to hold the newly created service
     * @param serviceName name of the service to be created
     * @param serviceType type of service to be created
     * @return new service object, defaulted on creation
     * @see #createTrigger(com.wm.lang.ns.NSPackage, com.wm.lang.ns.NSName) createTrigger
     *
     * @exception ServiceException Thrown if the server was unable to create
     * the specified service successfully (for whatever reason).
     */
    public NSService createService(NSPackage parentPackage, NSName serviceName,
                                   NSServiceType serviceType)
        throws ServiceException
        {
        try {
	    return nsQuery.createService(parentPackage, serviceName, serviceType);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Creates an NSTrigger object with the specified name in the specified
     * package.  This is the same as calling the three-argument
     * method with the trigger type 'broker-trigger'.
     *
     * @param parentPackage package to hold the newly created trigger
     * @param triggerName name of the trigger to be created
     * @return NSTrigger trigger information that should be placed in
     *         the namespace
     * @see #createService(com.wm.lang.ns.NSPackage, com.wm.lang.ns.NSName, com.wm.lang.ns.NSServiceType) createService
     *
     * @exception ServiceException Thrown if the server was unable to create
     * the remote trigger successfully (for whatever reason).
     */
    public NSTrigger createTrigger(NSPackage parentPackage, NSName triggerName)
        throws ServiceException
    {
	// Equivalent to calling the three-argument form with the "broker-trigger" type.
	return createTrigger(parentPackage, triggerName,
	    NSTriggerType.create("broker-trigger"));
    }

    /**
     * Creates an NSTrigger object with the specified name in the specified
     * package, using the specified trigger type.
     *
     * @param parentPackage package to hold the newly created trigger
     * @param triggerName name of the trigger to be created
     * @param triggerType the requested trigger type
     * @return NSTrigger trigger information that should be placed in
     *         the namespace
     * @see #createService(com.wm.lang.ns.NSPackage, com.wm.lang.ns.NSName, com.wm.lang.ns.NSServiceType) createService
     *
     * @exception ServiceException Thrown if the server was unable to create
     * the remote trigger successfully (for whatever reason).
     */
    public NSTrigger createTrigger(NSPackage parentPackage,
                                   NSName triggerName,
                                   NSTriggerType triggerType)
        throws ServiceException 
    {
        try {
	    return nsQuery.createTrigger(parentPackage, triggerName, triggerType);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Creates an NSWSDescriptor object with the specified name in the specified
     * package.
     * @param parentPackage package to hold the newly created descriptor
     * @param descriptorName name of the descriptor to be created
     * @return NSWSDescriptor descriptor information that should be placed in
     *         the namespace
     *
     * @exception ServiceException Thrown if the server was unable to create
     * the web service descriptor successfully (for whatever reason).
     */
    public NSWSDescriptor createWSD(NSPackage parentPackage, NSName descriptorName)
        throws ServiceException 
    {
        try {
	    return nsQuery.createWSD(parentPackage, descriptorName);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }
    
    /**
     * Creates an NSInterface object with the specified name in the specified
     * package.
     * @param parentPackage package to hold the newly created interface
     * @param name name of the object to be created
     * @return newly created interface
     */
    public NSInterface createInterface(NSPackage parentPackage, NSName name)
    {
	// Unlike the other creators, this one catches no exception. Any NSRuntimeException reaches the
	// caller as is.
	return nsQuery.createInterface(parentPackage, name);
    }
    
    /**
     * Creates an NSPackage object with the specified name.
     * @param nsname name of the package to be created
     * @return new package object
     *
     * @exception ServiceException Thrown if the server was not able to create
     * the specified package (for whatever reason).
     * @see #getPackage(java.lang.String) getPackage
     */
    public NSPackage createPackage(String nsname)
	    throws ServiceException
    {
        try {
	    return nsQuery.createPackage(nsname);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }    

    /**
     * Returns an NSPackage object with the specified name.
     * @param pkgName name of the package to be returned
     * @return package that was fetched from the namespace 
     *
     * @exception ServiceException Thrown if the server was not able to retrieve
     * the requested namespace package successfully.
     */
    public NSPackage getPackage(String pkgName) 
	    throws ServiceException
    {   
    try {
	return nsQuery.getPackage(pkgName);
    }
    catch (NSRuntimeException ex) {
        throw ex.se;
    }
    }

    /**
     * Get all of the packages available at the root namespace
     * @return packages
     *
     * @exception ServiceException Thrown if the server was not able to determine
     * the set of namespace packages.
     */
    public NSPackage[] getAllPackages() 
        throws ServiceException {
        try {
            return nsQuery.getAllPackages();
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }
    
    /**
     * Create an array of NSNodes found within the given package.
     * @param nsPackage package required to create namespace element members
     * @return namespace element members within the given package
     *
     * @exception ServiceException Thrown if the server was unable to fetch
     * the list of namespace elements within the indicated package.
     */
    public NSNode[] getNodes(NSPackage nsPackage)
        throws ServiceException {
        try {
	    // Goes through getRootNode, so a root-fetch failure arrives already converted to
	    // ServiceException. The null second argument applies no interface filter.
	    return getRootNode().getNodes(nsPackage, null);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     *
     * Obtain the set of nodes indicated by the parameters with the indicated
     * filters.
     * @param specifItf    specific interface folder
     * @param nsPackage    indicated package name
     * @param typesToCheck allowed types for the nodes
     * @return elements from the package and interface
     *
     * @exception ServiceException Thrown if the server was unable to retrieve
     * the list of namespace elements for the given package and elements.
     */
    public NSNode[] getNodes(NSInterface specifItf,
                             NSPackage nsPackage,
                             NSType[] typesToCheck) 
        throws ServiceException
    {
        try {
	    return nsQuery.getNodes(specifItf, nsPackage, typesToCheck);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Obtain an array of stub nodes from the server.
     * @param specifItf    interface folder that is being utilized
     * @param nsPackage    package being searched in
     * @param typesToCheck types to check for
     * @return namespace elements from the request
     *
     * @exception ServiceException Thrown if the server was unable to retrieve
     * the list of namespace elements for the given package, interface, and element types.
     */
    public NSNode[] getNodeStubs(NSInterface specifItf, NSPackage nsPackage,
                                 NSType[] typesToCheck)
        throws ServiceException
    {
        try {
	    return nsQuery.getNodeStubs(specifItf, nsPackage, typesToCheck);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Register a listener for all changes to the namespace element.
     * @param clientNSNListener listener to be notified on any
     *        change to the node
     * @param specificNode node to be listened to
     *
     * @exception ServiceException Thrown if the server was unable to register
     * the specific node listener successfully.
     */
    public void registerNSNodeListener(Object clientNSNListener, 
                                       NSNode specificNode) 
        throws ServiceException 
    {
        try {
	    nsQuery.registerNSNodeListener(clientNSNListener, specificNode);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Unregister listeners from the specified set of nodes. 
     *
     * @param clientNSNListeners listeners to be removed
     * @param nodesToListenTo namespace elements that will no longer be listened to
     *
     * @exception ServiceException Thrown if the server was unable to unregister
     * the specified remote namespace element listeners.
     */
    public void unregisterNSNodesListeners(Object[] clientNSNListeners,
                                           NSNode[] nodesToListenTo) 
        throws ServiceException 
    {
        try {
	    nsQuery.unregisterNSNodesListeners(clientNSNListeners, nodesToListenTo);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Remove a previously registered listener. 
     * <br>
     * @param clientNSNListener listener that will be removed
     * @param specificNode node that will no longer be listened to
     *
     * @exception ServiceException Thrown if the server was unable to unregister
     * the specified namespace node listener.
     */
    public void unregisterNSNodeListener(Object clientNSNListener, 
                                    NSNode specificNode) 
        throws ServiceException 
    {
        try {
	    nsQuery.unregisterNSNodeListener(clientNSNListener, specificNode);
        }
        catch (NSRuntimeException ex) {
            throw ex.se;
        }
    }

    /**
     * Set the cache size of the query to the new size specified.
     * @param newSize new cache size to support
     */
    public void setCacheSize(int newSize)
    {
	nsQuery.setCacheSize(newSize);
    }

    /**
     * Return the size of the cache that is supported by this
     * query.
     * @return size of the cache that this query will support
     */    
    public int getCacheSize()
    {
	return nsQuery.getCacheSize();
    }

    /**
     * Sweep the local cache, keeping the content associated with the
     * given packages.
     * @param pkgs package names whose content is kept
     */
    public void sweepCache(String pkgs)
    {
	// The argument names the packages whose cached content is kept during the sweep.
	nsQuery.sweepCache(pkgs);
    }

    /**
     * Sweep the cache supported by this query.
     */
    public void sweepCache()
    {
	nsQuery.sweepCache();
    }

    /**
     * Empty the cache.
     */
    public void clearCache()
    {
	nsQuery.clearCache();
    }

    /**
     * Flush package caching for the query. 
     */
    public void clearPackageCache()
    {
	nsQuery.clearPackageCache();
    }

    /**
     * Force the server to refresh the schema registry cache. 
     */
    public void refreshSchemaRegistry()
    {
        // Runs on every construction against a server reporting 3.5 or later. From here it is
        // called directly, with no version check.
        nsQuery.refreshSchemaRegistry();
    }
   
    /**
     * Touch the namespace element on the client side.
     *
     * @param nsnode namespace element being touched
     */
    public void touchNode(NSNode nsnode)
    {
	nsQuery.touchNode(nsnode);
    }

    /**
     * Refresh the namespace element from the server and return
     * the refreshed element to the caller. 
     *
     * @param nsnode namespace element to be refreshed
     */
    public NSNode refreshNode(NSNode nsnode)
    {
	// The returned node may be a different object from the one passed in; callers should use the
	// return value.
	return nsQuery.refreshNode(nsnode);
    }

    /**
     * Uncache an individual, well known, named element
     *
     * @param nsName namespace element to be uncached
     */
    public void uncacheNode(NSName nsName)
    {
	nsQuery.uncacheNode(nsName);
    }
}
