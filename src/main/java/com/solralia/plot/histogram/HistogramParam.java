/*
 * Describes one histogram series: its bins, its count per bin, style, colour and legend label,
 * plus separate visible and axis ranges for x and y. Both data constructors go through init, which
 * stores the data and scans the counts for the visible y range. They then take the x range from
 * the first bin's lower bound and the last bin's upper bound. The two-argument auto setters copy
 * the visible range onto the axis range when auto is switched on with the second flag set. A
 * HistogramSpec links each series back to itself through setPlotSpec.
 */
package com.solralia.plot.histogram;

import java.awt.Color;

/**
 * Declaration for a plot.
 */
public final class HistogramParam {

    public static final double XAUX_XSPACE_PORTION = 0.0;
    public static final double YAUX_YSPACE_PORTION = 0.05;
    private boolean binValueShown = true;
    /**
     * Default of 50, replaced only by the eight-argument constructor or setNumBins.
     */
    private int numBins = 50;

    private HistogramSpec plotSpec;
    private String legendLabel;
    private HistogramSpec.Style histogramStyle;
    private Color lineColor;
    /**
     * Read by index alongside yData; getNumPoints counts only this array.
     */
    private Bin[] xData;
    private Class<?> xDataType;
    private String xEncoding;
    private int[] yData;
    private boolean xAxisAuto;
    private boolean yAxisAuto;
    // The visible maxima and minima for x
    private Object xVMax;
    private Object xVMin;
    // The visible maxima and minima for y
    private int yVMax;
    private int yVMin;
    // The axis maxima and minima for x
    private Object xAMax;
    private Object xAMin;
    // The axis maxima and minima for y
    private int yAMax;
    private int yAMin;

    /**
     * Leaves the data arrays null and every range at zero or null, so getNumPoints returns 0 until
     * data is supplied.
     */
    public HistogramParam() {
    }

    /**
     * Needs non-empty xDataIn and yDataIn: init reads yDataIn[0] and this body reads xDataIn[0],
     * so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public HistogramParam(String legendLabelIn, HistogramSpec.Style lineStyleIn, Color lineColorIn, Bin[] xDataIn, Class<?> xDataTypeIn, String xEncodingIn, int[] yDataIn) {
        init(legendLabelIn, lineStyleIn, lineColorIn, xDataIn, xDataTypeIn, xEncodingIn, yDataIn);

        // Set the axis to auto config
        setXAxisAuto(true, true);
        // Copies the y range that init found into the y axis range.
        setYAxisAuto(true, true);

        // Must come after the auto call above, which ran while xVMin and xVMax were still null and
        // so set the x axis range to null.
        xAMin = xDataIn[0].getLower();
        xAMax = xDataIn[xDataIn.length - 1].getUpper();

        xVMin = xAMin;
        xVMax = xAMax;
        // Pins the y axis to start at zero while yAMax keeps the largest count, e.g. counts {3, 7,
        // 1} give an axis of 0 to 7.
        yAMin = 0;
    }

    /**
     * Takes an explicit bin count and leaves the x axis manual, but its x axis and visible ranges
     * still span the first bin's lower bound to the last bin's upper bound.
     */
    public HistogramParam(String legendLabelIn, HistogramSpec.Style lineStyleIn, Color lineColorIn, Bin[] xDataIn, Class<?> xDataTypeIn, String xEncodingIn, int[] yDataIn, int numBins) {
        init(legendLabelIn, lineStyleIn, lineColorIn, xDataIn, xDataTypeIn, xEncodingIn, yDataIn);

        xAxisAuto = false;

        xAMin = xDataIn[0].getLower();
        xAMax = xDataIn[xDataIn.length - 1].getUpper();

        xVMin = xAMin;
        xVMax = xAMax;
        yAMin = 0;
        this.numBins = numBins;

        // Overwrites the yAMin of zero set above with the smallest count, which is why the next
        // line sets it back to zero.
        setYAxisAuto(true, true);
        yAMin = 0;
    }

    /**
     * There can only be one parent plot spec belonging to a plot param
     */
    public void setPlotSpec(HistogramSpec val) {
        plotSpec = val;
    }

    public HistogramSpec getPlotSpec() {
        return plotSpec;
    }

    public void setLegendLabel(String val) {
        legendLabel = val;
    }

    public String getLegendLabel() {
        return legendLabel;
    }

    public void setHistogramStyle(HistogramSpec.Style val) {
        histogramStyle = val;
    }

    public HistogramSpec.Style getHistogramStyle() {
        return histogramStyle;
    }

    public void setLineColor(Color val) {
        lineColor = val;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setXDataType(Class<?> xDataTypeIn) {
        xDataType = xDataTypeIn;
    }

    public Class<?> getXDataType() {
        return xDataType;
    }

    public void setXEncoding(String xEncodingIn) {
        xEncoding = xEncodingIn;
    }

    public String getXEncoding() {
        return xEncoding;
    }

    /**
     * Only flips the flag and leaves the axis range as it is.
     */
    public void setXAxisAuto(boolean xAxisAutoIn) {
        setXAxisAuto(xAxisAutoIn, false);
    }

    public boolean isXAxisAuto() {
        return xAxisAuto;
    }

    public void setYAxisAuto(boolean yAxisAutoIn) {
        setYAxisAuto(yAxisAutoIn, false);
    }

    public boolean isYAxisAuto() {
        return yAxisAuto;
    }

    public void setBinValueShown(boolean b) {
        this.binValueShown = b;
    }

    public boolean isBinValueShown() {
        return this.binValueShown;
    }

    public void setXAMin(Object val) {
        xAMin = val;
    }

    public Object getXAMin() {
        return xAMin;
    }

    public void setXAMax(Object val) {
        xAMax = val;
    }

    public Object getXAMax() {
        return xAMax;
    }

    public void setYAMin(int val) {
        yAMin = val;
    }

    public int getYAMin() {
        return yAMin;
    }

    public void setYAMax(int val) {
        yAMax = val;
    }

    public int getYAMax() {
        return yAMax;
    }

    public void setXVMin(Object val) {
        xVMin = val;
    }

    public Object getXVMin() {
        return xVMin;
    }

    public void setXVMax(Object val) {
        xVMax = val;
    }

    public Object getXVMax() {
        return xVMax;
    }

    public void setYVMin(int val) {
        yVMin = val;
    }

    public int getYVMin() {
        return yVMin;
    }

    public void setYVMax(int val) {
        yVMax = val;
    }

    public int getYVMax() {
        return yVMax;
    }

    public void setNumBins(int bins) {
        this.numBins = bins;
    }

    public int getNumBins() {
        return this.numBins;
    }

    /**
     * Each bound starts at yData[0] and is widened in one pass; e.g. {4, 2, 9} starts at 4..4, 2
     * lowers the minimum and 9 raises the maximum, giving 2..9.
     */
    private void init(String legendLabelIn, HistogramSpec.Style lineStyleIn, Color lineColorIn, Bin[] xDataIn, Class<?> xDataTypeIn, String xEncodingIn, int[] yDataIn) {
        legendLabel = legendLabelIn;
        histogramStyle = lineStyleIn;
        lineColor = lineColorIn;
        xData = xDataIn;
        xDataType = xDataTypeIn;
        xEncoding = xEncodingIn;
        yData = yDataIn;

        yVMin = yVMax = yData[0];
        for (int i = 1; i < yData.length; i++) {
            if (yData[i] < yVMin) {
                yVMin = yData[i];
            } else if (yData[i] > yVMax) {
                yVMax = yData[i];
            }
        }
    }

    /**
     * Returns 0 when no bins were given, as after the no-argument constructor.
     */
    public int getNumPoints() {
        if (xData != null) {
            return xData.length;
        } else {
            return 0;
        }
    }

    /**
     * Any failure, such as an out-of-range index or a null array, yields null instead of an
     * exception.
     */
    public Bin getXData(int indx) {
        try {
            return xData[indx];
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Failures return 0, which callers cannot tell apart from a real zero count.
     */
    public int getYData(int indx) {
        try {
            return yData[indx];
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * With the second flag false only the auto flag changes; with it true and val true the axis
     * range is first replaced by the visible range; with val false the axis range is kept.
     */
    public void setXAxisAuto(boolean val, boolean unresolved) {
        if (!unresolved) {
            xAxisAuto = val;
            return;
        }
        if (val) {
            xAMin = xVMin;
            xAMax = xVMax;
        }
        xAxisAuto = val;

    }

    /**
     * Same rule as the x version, applied to the int y range.
     */
    public void setYAxisAuto(boolean val, boolean unresolved) {
        if (!unresolved) {
            yAxisAuto = val;
            return;
        }
        if (val) {
            yAMin = yVMin;
            yAMax = yVMax;
        }
        yAxisAuto = val;
    }

}
