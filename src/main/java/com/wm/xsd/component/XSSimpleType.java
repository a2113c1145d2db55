package com.wm.xsd.component;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * Object that represents a single WebMethods SimpleType.
 */

  
public class XSSimpleType extends XSTypeDefinition {
  private SimpleType _simpleType;
  
  /**
   * True if SimpleType is pointed to by a SimpleContent. This flag is added
   * to preserve the fact that there is an SimpleType sitting here in between
   * the SimpleContent and the Datatype.
   */
  private boolean    _fromSimpleContent;

  XSSimpleType(SimpleType simpleType) {
    // The name is taken from the wrapped SimpleType, so a null simpleType fails here with a
    // NullPointerException.
    super(simpleType.getQName());
    _simpleType = simpleType;
  }

  /**
     * Create a simple type with an explicitly given name.
     */
    XSSimpleType(QName name, SimpleType simpleType) {
        super(name);
        _simpleType = simpleType;
    }

  @Override
  public boolean isReference() {
    return false;
  }

  /**
   * Explicit setter to flag this simple type as part of SimpleContent.
   */
   public void setFromSimpleContent(boolean fromSimpleContent) {
       // This flag keeps the SimpleContent link, so coders can tell this wrapper apart from a bare
       // Datatype.
       _fromSimpleContent = fromSimpleContent;
   }
  
   /**
    * Return true if this simple type is from SimpleContent. 
    */
    public boolean isFromSimpleContent() {
        return _fromSimpleContent;
    }
  
   public SimpleType getSimpleType() {
       return _simpleType;
   }

   public void setName(QName name) {
       _name = name;
   }

   /**
    * There is always exactly one edge, the wrapped SimpleType cast to the Datatype class for its
    * version.
    */
   public XSNode[] edges() {
     XSNode[] edges = new XSNode[1];
     String version = _simpleType.getVersion();
     // Only the exact string "dtVersion2" selects the datatypev2 class. Any other version is cast
     // to the older Datatype class, which throws ClassCastException if the object is not one.
     if (version.equals(Datatype.VERSION)) {
         edges[0] = (Datatype) _simpleType;
     } else {
         edges[0] = (com.wm.lang.schema.datatype.Datatype) _simpleType;
     }
     return edges;
  }
}
