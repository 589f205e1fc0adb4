/*
 * Holds one trace's axis values, division values, limit lines with their colors, data types and
 * encodings, all in public fields. The copy methods move one axis's full set of fields onto an
 * axis of another instance, either straight or swapped. They assign array references, so both
 * instances then share the same arrays.
 */
package com.solralia.plot;

import java.awt.Color;
import java.util.Arrays;

/**
 * class that holds the X and Y data, divisions, limits and encodings of a
 * plot trace
 *
 */
public class XYTraceData {
  public double[] xDataVals;
  public double[] yDataVals;
  public int[] xDivVals;
  public int[] yDivVals;
  public double[] xLimitVals;
  public Color[] xLimitValColors;
  public double[] yLimitVals;
  public Color[] yLimitValColors;
  public Class<?> xDataType;
  public Class<?> yDataType;
  public String xEncoding;
  public String yEncoding;

  /**
   * The default is a two-point placeholder. X runs from -1 to 1, Y runs from 1 to -1, both
   * division arrays are [0, 1], and limit lists start empty.
   */
  public XYTraceData() {
    xDataVals = new double[2];
    xDataVals[0] = -1;
    xDivVals = new int[2];
    xDivVals[0] = 0;

    yDataVals = new double[2];
    yDataVals[0] = 1;
    yDivVals = new int[2];
    yDivVals[0] = 0;

    xDataVals[1] = 1;
    xDivVals[1] = 1;

    yDataVals[1] = -1;
    yDivVals[1] = 1;

    xLimitVals = new double[0];
    xLimitValColors = new Color[0];
    yLimitVals = new double[0];
    yLimitValColors = new Color[0];

    xDataType = Double.class;
    xEncoding = "";

    yDataType = Double.class;
    yEncoding = "";
  }

  public void addXLimitInfo(double val, Color c) {
    // Grows both arrays by one so each value keeps the same index as its color. For example,
    // starting empty, len is 1 and both land at index 0. copyOf makes new arrays, so a trace that
    // shared the old arrays through a copy method does not see the added limit.
    int len = xLimitVals.length + 1;
    xLimitVals = Arrays.copyOf(xLimitVals, len);
    xLimitValColors = Arrays.copyOf(xLimitValColors, len);

    xLimitVals[len - 1] = val;
    xLimitValColors[len - 1] = c;
  }

  public void addYLimitInfo(double val, Color c) {
    int len = yLimitVals.length + 1;
    yLimitVals = Arrays.copyOf(yLimitVals, len);
    yLimitValColors = Arrays.copyOf(yLimitValColors, len);

    yLimitVals[len - 1] = val;
    yLimitValColors[len - 1] = c;
  }

  public void copyXXData(XYTraceData toTrace) {
    toTrace.xDataVals = this.xDataVals;
    toTrace.xLimitVals = this.xLimitVals;
    toTrace.xLimitValColors = this.xLimitValColors;
    toTrace.xDataType = this.xDataType;
    toTrace.xDivVals = this.xDivVals;
    toTrace.xEncoding = this.xEncoding;
  }

  public void copyYYData(XYTraceData toTrace) {
    toTrace.yDataVals = this.yDataVals;
    toTrace.yLimitVals = this.yLimitVals;
    toTrace.yLimitValColors = this.yLimitValColors;
    toTrace.yDataType = this.yDataType;
    toTrace.yDivVals = this.yDivVals;
    toTrace.yEncoding = this.yEncoding;
  }

  /**
   * Crosses axes: the source's X fields become the target's Y fields.
   */
  public void copyXYData(XYTraceData toTrace) {
    toTrace.yDataVals = this.xDataVals;
    toTrace.yLimitVals = this.xLimitVals;
    toTrace.yLimitValColors = this.xLimitValColors;
    toTrace.yDataType = this.xDataType;
    toTrace.yDivVals = this.xDivVals;
    toTrace.yEncoding = this.xEncoding;
  }

  /**
   * The reverse crossing: the source's Y fields become the target's X fields.
   */
  public void copyYXData(XYTraceData toTrace) {
    toTrace.xDataVals = this.yDataVals;
    toTrace.xLimitVals = this.yLimitVals;
    toTrace.xLimitValColors = this.yLimitValColors;
    toTrace.xDataType = this.yDataType;
    toTrace.xDivVals = this.yDivVals;
    toTrace.xEncoding = this.yEncoding;
  }
}
