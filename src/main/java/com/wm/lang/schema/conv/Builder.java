package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.WmTag;

/**
 * Defines a component that builds NSField descendants based on a
 * schema component.
 */
public interface Builder
{    
    /**
     * Gives the implementing object a handle to a utility builder.
     * A Builder implementation may use it to do work for it.
     */
    public void setUsingBuilder(Builder builder);

    /**
     * Builds a node associated with the given schema component.
     */
    public NSField build(WmTag schemaComp, Context context);
}
