package com.solralia.utils;

import java.util.ArrayList;

public abstract class Registrar<E> {
	
	private ArrayList<E> elementVector;

	
	
	/**
	 * @param elementVectorIn the elementVector
	 */
	public void setElementVector(ArrayList<E> elementVectorIn) {
		this.elementVector = elementVectorIn;
	}
	
	/**
	 * @return the elementVector
	 */
	public ArrayList<E> getElementVector() {
		return this.elementVector;
	}
	
	
	/**
	 * Constructor
	 */
	public Registrar() {
		elementVector = new ArrayList<E>();
	}

    public ArrayList<E> getElements() {
        return new ArrayList<E>(elementVector);
    }

    
    public synchronized ArrayList<E> getElements(
            Class<? extends E> type, 
            Class<? extends E> xType) 
    {
        ArrayList<E> v = new ArrayList<E>();
        
        // iterate over elements looking for specified type
        for(E element : elementVector) {
            if(type.isAssignableFrom(element.getClass())) {
                if(xType == null || !xType.isAssignableFrom(element.getClass())) {
                    v.add(element);
                }
            }
        }
        return v;
    }
    
    
    public ArrayList<E> getElements(Class<? extends E> type) {
        return getElements(type, null);
    }
	
    /**
     * Registers a project element.
     */ 
    public synchronized void register(E element) {
        if(!elementVector.contains(element)) {
            elementVector.add(element);
        }
    }
    
    /**
     * Unregisters a project element.
     */ 
    public synchronized void unregister(E element) {
        if(elementVector.contains(element)) {
        	elementVector.remove(element);
        }
    }
    
    /**
     * Unregisters element(s) by type. The element is unregistered only if it is of the 
     * given type. The element is excluded if it is of exclude type. Superclasses are OK.
     */ 
    public synchronized void unregister(
            Class<? extends E> type, 
            Class<? extends E> xType) 
    {
        ArrayList<E> uElements = getElements(type, xType);
        
        E elt;
    	do {
    		elt = null;
            for(E element : uElements) {
                if(type.isAssignableFrom(element.getClass())) {
                    if(xType == null || !xType.isAssignableFrom(element.getClass())) {
                    	elt = element;
                        break;
                    }
                }
            }
    		if(elt != null) {
    			unregister(elt);
    			uElements.remove(elt);
    		}
    	} while(elt != null);
    }
    
    
    /**
     * Unregisters element(s) by type. The element is unregistered only if it is of the 
     * given type. Superclasses are OK.
     */ 
    public synchronized void unregister(Class<? extends E> type) {
    	unregister(type, null);
    }
    
    /**
     * Returns true if the element is registered.
     */
    public boolean isRegistered(E element) {
        return elementVector.contains(element);
    }
}
