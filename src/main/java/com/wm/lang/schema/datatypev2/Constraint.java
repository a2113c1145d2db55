package com.wm.lang.schema.datatypev2;

/**
 * A facet of a datatype: its name (enumeration, pattern, length, maxInclusive, whiteSpace...),
 * its values (several for enumeration and pattern) and whether it is fixed.
 */
public class Constraint {

  String _name;
  String[] _value;
  boolean _fixed;

  public Constraint(String name, String[] value, boolean fixed) {
    _name = name;
    _value = value;
    _fixed = fixed;
  }

  public String getName() {
    return _name;
  }

  public String[] getValue() {
    return _value;
  }

  public boolean getFixed() {
    return _fixed;
  }

  /**
   * Copies into an array one longer, so an array handed out earlier is left unchanged: {"a"} plus
   * "b" gives {"a", "b"}.
   */
  void addValue(String value) {
    String[] v = new String[_value.length + 1];
    System.arraycopy(_value, 0, v, 0, _value.length);
    v[_value.length] = value;
    _value = v;
  }
}
