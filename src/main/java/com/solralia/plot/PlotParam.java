/*
 * Holds the data and display settings of one plot trace: label, line style and color, axis modes
 * and limits, decimal digits, and an XYTraceData whose arrays it reads and extends. The
 * constructors call init, which scans the x and y data and any limit values to set the value
 * ranges. They then either copy those ranges into the axis limits through the two-argument
 * setXAxisAuto and setYAxisAuto, or take limits passed in. The aux line accessors cross axes: x
 * aux lines read the y limit values, and y aux lines read the x limit values. The append methods
 * replace the trace arrays with copies one element longer.
 */
package com.solralia.plot;

import java.awt.Color;

/**
 * This class contains all parameters needed to generate a plot.
 *
 */
public final class PlotParam
{
    private PlotSpec plotSpec;
    private String legendLabel;
    private PlotSpec.Style lineStyle;
    private Color lineColor;
    private boolean xDivLineShowed;
    private boolean yDivLineShowed;
    private boolean xAxisAuto;
    private boolean yAxisAuto;
    private double xVMin;
    private double xVMax;
    private double yVMin;
    private double yVMax;
    private double xAMin;
    private double xAMax;
    private double yAMin;
    private double yAMax;
    private boolean xAuxLineShowed;
    private boolean yAuxLineShowed;
    private XYTraceData traceData;
    private int xNumDecDigits = 4;
    private int yNumDecDigits = 4;
    
    public final static double XAUX_XSPACE_PORTION = 0.05;
    public final static double YAUX_YSPACE_PORTION = 0.05;
    
    public PlotParam()
    {
    }
    /**
     * Requires traceDataIn with at least one x and one y value, because init seeds the ranges from
     * element 0 of each.
     */
    public PlotParam(
        String legendLabelIn, PlotSpec.Style lineStyleIn, Color lineColorIn, XYTraceData traceDataIn
    )
    {
        // Both axes start in auto mode, so the axis limits are taken from
        // the data value range.
        init(legendLabelIn, lineStyleIn, lineColorIn, traceDataIn);
        setXAxisAuto(true, true);
        setYAxisAuto(true, true);
    }
    /**
     * Uses the given x axis limits; the y axis starts in auto mode.
     */
    public PlotParam(
        String legendLabelIn, PlotSpec.Style lineStyleIn, Color lineColorIn, 
        double xAMinIn, double xAMaxIn,
        XYTraceData traceDataIn
    )
    {
        init(legendLabelIn, lineStyleIn, lineColorIn, traceDataIn);
        // The setting is false so that actual parameter values will be set.
        xAMin = xAMinIn;
        xAMax = xAMaxIn;
        xAxisAuto = false;
        setYAxisAuto(true, true);
    }
    /**
     * Uses the given y axis limits; the x axis starts in auto mode.
     */
    public PlotParam(
        String legendLabelIn, PlotSpec.Style lineStyleIn, Color lineColorIn, 
        XYTraceData traceDataIn,
        double yAMinIn, double yAMaxIn
    )
    {
        init(legendLabelIn, lineStyleIn, lineColorIn, traceDataIn);
        setXAxisAuto(true, true);
        // The setting is false so that actual parameter values will be set.
        yAMin = yAMinIn;
        yAMax = yAMaxIn;
        yAxisAuto = false;
    }
    /**
     * Uses the given limits for both the x and y axis.
     */
    public PlotParam(
        String legendLabelIn, PlotSpec.Style lineStyleIn, Color lineColorIn, 
        double xAMinIn, double xAMaxIn,
        XYTraceData traceDataIn,
        double yAMinIn, double yAMaxIn
    )
    {
        init(legendLabelIn, lineStyleIn, lineColorIn, traceDataIn);
        // The settings are false so that actual parameter values will be set.
        xAMin = xAMinIn;
        xAMax = xAMaxIn;
        xAxisAuto = false;
        // yAxisAuto keeps its field default of false, so the given y limits are used too.
        yAMin = yAMinIn;
        yAMax = yAMaxIn;
        xAxisAuto = false;
    }

    public void setPlotSpec(PlotSpec val)
    {
        plotSpec = val;
    }
    public PlotSpec getPlotSpec()
    {
        return plotSpec;
    }
    public void setLegendLabel(String val)
    {
        legendLabel = val;
    }
    public String getLegendLabel()
    {
        return legendLabel;
    }
    public void setLineStyle(PlotSpec.Style val)
    {
        lineStyle = val;
    }
    public PlotSpec.Style getLineStyle()
    {
        return lineStyle;
    }
    public void setLineColor(Color val)
    {
        lineColor = val;
    }
    public Color getLineColor()
    {
        return lineColor;
    }
    /**
     * Returns the trace's own array; appendXYData later swaps in a new array, so a reference taken
     * before an append does not see new points.
     */
    public int[] getXDivs()
    {
        return traceData.xDivVals;
    }
    public void setXDivLineShowed(boolean val)
    {
        xDivLineShowed = val;
    }
    public boolean isXDivLineShowed()
    {
        return xDivLineShowed;
    }
    public Class<?> getXDataType()
    {
        return traceData.xDataType;
    }
    public String getXEncoding()
    {
        return traceData.xEncoding;
    }
    public void setXNumDecDigits(int xNumDecDigitsIn)
    {
        xNumDecDigits = xNumDecDigitsIn;
    }
    public int getXNumDecDigits()
    {
        return xNumDecDigits;
    }
    public int[] getYDivs()
    {
        return traceData.yDivVals;
    }
    public void setYDivLineShowed(boolean val)
    {
        yDivLineShowed = val;
    }
    public boolean isYDivLineShowed()
    {
        return yDivLineShowed;
    }
    public Class<?> getYDataType()
    {
        return traceData.yDataType;
    }
    public String getYEncoding()
    {
        return traceData.yEncoding;
    }
    public void setYNumDecDigits(int yNumDecDigitsIn)
    {
        yNumDecDigits = yNumDecDigitsIn;
    }
    public int getYNumDecDigits()
    {
        return yNumDecDigits;
    }
    /**
     * Only changes the flag and leaves the axis limits as they are, unlike setXAxisAuto(true,
     * true), which first copies in the value range.
     */
    public void setXAxisAuto(boolean xAxisAutoIn)
    {
        setXAxisAuto(xAxisAutoIn, false);
    }
    public boolean isXAxisAuto()
    {
        return xAxisAuto;
    }
    public void setYAxisAuto(boolean yAxisAutoIn)
    {
        setYAxisAuto(yAxisAutoIn, false);
    }
    public boolean isYAxisAuto()
    {
        return yAxisAuto;
    }
    public void setXAMin(double val)
    {
        xAMin = val;
    }
    public double getXAMin()
    {
        return xAMin;
    }
    public void setXAMax(double val)
    {
        xAMax = val;
    }
    public double getXAMax()
    {
        return xAMax;
    }
    public void setYAMin(double val)
    {
        yAMin = val;
    }
    public double getYAMin()
    {
        return yAMin;
    }
    public void setYAMax(double val)
    {
        yAMax = val;
    }
    public double getYAMax()
    {
        return yAMax;
    }
    public void setXVMin(double val)
    {
        xVMin = val;
    }
    public double getXVMin()
    {
        return xVMin;
    }
    public void setXVMax(double val)
    {
        xVMax = val;
    }
    public double getXVMax()
    {
        return xVMax;
    }
    public void setYVMin(double val)
    {
        yVMin = val;
    }
    public double getYVMin()
    {
        return yVMin;
    }
    public void setYVMax(double val)
    {
        yVMax = val;
    }
    public double getYVMax()
    {
        return yVMax;
    }
    public void setXAuxLineShowed(boolean val)
    {
        xAuxLineShowed = val;
    }
    public boolean isXAuxLineShowed()
    {
        return xAuxLineShowed;
    }
    /**
     * The x aux lines are the trace's y limit values, with the matching y limit colors; the y aux
     * line getters read the x limit arrays instead.
     */
    public double[] getXAuxLineVals()
    {
        return traceData.yLimitVals;
    }
    public Color[] getXAuxLineColors()
    {
        return traceData.yLimitValColors;
    }
    public void setYAuxLineShowed(boolean val)
    {
        yAuxLineShowed = val;
    }
    public boolean isYAuxLineShowed()
    {
        return yAuxLineShowed;
    }
    public double[] getYAuxLineVals()
    {
        return traceData.xLimitVals;
    }
    public Color[] getYAuxLineColors()
    {
        return traceData.xLimitValColors;
    }
    /**
     * Each min and max starts at element 0 of its data array and then folds in the rest, so both
     * arrays must be non-empty. Without limit values the range is the bare data range, which is a
     * single value when all points are equal.
     */
    private void init(
        String legendLabelIn, PlotSpec.Style lineStyleIn, Color lineColorIn,
        XYTraceData traceDataIn
    )
    {
        legendLabel = legendLabelIn;
        lineStyle = lineStyleIn;
        lineColor = lineColorIn;
        traceData = traceDataIn;
        // Gather the data max & min values.
        xVMin = xVMax = traceData.xDataVals[0];
        for (int i = 1; i < traceData.xDataVals.length; i ++) {
            double val = traceData.xDataVals[i];
            xVMin = Math.min(xVMin, val);
            xVMax = Math.max(xVMax, val);
        }
        // If there is a limit line then widen max & min to include it and
        // pad the range on both sides.
        if (
            traceData.xLimitVals != null && traceData.xLimitVals.length > 0
        ) {
            for (int i = 0; i < traceData.xLimitVals.length; i ++) {
                double val = traceData.xLimitVals[i];
                xVMin = Math.min(xVMin, val);
                xVMax = Math.max(xVMax, val);
            }
            // Pads each side by half the widened span times this factor. For x data 2..8 with a
            // limit at 10, the span is 2..10, so 8 * 0.05263157894736836 / 2 is about 0.211 and
            // the range becomes about 1.789..10.211.
            double xAuxSpace = (xVMax-xVMin)*0.05263157894736836/2.0;
            xVMin -= xAuxSpace;
            xVMax += xAuxSpace;
        }
        yVMin = yVMax = traceData.yDataVals[0];
        for (int i = 1; i < traceData.yDataVals.length; i ++) {
            double val = traceData.yDataVals[i];
            yVMin = Math.min(yVMin, val);
            yVMax = Math.max(yVMax, val);
        }
        if (
            traceData.yLimitVals != null && traceData.yLimitVals.length > 0
        ) {
            for (int i = 0; i < traceData.yLimitVals.length; i ++) {
                double val = traceData.yLimitVals[i];
                yVMin = Math.min(yVMin, val);
                yVMax = Math.max(yVMax, val);
            }
            
            // Same padding for y: data 0..9 with a limit at -1 spans -1..9, which adds about 0.263
            // per side and gives about -1.263..9.263.
            double yAuxSpace = (yVMax-yVMin)*0.05263157894736836/2.0;
            yVMin -= yAuxSpace;
            yVMax += yAuxSpace;
        }
    }
    
    /**
     * Counts the x values only; a missing x array gives 0.
     */
    public int getNumPoints()
    {
        if (traceData.xDataVals != null) {
            return traceData.xDataVals.length;
        }
        return 0;
    }
    /**
     * An index outside the array, or a missing array, makes the index itself the x value, so
     * points fall back to their position; getYData falls back to 0 instead.
     */
    public double getXData(int indx)
    {
        try {
            return traceData.xDataVals[indx];
        } catch (Throwable t) {
            return indx;
        }
    }
    /**
     * Falls back to the index as well, like getYDiv.
     */
    public int getXDiv(int indx)
    {
        try {
            return traceData.xDivVals[indx];
        } catch (Throwable t) {
            return indx;
        }
    }
    public double getYData(int indx)
    {
        try {
            return traceData.yDataVals[indx];
        } catch (Throwable t) {
            return 0;
        }
    }
    public int getYDiv(int indx)
    {
        try {
            return traceData.yDivVals[indx];
        } catch (Throwable t) {
            return indx;
        }
    }
    /**
     * With unresolved false, only the flag is set. With unresolved true and val true, the axis
     * limits are first reset to the value range xVMin..xVMax; with unresolved true and val false,
     * the flag is cleared and the limits are kept. The constructors use this form to start in auto
     * mode with limits matching the data.
     */
    public void setXAxisAuto(boolean val, boolean unresolved)
    {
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
     * Same rules as setXAxisAuto(boolean, boolean), using yVMin..yVMax.
     */
    public void setYAxisAuto(boolean val, boolean unresolved)
    {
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
    /**
     * Counted from the y limit values, matching getXAuxLineVal and getXAuxLineColor; missing
     * values give 0 lines.
     */
    public int getNumXAuxLines()
    {
        if (traceData.yLimitVals != null) {
            return traceData.yLimitVals.length;
        }
        return 0;
    }
    /**
     * Out-of-range or missing entries give 0 here and black from getXAuxLineColor, as in the y aux
     * line getters.
     */
    public double getXAuxLineVal(int indx)
    {
        try {
            return traceData.yLimitVals[indx];
        } catch (Throwable t) {
            return 0;
        }
    }
    public Color getXAuxLineColor(int indx)
    {
        try {
            return traceData.yLimitValColors[indx];
        } catch (Throwable t) {
            return Color.black;
        }
    }
    public int getNumYAuxLines()
    {
        if (traceData.xLimitVals != null) {
            return traceData.xLimitVals.length;
        }
        return 0;
    }
    public double getYAuxLineVal(int indx)
    {
        try {
            return traceData.xLimitVals[indx];
        } catch (Throwable t) {
            return 0;
        }
    }
    public Color getYAuxLineColor(int indx)
    {
        try {
            return traceData.xLimitValColors[indx];
        } catch (Throwable t) {
            return Color.black;
        }
    }
    /**
     * Adds x paired with the last y value again, then widens only the x range. The padding init
     * gives around limit values is not reapplied, and the axis limits are untouched. The y array
     * must be non-empty.
     */
    public void appendXData(double x)
    {
        appendXYData(x, traceData.yDataVals[traceData.yDataVals.length-1]);
        xVMax = Math.max(xVMax, x);
        xVMin = Math.min(xVMin, x);
    }
    /**
     * Mirror of appendXData: repeats the last x value and widens the y range.
     */
    public void appendYData(double y)
    {
        appendXYData(traceData.xDataVals[traceData.xDataVals.length-1], y);
        yVMax = Math.max(yVMax, y);
        yVMin = Math.min(yVMin, y);
    }
    /**
     * Builds each of the four arrays anew, one slot longer, and copies the old contents in, so the
     * trace arrays are replaced rather than grown in place. The value ranges are not updated here;
     * appendXData and appendYData do that for their own axis.
     */
    public void appendXYData(double x, double y)
    {
        double [] newxdata;
        
        newxdata = new double[traceData.xDataVals.length+1];
        System.arraycopy(traceData.xDataVals, 0, newxdata, 0, traceData.xDataVals.length);
        double [] newydata;
        
        newydata = new double[traceData.yDataVals.length+1];
        System.arraycopy(traceData.yDataVals, 0, newydata, 0, traceData.yDataVals.length);
        newxdata[newxdata.length-1] = x;
        newydata[newydata.length-1] = y;
        traceData.xDataVals = newxdata;
        traceData.yDataVals = newydata;
        int [] newxdivs;
        
        newxdivs = new int[traceData.xDivVals.length+1];
        System.arraycopy(traceData.xDivVals, 0, newxdivs, 0, traceData.xDivVals.length);
        int [] newydivs;
        
        newydivs = new int[traceData.yDivVals.length+1];
        System.arraycopy(traceData.yDivVals, 0, newydivs, 0, traceData.yDivVals.length);
        // New div entries repeat the last one, e.g. xDivVals {0, 3} becomes {0, 3, 3}, so both div
        // arrays must be non-empty.
        newxdivs[newxdivs.length-1] = traceData.xDivVals[traceData.xDivVals.length-1];
        newydivs[newydivs.length-1] = traceData.yDivVals[traceData.yDivVals.length-1];
        traceData.xDivVals = newxdivs;
        traceData.yDivVals = newydivs;
    }
}
