/*
 * Holds one histogram bin as a lower bound, an upper bound and a value, all untyped Objects set
 * once by the constructor and exposed through getters only.
 */
package com.solralia.plot.histogram;

/**
 * Bins that store their values.
 *
 */
public class Bin {

    Object upper;
    Object lower;
    Object value;

    public Bin(Object lower, Object upper, Object value) {
        this.upper = upper;
        this.lower = lower;
        this.value = value;
    }

    public Object getLower() {
        return lower;
    }

    public Object getUpper() {
        return upper;
    }

    public Object getValue() {
        return value;
    }

}
