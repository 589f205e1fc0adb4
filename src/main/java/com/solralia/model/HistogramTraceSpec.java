/*
 * Plain holder for the settings of one histogram trace: its data source, bin and frequency
 * parameters, ranges, bin count, labels, style and color. HistogramInfo reaches these through its
 * per-trace methods, and isSameTrace lets it spot duplicates.
 */
package com.solralia.model;

import com.solralia.plot.histogram.HistogramSpec;

import java.awt.Color;

public class HistogramTraceSpec {
	
	/**
	 * These source fields are untyped; the constructor fills them with the string "UNDEF" until a
	 * caller sets real objects.
	 */
	private Object dataSet;
	private Object corrModel;
	private Object phase;
	
	private Object binParam;
	private Object freqParam;
	
	private boolean scaleAuto;
	private boolean showBinData;
	private Object binMin;
	private Object binMax;
	private int freqMin;
	private int freqMax;
	
	private int numBin;
	private boolean labelsAuto;
	private String binLabel;
	private String legendLabel;
	
	private HistogramSpec.Style style;
	private Color color;
	
	/**
	 * Defaults are automatic scaling and labels, bin range -1 to 1, frequency range 0 to 1, 50
	 * bins, filled style in blue; HistogramInfo.addTraces sets the color again right after
	 * construction.
	 */
	public HistogramTraceSpec() {
		super();
		dataSet = "UNDEF";
		corrModel = "UNDEF";
		phase = "UNDEF";
		binParam = "UNDEF";
		freqParam = "Frequency";
		scaleAuto = true;
		showBinData = true;
		// Autoboxed to Integer, so callers reading getBinMin or getBinMax must not assume a
		// Double.
		binMin = -1;
		binMax = 1;
		freqMin = 0;
		freqMax = 1;
		numBin = 50;
		labelsAuto = true;
		legendLabel = "UNDEF";
		binLabel = "UNDEF";
		style = HistogramSpec.Style.FILLED;
		color = Color.BLUE;
	}
	
	public String getBinLabel() {
		return binLabel;
	}
	public void setBinLabel(String binLabel) {
		this.binLabel = binLabel;
	}
	public Object getBinMax() {
		return binMax;
	}
	public void setBinMax(Object binMax) {
		this.binMax = binMax;
	}
	public Object getBinMin() {
		return binMin;
	}
	public void setBinMin(Object binMin) {
		this.binMin = binMin;
	}
	public Object getBinParam() {
		return binParam;
	}
	public void setBinParam(Object binParam) {
		this.binParam = binParam;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public Object getCorrModel() {
		return corrModel;
	}
	public void setCorrModel(Object corrModel) {
		this.corrModel = corrModel;
	}
	public Object getDataSet() {
		return dataSet;
	}
	public void setDataSet(Object dataSet) {
		this.dataSet = dataSet;
	}
	public int getFreqMax() {
		return freqMax;
	}
	public void setFreqMax(int freqMax) {
		this.freqMax = freqMax;
	}
	public int getFreqMin() {
		return freqMin;
	}
	public void setFreqMin(int freqMin) {
		this.freqMin = freqMin;
	}
	public Object getFreqParam() {
		return freqParam;
	}
	public void setFreqParam(Object freqParam) {
		this.freqParam = freqParam;
	}
	public boolean isLabelsAuto() {
		return labelsAuto;
	}
	public void setLabelsAuto(boolean labelsAuto) {
		this.labelsAuto = labelsAuto;
	}
	public String getLegendLabel() {
		return legendLabel;
	}
	public void setLegendLabel(String legendLabel) {
		this.legendLabel = legendLabel;
	}
	public int getNumBin() {
		return numBin;
	}
	public void setNumBin(int numBin) {
		this.numBin = numBin;
	}
	public Object getPhase() {
		return phase;
	}
	public void setPhase(Object phase) {
		this.phase = phase;
	}
	public boolean isScaleAuto() {
		return scaleAuto;
	}
	public void setScaleAuto(boolean scaleAuto) {
		this.scaleAuto = scaleAuto;
	}
	public boolean isShowBinData() {
		return showBinData;
	}
	public void setShowBinData(boolean showBinData) {
		this.showBinData = showBinData;
	}
	public HistogramSpec.Style getStyle() {
		return style;
	}
	public void setStyle(HistogramSpec.Style style) {
		this.style = style;
	}
	
	/**
	 * Two specs count as the same trace when their data set and bin parameter are identical
	 * references; equals is not used, so distinct but equal objects differ. Untouched specs share
	 * the interned "UNDEF" literal and so match each other. Null returns false.
	 */
	public boolean isSameTrace(HistogramTraceSpec trace) {
		if(trace != null) {
			return trace.getDataSet() == this.getDataSet() && trace.getBinParam() == this.getBinParam();
		}
		return false;
	}

	
}
