/*
 * Orders Namable objects by name, with null placed first.
 */
package com.solralia.utils;

import com.solralia.core.Namable;

import java.util.Comparator;

public class NamableComparator implements Comparator<Namable> {

    public NamableComparator() {
        super();
    }

    /**
     * Two nulls or the same reference compare equal, and a null sorts before any object; otherwise
     * the result of comparing the two names decides.
     */
    public int compare(final Namable ds1, final Namable ds2) {
        if ((ds1 == null) && (ds2 == null)) {
            return 0;
        } else if (ds1 == ds2) {
            return 0;
        } else if (ds1 == null) {
            return -1;
        } else if (ds2 == null) {
            return 1;
        } else {
            return ds1.getName().compareTo(ds2.getName());
        }
    }

}
