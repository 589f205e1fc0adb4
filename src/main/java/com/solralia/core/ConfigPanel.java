/*
 * Swing panel holding one element of type E for editing; subclasses build the edited result in
 * getConfiguredElement, while setElement and getElement just store and return the current element.
 */
package com.solralia.core;

import com.solralia.gui.utils.CurrentElement;

import javax.swing.JPanel;

public abstract class ConfigPanel<E> extends JPanel implements CurrentElement<E>{
   private E element;

    public ConfigPanel(){
    }


    public ConfigPanel(E elementIn){
        element=elementIn;
    }

    public abstract E getConfiguredElement() throws Exception;
    
    @Override
    public void setElement(E elementIn) throws Exception {
        element=elementIn;
    }

    @Override
    public E getElement(){
	return element;
    }


}
