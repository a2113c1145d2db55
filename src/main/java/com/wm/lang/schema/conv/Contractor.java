package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.WmTag;

/**
 * The builder the converter hands every schema component to. It has the work done by the
 * builder it uses (a BuilderImpl, which in turn builds nested components through this one).
 */
public class Contractor implements Builder
{
  Builder _builder;

  public static Builder create()
  {
    Contractor contractor = new Contractor();
    Builder impl = new BuilderImpl();
    // The two builders point at each other: this one hands every component to the BuilderImpl,
    // which builds nested components back through this one.
    impl.setUsingBuilder(contractor);
    contractor.setUsingBuilder(impl);
    return contractor;
  }

  public void setUsingBuilder(Builder builder)
  {
    _builder = builder;
  }

  public NSField build(WmTag schemaComp, Context context)
  {
    return _builder.build(schemaComp, context);
  }
}
