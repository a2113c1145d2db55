package com.wm.xsd.encoding;

import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.xml.token.EntityTable;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.util.SimpleTypeHelper;

import java.util.Stack;

/**
 * Component Coder for Constraint components.
 */

   
public class ConstraintCoder extends BaseComponentCoder implements IComponentCoder {

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return ITags the start tag for the specified component.
   */
  public ITags createStartTags(Object component, IContext context) {
    ITags tags = getTags(context);
    Constraint constraint = (Constraint) component;
    String facetName = constraint.getName();
    String[] value = constraint.getValue();
    boolean isFixed  = constraint.getFixed();
    Object preComp = context.previousComponent();
    // The previous component is cast to the v2 Datatype, so it must be the datatype that owns this
    // constraint. A null or other type fails here.
    QName baseQName = SimpleTypeHelper.getBaseTypeQName((Datatype)preComp);
    String enumString = null, xmlns = null, localName = null;
    String whiteSpace = "collapse"; // default.
    String tempString;
    Name namespace = null;
    String nsDeclaration = "";

    // Check if this is a restriction under an <xsd:extension>
    // tag. If it is, do not compose the facet.

    boolean isExtensionFlag = false;

    Stack flags = context.getIsExtensionFlags();
    // With no simpleContent on the stack, facets are always emitted.
    if (!flags.isEmpty()) {
        isExtensionFlag = ((Boolean)flags.peek()).booleanValue();
    }

    if (value != null) {
        if (facetName.equals("enumeration") ||
            facetName.equals("pattern")) {
            if (!isExtensionFlag) {
                for (int j = 0; j < value.length; j++) {
                    enumString = value[j];
                    // QName and NOTATION enumeration values hold a namespace, so they are
                    // rewritten as a prefixed name, and the prefix is declared when it is not yet
                    // in scope.
                    if ((facetName.equals("enumeration")) && 
                        (baseQName == TYPE_QNAME || baseQName == TYPE_NOTATION)) {
                      // enumString is of this form: localName {namespace}
                        localName = enumString.substring(0, enumString.indexOf('{') - 1);
                        xmlns = enumString.substring(enumString.indexOf('{') + 1, enumString.indexOf('}'));
                      
                        QName qName = QName.create(xmlns, localName);
                        namespace = qName.getNamespaceName();
                      
                      // if the in-scope namespace is not already declared, declare it.

                      if (context.getXMLPrefixFromInScope(namespace) == null){
                          nsDeclaration = composeNSDeclaration(namespace,context);
                      }
                      enumString = composeQName(qName,context);
                    }
                    // escape reserved characters
                    enumString = EntityTable.getXmlString(enumString, true);
                    tempString = Strings.cat("<xsd:", facetName,
                                             composeAttribute("value", enumString),
                                             nsDeclaration,
                                             "/>");
                    tags.add(tempString);
                    // The identity comparison works because nsDeclaration is reset to the ""
                    // literal each loop. A declaration made for one value is removed from scope so
                    // the next value declares it again.
                    if (nsDeclaration != "") {
                        context.removeNamespaceDeclFromInScope(namespace);
                    }
                    nsDeclaration = "";
                }
            }
        } else if (facetName.equals("whiteSpace")) {
            if (!isExtensionFlag) {
                // Only codes 1, 2 and 3 are mapped. Any other number keeps the "collapse" default,
                // and a non-numeric value throws NumberFormatException.
                int val = Integer.parseInt(value[0]);
                if (val == Datatype.WS_COLLAPSE) {
                    whiteSpace = "collapse";
                } else if (val == Datatype.WS_PRESERVE) {
                    whiteSpace = "preserve";
                } else if (val == Datatype.WS_REPLACE) {
                    whiteSpace = "replace";
                }
                tempString = Strings.cat("<xsd:", facetName,
                                         composeAttribute("value", whiteSpace),
                                         "/>");
                tags.add(tempString);
            }
        } else {
            // Other facets are emitted even under an extension, and only value[0] is used.
            tempString = Strings.cat("<xsd:",
                                     facetName,
                                     composeAttribute("value", value[0]),
                                     isFixed ? composeAttribute("fixed", "true") : "",
                                     "/>");
            tags.add(tempString);
        }
    }
    // The tag is marked empty even when no facet was written. createEndTags adds nothing.
    tags.setEmptyTag(true);
    return tags;
  }

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return ITags the end tags for the specified component.
   */
  public ITags createEndTags(Object component, IContext context) {
    ITags tags = getTags(context);
    return tags;
  }
}
