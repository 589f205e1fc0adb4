package com.solralia.core;

import java.util.ArrayList;

/**
 * Provides utility to select multiple objects from a collection.
 *
 * @param <K> the generic type of each element in the collection.
 */
public class MultiSelectable<K> extends Selectable<K> {

    /**
     * Indices point into getChoices(). setSelectedIndices stores the given list itself.
     */
    private ArrayList<Integer> selectedIndices = new ArrayList<>();

    /**
     * Returns the list of selected indices.
     *
     * @return the list of selected indices.
     */
    public ArrayList<Integer> getSelectedIndices() {
        return selectedIndices;
    }

    /**
     * Sets the selected indices to the given indices list.
     *
     * @param indices the list of indices to set as selection.
     */
    public void setSelectedIndices(ArrayList<Integer> indices) {
        selectedIndices = indices;
    }

    /**
     * Returns the list of selected objects.
     *
     * @return a list of selected objects.
     */
    public ArrayList<K> getSelections() {
        // Keeps the order and duplicates of selectedIndices. An index outside the choices throws
        // IndexOutOfBoundsException, and a null index list throws NullPointerException.
        ArrayList<K> selections = new ArrayList<>();
        ArrayList<K> c = getChoices();
        for (Integer i : selectedIndices) {
            selections.add(c.get(i));
        }
        return selections;
    }

    /**
     * Return the string representation of this class.
     * If selections are empty, it will return "No Selection"
     * @return the string holding selections.
     */
    public String toString() {
        ArrayList<K> selections = getSelections();
        if (selections.isEmpty()) {
            return "No Selection";
        } else {
            return selections.toString();
        }
    }
}
