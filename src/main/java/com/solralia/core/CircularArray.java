/*
 * Fixed-capacity ring buffer of objects: adding to a full buffer overwrites the oldest element,
 * and elements are addressed by offset from the oldest. startIndex and stopIndex mark the oldest
 * and newest slots, both -1 when empty, and every read, write and removal maps an offset to slot
 * (startIndex+offset) mod capacity. The public setters replace indices or slots directly without
 * keeping these rules.
 */
package com.solralia.core;

import com.solralia.utils.UserMath;

public class CircularArray{
    private int startIndex;
    private int stopIndex;
    private Object[] slots;

    public CircularArray() {

    }

    public CircularArray(int numSlots) {
        init(numSlots);
    }

    public void setStartIndex(int startIndexIn) {
        startIndex = startIndexIn;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStopIndex(int stopIndexIn) {
        stopIndex = stopIndexIn;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public void setSlots(Object[] slotsIn) {
        slots = slotsIn;
    }

    public Object[] getSlots() {
        return slots;
    }

    private void init(int numSlots) {
        // A capacity below 1 is raised to 1, so the modulo arithmetic always has a non-zero
        // divisor.
        if (numSlots < 1) {
            slots = new Object[1];
        }
        else {
            slots = new Object[numSlots];
        }
        startIndex = -1;
        stopIndex = -1;
    }

    /**
     * Elements are copied oldest first, the buffer is rebuilt empty, then as many as fit are
     * re-added; shrinking a buffer holding 5 elements to 3 slots keeps the 3 oldest.
     */
    public void setNumSlots(int numSlots){
	Object[] existingElmts=new Object[getNumElements()];
        for (int i = 0; i < getNumElements(); i++) {
            existingElmts[i] = getElement(i);
        }

        init(numSlots);

        for (int i=0; i < Math.min(existingElmts.length, getNumSlots()); i++) {
            addElement(existingElmts[i]);
        }


    }
    
    public int getNumSlots() {
	return (slots==null ? 0 : slots.length);
    }

    public void addElement(Object element) {
        //if array is not full expand by one; else overwrite oldest element
        if (stopIndex == -1) {
            startIndex = 0;
            stopIndex = startIndex;
        }
        else {
            // Example with 3 slots holding slots 0-2 (start 0, stop 2): the next add moves stop to
            // 0, which meets start, so start moves to 1 and slot 0 is overwritten, dropping the
            // oldest.
            stopIndex = ((stopIndex+1)%getNumSlots());
            if (startIndex==stopIndex){
                startIndex=(startIndex+1)%getNumSlots();
            }
        }

        slots[stopIndex] = element;
    }

    public void setElementAt(Object element, int offset)throws IndexOutOfBoundsException {
        if (stopIndex == -1 || offset < 0 || offset >= getNumElements()) {
            throw (new IndexOutOfBoundsException("Offset out of bound"));
        }

        int indx = (startIndex+offset)%getNumSlots();
        slots[indx] = element;
    }

    public boolean removeElement(Object element){
	int offset=-1;
	for (int i=0;i<getNumElements();i++){
	    Object obj=getElement(i);
	    // Matches by identity, unlike getOffset which uses equals; only the first match is
	    // removed.
	    if (element==obj){
		offset=i;
		break;
	    }
	}
	
	if (offset !=-1){
	    removeElementAt(offset);
	    return true;
	}
	else{
	    return false;
	}
	    
    }

    public void removeElementAt(int offset) throws IndexOutOfBoundsException {
        if (stopIndex == -1 || offset < 0 || offset >= getNumElements()) {
            throw (new IndexOutOfBoundsException("Offset out of bound"));
        }

        //since going to overwrite, shift to the left elements after offset
        for (int i = offset; i < getNumElements() - 1; i++) {
            int indx = (startIndex+i)%getNumSlots();
            int indx2=(indx+1)%getNumSlots();
            slots[indx] = slots[indx2];
        }
        //roll back start and stop indices if buffer contains just one element
        //otherwise move stop index back by one
        if (stopIndex==startIndex) {
            startIndex=-1;
            stopIndex=-1;
        }
        else{
            stopIndex = UserMath.modSub(stopIndex, 1, getNumSlots());
        }
    }

    /**
     * Only the indices are reset; old references stay in the slots until overwritten.
     */
    public void removeAllElements(){
        startIndex=-1;
        stopIndex=-1;
    }
    
    public int getNumElements(){
        if (stopIndex == -1) {
            return (0);
        }
        
        // Full when stop sits just before start. Otherwise, for 5 slots with start 3 and stop 1,
        // the wrapped count is (1+1)+(5-3) = 4, covering slots 3, 4, 0 and 1.
        if (((stopIndex+1)%getNumSlots())==startIndex){
            return getNumSlots();
        }
        else if (startIndex <= stopIndex) {
            return (stopIndex - startIndex + 1);
        }
        else{
            return ((stopIndex + 1) + (getNumSlots() - startIndex));
        }
    }

    public Object getElement(int offset) throws IndexOutOfBoundsException {
        if (stopIndex == -1 || offset < 0 || offset >= getNumElements()) {
            throw (new IndexOutOfBoundsException("Offset out of bound"));
        }
        int indx = (startIndex+offset)%getNumSlots();
        return (slots[indx]);
    }

    public int getOffset(Object element){
	for (int i=0;i<getNumElements();i++){
	    Object obj=getElement(i);
	    // The argument's equals is called, so it must be non-null whenever the buffer holds
	    // elements.
	    if (element.equals(obj)){
		return (i);
	    }
	}
	
	return (-1);
    }

    
}
