package com.solralia.project.model;

import com.solralia.project.gui.MComponent;
import com.solralia.project.utils.Manager;

/**
 * Manages the list of all components.
 *
 *
 */
public class ComponentManager extends Manager<MComponent> {

    /**
     * Constructor
     */
    public ComponentManager() {
    }

    /**
     * Constructs component manager
     * @param parentIn the parent object
     */
    public ComponentManager(Object parentIn) {
        super(parentIn);
    }

    @Override
    public String toString() {
        // This fixed label is the same for every instance, whatever its parent.
        return "Components";
    }
}
