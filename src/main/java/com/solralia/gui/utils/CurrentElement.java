package com.solralia.gui.utils;

/**
   The interface for a class that is capable of holding a single current
   element.
*/
public interface CurrentElement<T> {
  /**
     Sets the current element of this.
  */
  public abstract void setElement(T t) throws Exception;
  /**
     Gets the current element of this.
  */
  public abstract T getElement();
}
