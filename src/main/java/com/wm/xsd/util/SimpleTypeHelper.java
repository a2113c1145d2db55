package com.wm.xsd.util;

import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the XSD writer needs from the datatypes of simple types.
 */
public class SimpleTypeHelper {

  public static final QName ANY_SIMPLE_TYPE = QName.create(DatatypeFactory.XSD_NS, "anySimpleType");

  /**
   * @return the name of the built-in type that the simple type is or derives from: the type itself
   *         when it is named in the XML Schema namespace, else the nearest such base type;
   *         anySimpleType when there is none.
   */
  public static QName getBaseTypeQName(SimpleType simpleType) {
    // Walks up the base chain. The walk ends at a type that is not a Datatype, since only Datatype
    // gives a base.
    for (SimpleType t = simpleType; t != null; t = t instanceof Datatype ? ((Datatype) t).getBaseType() : null) {
      QName name = t.getQName();
      if (name != null && DatatypeFactory.isSchemaNamespace(name.getNamespace())) {
        return name;
      }
    }
    return ANY_SIMPLE_TYPE;
  }

  /**
   * @return the facets that the datatype adds to its built-in base: its own, then those of the
   *         types between it and that base that it does not set again.
   */
  public static Constraint[] getFacets(Datatype datatype) {
    List facets = new ArrayList();
    List names  = new ArrayList();
    // The identity check stops at the built-in base itself, because getBaseTypeQName returns that
    // type's own name object. Its facets are therefore left out.
    for (Datatype t = datatype; t != null && getBaseTypeQName(t) != t.getQName(); t = t.getBaseType()) {
      Constraint[] own = t.getConstraints();
      for (int i = 0; i < own.length; i++) {
        if (!names.contains(own[i].getName())) {
          facets.add(own[i]);
        }
      }
      // Names are recorded only after the whole type is read, so one type setting a facet twice
      // (two patterns) keeps both. Only facets a nearer type already set are dropped. Example: own
      // pattern A, and base with pattern B and length 5, gives pattern A and length 5.
      for (int i = 0; i < own.length; i++) {
        names.add(own[i].getName());
      }
    }
    Constraint[] result = new Constraint[facets.size()];
    facets.toArray(result);
    return result;
  }
}
