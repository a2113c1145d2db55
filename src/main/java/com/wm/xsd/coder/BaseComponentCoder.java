package com.wm.xsd.coder;

import com.wm.util.Name;
import com.wm.util.QName;

/**
 * The helpers that the component coders share to compose tags.
 */
public abstract class BaseComponentCoder implements CoderConstants {

  /**
   * @return the tags of the context, which the coder adds to.
   */
  protected static ITags getTags(IContext context) {
    return context.getTags();
  }

  /**
   * @return the attribute as it stands in a tag: a space, the name and the quoted value. The value
   *         is written as given.
   */
  protected static String composeAttribute(String name, String value) {
    // For example, composeAttribute("use", "required") gives use="required" with a leading space,
    // ready to append after a tag name.
    return " " + name + "=\"" + value + "\"";
  }

  protected static String composeEndTag(String name) {
    return "</" + name + ">";
  }

  /**
   * @return the name as "prefix:local", with the prefix in scope for its namespace or else the
   *         context's prefix for it; a name in no namespace is written without a prefix.
   */
  protected static String composeQName(QName qname, IContext context) {
    Name namespace = qname.getNamespaceName();
    // An empty URI counts as no namespace, just like null.
    if (namespace == null || namespace.toString().length() == 0) {
      return qname.getNCName();
    }
    // A prefix already in scope is reused, so no new declaration is needed for it.
    Name prefix = context.getXMLPrefixFromInScope(namespace);
    if (prefix == null) {
      prefix = context.createXMLPrefix(namespace);
    }
    return prefix + ":" + qname.getNCName();
  }

  /**
   * Declares the namespace on the component being coded: it stays in scope until that component
   * is done.
   * @return the declaration as it stands in a tag.
   */
  protected static String composeNSDeclaration(Name namespace, IContext context) {
    Name prefix = context.createXMLPrefix(namespace);
    // Putting it in scope lets composeQName on nested components find this prefix.
    context.addNamespaceDeclToInScope(namespace, prefix);
    return composeAttribute("xmlns:" + prefix, namespace.toString());
  }
}
