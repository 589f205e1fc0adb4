package com.solralia.core;

/**
 * Represents a state that a signal could take at any particular point of time.
 * This class is to be sub-classed inorder to implement model specific states
 *
 * @see com.solralia.core.Signal
 */
public class MState implements Namable, Comparable<MState> {

	public enum State{
		UNDECIDED,
		LOW,
		NORMAL,
		HIGH,
		ABNORMAL
	};

	static {
    	// Runs once at class load, so the State enum is handled before any MState instance exists.
    	UserToolkit.fixEnumPersistenceDelegate(State.class);
	}

    /**
     * A new state is named UNDECIDED by default, not null.
     */
    private String name = State.UNDECIDED.name();
    private String description = "";

	/**
	 * Default constructor
	 */
    public MState() {
    }

	/**
	 * Constructor which takes state name
	 *
	 * @param nameIn the state name.
	 */
    public MState(String nameIn){
        name = nameIn;
    }

    @Override
    public void setName(String nameIn) {
        name = nameIn;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setDescription(String descriptionIn) {
        description = descriptionIn;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(MState state) {
        return this.toString().compareTo(state.toString());
    }

	/**
	 * Equal when both names are null or both names are equal strings. The description is ignored,
	 * matching hashCode.
	 */
	public boolean equals(Object obj) {
        MState state = null;
		if(obj instanceof MState) {
        	state = (MState) obj;
		}

        if (state == null) {
            return false;
        }
        if (state.getName() == null || this.getName() == null) {
            return state.getName() == null ? this.getName() == null : state.getName().equals(
                    this.getName());
        } else {
            return this.getName().equals(state.getName());
        }
    }

    /**
     * Depends only on the name, as equals does. For example, a null name hashes to 89 * 7 = 623.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

}
