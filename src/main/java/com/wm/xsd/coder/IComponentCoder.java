package com.wm.xsd.coder;

/**
 * A coder writes the tags of one kind of component.
 */
public interface IComponentCoder {

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return the tags, with the start tags of the component added.
   */
  ITags createStartTags(Object component, IContext context);

  /**
   * @param component The component to be coded.
   * @param context   A context used by the coder.
   * @return the tags, with the end tags of the component added.
   */
  ITags createEndTags(Object component, IContext context);
}
