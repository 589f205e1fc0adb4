package com.solralia.gui;

import com.solralia.core.Pluggable;

import javax.swing.JTabbedPane;

/**
 * Serves as an abstract base class for tabbed properties editors for a
 * <code>Pluggable</code> model element.
 *
 * @param <E> the <code>Pluggable</code> model element for which this will be
 *   used to edit its properties
 */
@SuppressWarnings("serial")
public abstract class PluggablePropertiesPanel<E extends Pluggable>
        extends JTabbedPane {
    /**
     * Returns the element last set, or null before setElement is called. It is final so subclasses
     * cannot override it.
     */
    public final E getElement() {
       return element;
    }

    public void setElement(E elt) {
       element = elt;
    }

    private E element;
}
