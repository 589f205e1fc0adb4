/*
 * Holds the settings for a whole histogram plot, namely legend, grids, axis combining, colours,
 * font, titles and axis labels, together with the list of HistogramParam series drawn on it. The
 * full constructor assigns every setting and then calls init, which points each series back at
 * this spec through setPlotSpec. setHistogramParams does not call init, so after replacing the
 * list the caller must call init to restore those back-links. The Style enum is passed to
 * UserToolkit.fixEnumPersistenceDelegate once, when the class is loaded.
 */
package com.solralia.plot.histogram;

import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.UIConstants;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

public final class HistogramSpec {

    /**
     * Histogram fill style
     */
    public enum Style {

        FILLED, UNFILLED
    }
    /**
     * Settable only through its setter; the full constructor takes no argument for it, so it stays
     * false there.
     */
    private boolean symbolUsed;
    private boolean legendShowed;
    private boolean xGridShowed;
    /**
     * The y grid is on by default while the x grid is off.
     */
    private boolean yGridShowed = true;
    private boolean xAxisCombined;
    private boolean yAxisCombined;
    private Color backgroundColor = Color.white;
    private Color axisColor = Color.black;
    private Color gridColor = Color.lightGray;
    private Color labelColor = Color.black;
    private String histogramLabel;
    private int numXGrids = 0;
    private int numYGrids = 0;
    /**
     * Taken from UIConstants.PREF_FONT each time a spec is created.
     */
    private int fontSize = UIConstants.PREF_FONT.getSize();
    private int fontStyle = Font.PLAIN;
    private String fontFamily = "Serif";
    private String xLabel;
    private String yLabel;
    /**
     * Starts empty, so init on a spec built with the no-argument constructor does nothing.
     */
    private ArrayList<HistogramParam> histogramParams = new ArrayList<HistogramParam>();

    static {
        UserToolkit.fixEnumPersistenceDelegate(Style.class);
    }
    
    /**
     * Every setting keeps its field default and the series list is empty.
     */
    public HistogramSpec() {
    }

    public HistogramSpec(boolean legendShowedIn, boolean xGridShowedIn, boolean yGridShowedIn,                                  
            boolean xAxisCombinedIn, boolean yAxisCombinedIn,
            Color backgroundColorIn, Color axisColorIn, Color gridColorIn,
            Color labelColorIn, int numXGridsIn, int numYGridsIn,
            int fontSizeIn, int fontStyleIn, String fontFamilyIn, String plotLabelIn,
            String xLabelIn, String yLabelIn, ArrayList<HistogramParam> plotParamsIn) {
        legendShowed = legendShowedIn;
        xGridShowed = xGridShowedIn;
        yGridShowed = yGridShowedIn;                
        xAxisCombined = xAxisCombinedIn;
        yAxisCombined = yAxisCombinedIn;
        backgroundColor = backgroundColorIn;
        axisColor = axisColorIn;
        gridColor = gridColorIn;
        labelColor = labelColorIn;
        numXGrids = numXGridsIn;
        numYGrids = numYGridsIn;
        fontSize = fontSizeIn;
        fontStyle = fontStyleIn;
        fontFamily = fontFamilyIn;
        histogramLabel = plotLabelIn;
        xLabel = xLabelIn;
        yLabel = yLabelIn;
        // Stores the caller's list itself, so later changes to that list show up here.
        histogramParams = plotParamsIn;
        // Must follow the assignment above so the back-links reach the new series; a null list
        // makes init throw NullPointerException.
        init();
    }

    public void setSymbolUsed(boolean val) {
        symbolUsed = val;
    }

    public boolean isSymbolUsed() {
        return symbolUsed;
    }

    public void setLegendShowed(boolean val) {
        legendShowed = val;
    }

    public boolean isLegendShowed() {
        return legendShowed;
    }

    public void setXGridShowed(boolean val) {
        xGridShowed = val;
    }

    public boolean isXGridShowed() {
        return xGridShowed;
    }

    public void setYGridShowed(boolean val) {
        yGridShowed = val;
    }

    public boolean isYGridShowed() {
        return yGridShowed;
    }

    public void setXAxisCombined(boolean val) {
        xAxisCombined = val;
    }

    public boolean isXAxisCombined() {
        return xAxisCombined;
    }

    public void setYAxisCombined(boolean val) {
        yAxisCombined = val;
    }

    public boolean isYAxisCombined() {
        return yAxisCombined;
    }

    public void setBackgroundColor(Color val) {
        backgroundColor = val;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setAxisColor(Color val) {
        axisColor = val;
    }

    public Color getAxisColor() {
        return axisColor;
    }

    public void setGridColor(Color val) {
        gridColor = val;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public void setLabelColor(Color val) {
        labelColor = val;
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setNumXGrids(int val) {
        numXGrids = val;
    }

    public int getNumXGrids() {
        return numXGrids;
    }

    public void setNumYGrids(int val) {
        numYGrids = val;
    }

    public int getNumYGrids() {
        return numYGrids;
    }

    public void setFontSize(int val) {
        fontSize = val;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontStyle(int val) {
        fontStyle = val;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontFamily(String val) {
        fontFamily = val;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setHistogramLabel(String val) {
        histogramLabel = val;
    }

    public String getHistogramLabel() {
        return histogramLabel;
    }

    public void setXLabel(String val) {
        xLabel = val;
    }

    public String getXLabel() {
        return xLabel;
    }

    public void setYLabel(String val) {
        yLabel = val;
    }

    public String getYLabel() {
        return yLabel;
    }

    /**
     * Replaces the list without calling init, so the new series keep whatever spec they pointed at
     * before.
     */
    public void setHistogramParams(ArrayList<HistogramParam> plotParamsIn) {
        histogramParams = plotParamsIn;
    }

    /**
     * Returns the live list, so adding to it changes this spec.
     */
    public ArrayList<HistogramParam> getHistogramParams() {
        return histogramParams;
    }

    /**
     * Sets each series' spec to this one; calling it again only re-sets the same reference.
     */
    public void init() {
        for (int i = 0; i < histogramParams.size(); i++) {
            histogramParams.get(i).setPlotSpec(this);
        }
    }
}
