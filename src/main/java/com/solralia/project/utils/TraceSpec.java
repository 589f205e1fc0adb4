/*
 * Holds the user's choices for one trace of an X-Y plot as plain mutable fields with getters and
 * setters: the data set, correlation models, phases and parameters for the x and y axes, how each
 * axis is scaled, lined and formatted, and the legend, style and colour. Selections are typed
 * Object so that each can hold either a chosen item or the "UNDEF" marker. The constructor gives
 * every field a default, clone copies the fields, and isSameTrace identifies a trace by its data
 * set and its two parameters.
 */
package com.solralia.project.utils;

import com.solralia.plot.PlotSpec;

import java.awt.Color;

/**
 * Settings for one X-Y plot trace: the independent (x) and dependent (y) parameter with their
 * scales. The string "UNDEF" marks a value not yet chosen.
 */
public class TraceSpec implements Cloneable {
	
	/**
	 * Holds either the chosen data set or the "UNDEF" string, so a value read back must be checked
	 * before it is cast.
	 */
	private Object dataSet;
	private Object indepCorrModel;
	private Object depCorrModel;
	private Object indepPhase;
	private Object depPhase;
	/**
	 * The x-axis parameter; together with depParam and dataSet it is what isSameTrace compares.
	 */
	private Object indepParam;
	private Object depParam;
	private boolean indepParamScaleAuto;
	private boolean depParamScaleAuto;
	/**
	 * The scale flags start true and the manual ranges start at -1 to 1, so a new trace has a
	 * non-empty range even before one is entered.
	 */
	private double indepParamMin;
	private double indepParamMax;
	private double depParamMin;
	private double depParamMax;
	private boolean indepParamAuxLinesShowed;
	private boolean depParamAuxLinesShowed;
	private boolean indepParamDivLinesShowed;
	private boolean depParamDivLinesShowed;
	/**
	 * Decimal digits for each axis, 4 by default.
	 */
	private int indepNumDecimalDigits;
	private int depNumDecimalDigits;
	private boolean autoLabel;
	/**
	 * Starts as "UNDEF" like the selections, with autoLabel on.
	 */
	private String legendLabel;
	private PlotSpec.Style style;
	private Color color;
	
	/**
	 * Every selection starts as a reference to the one interned "UNDEF" literal, which matters to
	 * isSameTrace.
	 */
	public TraceSpec() {
		super();
		dataSet = "UNDEF";
		indepCorrModel = "UNDEF";
		depCorrModel = "UNDEF";
		indepPhase = "UNDEF";
		depPhase = "UNDEF";
		indepParam = "UNDEF";
		depParam = "UNDEF";
		indepParamScaleAuto = true;
		depParamScaleAuto = true;
		indepParamMin = -1.0;
		indepParamMax = 1.0;
		depParamMin = -1.0;
		depParamMax = 1.0;
		indepParamAuxLinesShowed = false;
		depParamAuxLinesShowed = false;
		indepParamDivLinesShowed = false;
		depParamDivLinesShowed = false;
		indepNumDecimalDigits = 4;
		depNumDecimalDigits = 4;
		autoLabel = true;
		legendLabel = "UNDEF";
		style = PlotSpec.Style.LINE;
		color = Color.BLUE;
	}
	
	public Object getDataSet() {
		return dataSet;
	}
	public void setDataSet(Object dataSet) {
		this.dataSet = dataSet;
	}
	public Object getIndepCorrModel() {
		return indepCorrModel;
	}
	public void setIndepCorrModel(Object indepCorrModel) {
		this.indepCorrModel = indepCorrModel;
	}
	public Object getDepCorrModel() {
		return depCorrModel;
	}
	public void setDepCorrModel(Object depCorrModel) {
		this.depCorrModel = depCorrModel;
	}
	public Object getIndepPhase() {
		return indepPhase;
	}
	public void setIndepPhase(Object indepPhase) {
		this.indepPhase = indepPhase;
	}
	public Object getDepPhase() {
		return depPhase;
	}
	public void setDepPhase(Object depPhase) {
		this.depPhase = depPhase;
	}
	public Object getIndepParam() {
		return indepParam;
	}
	public void setIndepParam(Object indepParam) {
		this.indepParam = indepParam;
	}
	public Object getDepParam() {
		return depParam;
	}
	public void setDepParam(Object depParam) {
		this.depParam = depParam;
	}
	public boolean isIndepParamScaleAuto() {
		return indepParamScaleAuto;
	}
	public void setIndepParamScaleAuto(boolean indepParamScaleAuto) {
		this.indepParamScaleAuto = indepParamScaleAuto;
	}
	public boolean isDepParamScaleAuto() {
		return depParamScaleAuto;
	}
	public void setDepParamScaleAuto(boolean depParamScaleAuto) {
		this.depParamScaleAuto = depParamScaleAuto;
	}
	public double getIndepParamMin() {
		return indepParamMin;
	}
	public void setIndepParamMin(double indepParamMin) {
		this.indepParamMin = indepParamMin;
	}
	public double getIndepParamMax() {
		return indepParamMax;
	}
	public void setIndepParamMax(double indepParamMax) {
		this.indepParamMax = indepParamMax;
	}
	public double getDepParamMin() {
		return depParamMin;
	}
	public void setDepParamMin(double depParamMin) {
		this.depParamMin = depParamMin;
	}
	public double getDepParamMax() {
		return depParamMax;
	}
	public void setDepParamMax(double depParamMax) {
		this.depParamMax = depParamMax;
	}
	public boolean isIndepParamAuxLinesShowed() {
		return indepParamAuxLinesShowed;
	}
	public void setIndepParamAuxLinesShowed(boolean indepParamAuxLinesShowed) {
		this.indepParamAuxLinesShowed = indepParamAuxLinesShowed;
	}
	public boolean isDepParamAuxLinesShowed() {
		return depParamAuxLinesShowed;
	}
	public void setDepParamAuxLinesShowed(boolean depParamAuxLinesShowed) {
		this.depParamAuxLinesShowed = depParamAuxLinesShowed;
	}
	public boolean isIndepParamDivLinesShowed() {
		return indepParamDivLinesShowed;
	}
	public void setIndepParamDivLinesShowed(boolean indepParamDivLinesShowed) {
		this.indepParamDivLinesShowed = indepParamDivLinesShowed;
	}
	public boolean isDepParamDivLinesShowed() {
		return depParamDivLinesShowed;
	}
	public void setDepParamDivLinesShowed(boolean depParamDivLinesShowed) {
		this.depParamDivLinesShowed = depParamDivLinesShowed;
	}
	public int getIndepNumDecimalDigits() {
		return indepNumDecimalDigits;
	}
	public void setIndepNumDecimalDigits(int indepNumDecimalDigits) {
		this.indepNumDecimalDigits = indepNumDecimalDigits;
	}
	public int getDepNumDecimalDigits() {
		return depNumDecimalDigits;
	}
	public void setDepNumDecimalDigits(int depNumDecimalDigits) {
		this.depNumDecimalDigits = depNumDecimalDigits;
	}
	public boolean isAutoLabel() {
		return autoLabel;
	}
	public void setAutoLabel(boolean autoLabel) {
		this.autoLabel = autoLabel;
	}
	public String getLegendLabel() {
		return legendLabel;
	}
	public void setLegendLabel(String legendLabel) {
		this.legendLabel = legendLabel;
	}
	public PlotSpec.Style getStyle() {
		return style;
	}
	public void setStyle(PlotSpec.Style style) {
		this.style = style;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	
	/**
	 * A shallow copy: the data set, models, phases and parameters are shared with this spec.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Primitives are copied by value, and Color and the Style constant cannot be changed, so
		// only the Object selections can be changed through both specs, and only when they are
		// mutable.
		return super.clone();
	}
	
	/**
	 * Compares with ==, so the data set and both parameters must be the same objects, not just
	 * equal. null never matches.
	 */
	public boolean isSameTrace(TraceSpec trace) {
		// A null argument returns false without reading this spec.
		if(trace != null) {
			// Only these three fields count; models, phases, scales, label, style and colour may
			// differ. Two specs straight from the constructor match, because every "UNDEF" default
			// is the same interned String object.
			return trace.getDataSet() == this.getDataSet() && trace.getIndepParam() == this.getIndepParam()
				&& trace.getDepParam() == this.getDepParam();
		}
		return false;
	}
}
