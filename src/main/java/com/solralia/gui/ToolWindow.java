/*
 * Abstract base for application frames that hold one current element of type E through the
 * CurrentElement getter and setter. The titled constructor starts the frame hidden, with the
 * application logo as its icon.
 */
package com.solralia.gui;

import com.solralia.gui.utils.CurrentElement;
import com.solralia.model.RunPHM;

import javax.swing.JFrame;

public abstract class ToolWindow<E>  extends JFrame implements CurrentElement<E> {
    
    private E element; 
    
    public ToolWindow() {
        super();
    }
    
    public ToolWindow(String title)
    {
        super(title);
        setVisible(false);
        setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());
        element = null;
    }

    @Override
    public void setElement(E elementIn) throws Exception
    {
        this.element = elementIn;
    }

    @Override
    public E getElement()
    {
        return this.element;
    }
}
