package com.solralia.gui;

import com.solralia.gui.utils.CurrentElement;
import com.solralia.model.RunPHM;

import javax.swing.JFrame;

/**
 * Abstract Class extended by all Windows so that they can expose an Element
 * property and get notified when the element changes, and also, to make sure,
 * changes saved when the window is closed.
 *
 * @param <E> Element type, which should be a model object, to be displayed in
 * the window.
 */
public abstract class EnvironmentWindow<E> extends JFrame implements CurrentElement<E> {

    private E element;

    /**
     * Construct a Generic Environment Window of type E.
     */
    public EnvironmentWindow() {
        // Unlike the titled constructor, this one neither hides the window nor sets the icon.
        super();
    }

    /**
     * Construct a hidden Generic Environment Window of type E with the given
     * title and the application logo as icon.
     *
     * @param title window title
     */
    public EnvironmentWindow(String title) {
        // Windows start hidden; callers show them after setting the element.
        super(title);
        setVisible(false);
        // RunPHM.runphm must already be initialised before any titled window is built.
        setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());

        element = null;
    }

    /**
     * Set the element being displayed in the environment.
     *
     * @param elementIn element being edited in the editor.
     * @throws Exception if element could not be set properly.
     */
    public void setElement(E elementIn) throws Exception {
        // The base class only stores the reference; subclasses may override to refresh the display
        // or reject the element.
        element = elementIn;
    }

    /**
     * Returns the element being edited in the editor.
     *
     * @return the element being edited in the editor.
     */
    public E getElement() {
        return element;
    }
}
