package com.wm.xsd.coder;

import com.wm.util.Name;

import java.util.Stack;

/**
 * Interface that represents the context available to a component coder.
 * It provides a means to create an XML prefix given a namespace.
 */

   
public interface IContext {

     /**
      * Create an <code>XMLPrefix</code> given a namespace URI. 
      * Use the cached prefix mapping, if available.
      * Otherwise, register a generated namespace prefix
      * and cache it so the same one is given back next time.
      *
      * @param namespace The namespace.
      * @return the prefix for the given namespace.
      */
      Name createXMLPrefix(Name namespace);

    /**
     * Adds a namespace declaration to an inScope cached namespaces.
     * @param namespace the namespace of a declaration
     * @param prefix the prefix of a declaration
     */
     void addNamespaceDeclToInScope(Name namespace, Name prefix);

    /**
     * Removes a namespace declaration from an inScope cached namespaces.
     * @param namespace the namespace of a declaration
     */
     void removeNamespaceDeclFromInScope(Name namespace);

    /**
     * Given a namespace, this method returns it's prefix.
     * If the required prefix is not "in scope" then null is returned
     *
     * @return the prefix of the namespace
     * @param namespace the namespace of a declaration
     */
     Name getXMLPrefixFromInScope(Name namespace);

    /**
     * @return whether a namespace is already "in scope"
     */
     boolean isNamespaceDeclInScope(Name namespace);

    /**
     * @return the Tags object that contains all the coded components so far.
     */
     ITags getTags();
     
     /**
      * @return the component visited before the current one, or null if there is none.
      */
     Object previousComponent();

    /**
     * @return stack of boolean flags indicating whether coder is generating
     *          <xsd:extension> or <xsd:restriction> for the simpleContent.
     */
     Stack getIsExtensionFlags();
}
