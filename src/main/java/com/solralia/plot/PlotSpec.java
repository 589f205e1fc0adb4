package com.solralia.plot;

import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.UIConstants;

import java.awt.Color;
import java.util.ArrayList;

/**
 * class that holds the specifications and information for a generic plot
 *
 */
public final class PlotSpec {

  static {
    // Runs once when the class loads, so Style is registered with the toolkit before any PlotSpec
    // exists.
    UserToolkit.fixEnumPersistenceDelegate(Style.class);
  }

  private boolean symbolUsed;
  private boolean legendShowed;
  private boolean xGridShowed;
  private boolean yGridShowed;
  private boolean xAxisCombined;
  private boolean yAxisCombined;
  /**
   * These defaults hold only for the no-argument constructor. The full constructor overwrites
   * every field, with null if given null.
   */
  private Color backgroundColor = Color.white;
  private Color axisColor = Color.black;
  private Color gridColor = Color.lightGray;
  private Color labelColor = Color.black;
  private int numXGrids = 0;
  private int numYGrids = 0;
  /**
   * Read from UIConstants.PREF_FONT each time a PlotSpec is created.
   */
  private int fontSize = UIConstants.PREF_FONT.getSize();
  /**
   * 0 equals java.awt.Font.PLAIN.
   */
  private int fontStyle = 0;
  private String fontFamily = "Serif";
  private String plotLabel;
  private String xLabel;
  private String yLabel;
  /**
   * May contain null entries; init skips them.
   */
  private ArrayList<PlotParam> plotParams = new ArrayList<>();

  /**
   * Keeps the field defaults and an empty plotParams list, and does not call init.
   */
  public PlotSpec() {
  }

  /**
   * creates plot specification
   *
   * @param symbolUsedIn
   * @param legendShowedIn
   * @param xGridShowedIn
   * @param yGridShowedIn
   * @param xAxisCombinedIn
   * @param yAxisCombinedIn
   * @param backgroundColorIn
   * @param axisColorIn
   * @param gridColorIn
   * @param labelColorIn
   * @param numXGridsIn
   * @param numYGridsIn
   * @param fontSizeIn
   * @param fontStyleIn
   * @param fontFamilyIn
   * @param plotLabelIn
   * @param xLabelIn
   * @param yLabelIn
   * @param plotParamsIn
   */
  public PlotSpec(boolean symbolUsedIn, boolean legendShowedIn, boolean xGridShowedIn, boolean yGridShowedIn,
          boolean xAxisCombinedIn, boolean yAxisCombinedIn, Color backgroundColorIn, Color axisColorIn,
          Color gridColorIn, Color labelColorIn, int numXGridsIn, int numYGridsIn, int fontSizeIn, int fontStyleIn,
          String fontFamilyIn, String plotLabelIn, String xLabelIn, String yLabelIn,
          ArrayList<PlotParam> plotParamsIn) {
    this.symbolUsed = symbolUsedIn;
    this.legendShowed = legendShowedIn;
    this.xGridShowed = xGridShowedIn;
    this.yGridShowed = yGridShowedIn;
    this.xAxisCombined = xAxisCombinedIn;
    this.yAxisCombined = yAxisCombinedIn;
    // Colours are not checked for null.
    this.backgroundColor = backgroundColorIn;
    this.axisColor = axisColorIn;
    this.gridColor = gridColorIn;
    this.labelColor = labelColorIn;
    // Grid counts and font values are stored as given, without range checks.
    this.numXGrids = numXGridsIn;
    this.numYGrids = numYGridsIn;
    this.fontSize = fontSizeIn;
    this.fontStyle = fontStyleIn;
    this.fontFamily = fontFamilyIn;
    this.plotLabel = plotLabelIn;
    this.xLabel = xLabelIn;
    this.yLabel = yLabelIn;
    // Stored by reference, not copied, so later changes to the caller's list show here. A null
    // list makes init throw NullPointerException.
    this.plotParams = plotParamsIn;
    // Must follow the plotParams assignment, since init links each param in that list back to this
    // spec.
    init();
  }

  /**
   * sets whether symbols are used
   *
   * @param val -> true if symbols are used
   */
  public void setSymbolUsed(boolean val) {
    symbolUsed = val;
  }

  /**
   * checks if symbol is used
   *
   * @return true->symbol used
   */
  public boolean isSymbolUsed() {
    return symbolUsed;
  }

  /**
   * sets legend display
   *
   * @param val
   */
  public void setLegendShowed(boolean val) {
    legendShowed = val;
  }

  /**
   * checks for legend display
   *
   * @return true->legend shown
   */
  public boolean isLegendShowed() {
    return legendShowed;
  }

  /**
   * sets X axis grid display
   *
   * @param val
   */
  public void setXGridShowed(boolean val) {
    xGridShowed = val;
  }

  /**
   * checks for X axis grid display
   *
   * @return true->X axis grid shown
   */
  public boolean isXGridShowed() {
    return xGridShowed;
  }

  /**
   * sets Y axis grid display
   *
   * @param val
   */
  public void setYGridShowed(boolean val) {
    yGridShowed = val;
  }

  /**
   * checks for Y axis grid display
   *
   * @return true->Y axis grid shown
   */
  public boolean isYGridShowed() {
    return yGridShowed;
  }

  /**
   * sets X axis to combine all parameter name
   *
   * @param val
   */
  public void setXAxisCombined(boolean val) {
    xAxisCombined = val;
  }

  /**
   * checks for combined X axis params
   *
   * @return true->combined X axis params
   */
  public boolean isXAxisCombined() {
    return xAxisCombined;
  }

  /**
   * sets Y axis to combine all parameter name
   *
   * @param val
   */
  public void setYAxisCombined(boolean val) {
    yAxisCombined = val;
  }

  /**
   * checks for combined Y axis params
   *
   * @return true->combined Y axis params
   */
  public boolean isYAxisCombined() {
    return yAxisCombined;
  }

  /**
   * sets color of the background of plot
   *
   * @param val
   */
  public void setBackgroundColor(Color val) {
    backgroundColor = val;
  }

  /**
   * get color of the plot background
   *
   * @return color of the plot background
   */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * sets color of the axes
   *
   * @param val
   */
  public void setAxisColor(Color val) {
    axisColor = val;
  }

  /**
   * get color of the axes
   *
   * @return color of the axes
   */
  public Color getAxisColor() {
    return axisColor;
  }

  /**
   * set color of the grid
   *
   * @param val
   */
  public void setGridColor(Color val) {
    gridColor = val;
  }

  /**
   * get color of the grid
   *
   * @return color of the grid
   */
  public Color getGridColor() {
    return gridColor;
  }

  /**
   * set color of the labels
   *
   * @param val
   */
  public void setLabelColor(Color val) {
    labelColor = val;
  }

  /**
   * get color of the labels
   *
   * @return color of the labels
   */
  public Color getLabelColor() {
    return labelColor;
  }

  /**
   * set number of X grids
   *
   * @param val
   */
  public void setNumXGrids(int val) {
    numXGrids = val;
  }

  /**
   * get number of X grids
   *
   * @return number of X grids
   */
  public int getNumXGrids() {
    return numXGrids;
  }

  /**
   * set number of Y grids
   *
   * @param val
   */
  public void setNumYGrids(int val) {
    numYGrids = val;
  }

  /**
   * get number of Y grids
   *
   * @return number of Y grids
   */
  public int getNumYGrids() {
    return numYGrids;
  }

  /**
   * set font size of the plot labels
   *
   * @param val
   */
  public void setFontSize(int val) {
    fontSize = val;
  }

  /**
   * get font size of the plot labels
   *
   * @return font size of the plot labels
   */
  public int getFontSize() {
    return fontSize;
  }

  /**
   * set font style of the plot labels
   *
   * @param val
   */
  public void setFontStyle(int val) {
    fontStyle = val;
  }

  /**
   * get font style of the plot labels
   *
   * @return font style of the plot labels
   */
  public int getFontStyle() {
    return fontStyle;
  }

  /**
   * set font family of the plot labels
   *
   * @param val
   */
  public void setFontFamily(String val) {
    fontFamily = val;
  }

  /**
   * get font family of the plot labels
   *
   * @return font family of the plot labels
   */
  public String getFontFamily() {
    return fontFamily;
  }

  /**
   * set plot label
   *
   * @param val
   */
  public void setPlotLabel(String val) {
    plotLabel = val;
  }

  /**
   * get plot label
   *
   * @return plot label
   */
  public String getPlotLabel() {
    return plotLabel;
  }

  /**
   * set X label
   *
   * @param val
   */
  public void setXLabel(String val) {
    xLabel = val;
  }

  /**
   * get X label
   *
   * @return X label
   */
  public String getXLabel() {
    return xLabel;
  }

  /**
   * set Y label
   *
   * @param val
   */
  public void setYLabel(String val) {
    yLabel = val;
  }

  /**
   * get Y label
   *
   * @return Y label
   */
  public String getYLabel() {
    return yLabel;
  }

  /**
   * set plot params of the specfication
   *
   * @param plotParamsIn -> arraylist of the plot params
   */
  public void setPlotParams(ArrayList<PlotParam> plotParamsIn) {
    // Does not call init. Call it afterwards so the new params point back to this spec.
    this.plotParams = plotParamsIn;
  }

  /**
   * get plot params of the specfication
   *
   * @return arraylist of the plot params
   */
  public ArrayList<PlotParam> getPlotParams() {
    // Returns the live list, not a copy.
    return plotParams;
  }

  /**
   * links each plot parameter to this object
   *
   */
  public void init() {
    // May be called again after the list changes to link newly added params.
    for (PlotParam p : plotParams) {
      if (p != null) {
        p.setPlotSpec(this);
      }
    }
  }


  /* All allowed stylistic representations of a PlotParam */
  public enum Style {
    SCATTER,
    LINE
  }
}
