/*
 * Orders objects by comparing their toString text lexicographically; null sorts before any
 * non-null object, and two nulls or the same reference compare equal.
 */
package com.solralia.utils;

import java.util.Comparator;

/**
 * Compares objects by their toString values; null orders first.
 */
public class ToStringComparator implements Comparator<Object> {

  @Override
  public int compare(Object ds1, Object ds2) {
    if (ds1 == null && ds2 == null) {
      return 0;
    } else if (ds1 == ds2) {
      return 0;
    } else if (ds1 == null) {
      return -1;
    } else if (ds2 == null) {
      return 1;
    }
    return ds1.toString().compareTo(ds2.toString());
  }

}
