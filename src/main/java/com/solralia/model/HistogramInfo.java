/*
 * Holds the settings of one histogram plot: a list of per-trace specs addressed by trace index,
 * plus plot-wide options such as axis labels, legend and font. Per-trace getters and setters
 * forward to the HistogramTraceSpec at the given index, so an index outside the list makes
 * Vector.elementAt throw. Traces are added either as default specs with assigned colors through
 * addTraces, or as given specs through addTrace, which rejects duplicates. copyTraceSpecs carries
 * plot-wide settings and specs over from another instance of the same size.
 */
package com.solralia.model;

import com.solralia.gui.utils.UIConstants;
import com.solralia.plot.histogram.HistogramSpec;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

public class HistogramInfo {

	/**
	 * Grows by the count passed to addTraces; addTrace does not change it, so it can differ from
	 * traceSpecs.size().
	 */
	private int maxNumTraces;
	/**
	 * Set to 2 by the no-argument constructor and replaced by the two-argument one; nothing here
	 * checks parameter indices against it.
	 */
	private int maxNumParams;

	/**
	 * Trace index tIndx in every per-trace method is the position in this vector.
	 */
	private Vector<HistogramTraceSpec> traceSpecs;
	private boolean binAttribCombined;
	private int freqAttribNumGrids;

	/**
	 * Left uninitialized, so the legend and auto-label flags start false and the plot label starts
	 * null.
	 */
	private boolean plotAttribLegendShowed;
	private boolean plotAttribLabelAuto;
	private String plotAttribHistogramLabel;
	private String depAxisLabel;
	private String indepAxisLabel;

	/**
	 * The setters below ignore null, so these two never become null through them.
	 */
	private Font labelFont = UIConstants.PREF_FONT;
	private Color labelColor = Color.black;

	// //////////////////////////////////////////////////////////////////////////////
	// init functions

	public HistogramInfo() {
		super();
		traceSpecs = new Vector<HistogramTraceSpec>();
		maxNumParams = 2;
		maxNumTraces = 0;

		binAttribCombined = true;
		freqAttribNumGrids = 0;
		depAxisLabel = "";
		indepAxisLabel = "";
	}

	public HistogramInfo(int maxNumTracesIn, int maxNumParamsIn) {
		// Runs the defaults first, then overrides the parameter count and creates maxNumTracesIn
		// default specs, which also raises maxNumTraces from 0 to that count.
		this();
		maxNumParams = maxNumParamsIn;
		addTraces(maxNumTracesIn);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// public functions

	public void addTraces(int n) {
		maxNumTraces += n;

		HistogramTraceSpec spec = null;
		Color[] colors = UIConstants.UserColor.colors();
		// Reset on each call but kept across the loop below, so the traces added in one call keep
		// scanning from the last chosen palette position.
		int cIndx = 0;
		for (int i = 0; i < n; i++) {
			spec = new HistogramTraceSpec();
			traceSpecs.add(spec);
			// HistogramTraceSpec keeps Object's equals, so indexOf finds the spec just appended at
			// the last position.
			int sIndx = traceSpecs.indexOf(spec);
			// The first two positions in the whole list get blue and red; later ones take a
			// palette color.
			if (sIndx == 0)
				spec.setColor(Color.BLUE);
			else if (sIndx == 1)
				spec.setColor(Color.RED);
			else {
				// Single pass in index order: cIndx advances, wrapping modulo the palette length,
				// each time the palette color it points at equals the color of the trace being
				// examined. For example, if trace 0 holds colors[0] and trace 1 holds colors[1],
				// cIndx goes 0, 1, 2 and the third trace gets colors[2].
				for (int j = 0; j < sIndx; j++)
					if (this.getTraceAttribTraceColor(j).equals(colors[cIndx]))
						cIndx = (cIndx + 1) % colors.length;
				spec.setColor(colors[cIndx]);
			}
		}
	}

	/**
	 * Rejects null and any trace whose data set and bin parameter are the same objects as those of
	 * an existing spec; an accepted trace is appended as given, not copied.
	 */
	public boolean addTrace(HistogramTraceSpec trace) {
		if (trace != null) {
			for (HistogramTraceSpec spec : traceSpecs) {
				if (spec.isSameTrace(trace)) {
					return false;
				}
			}
			traceSpecs.add(trace);
			return true;
		}
		return false;
	}

	public int getMaxNumTraces() {
		return maxNumTraces;
	}

	public int getMaxNumParams() {
		return maxNumParams;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// trace data

	public void setTraceDataSet(Object val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setDataSet(val);
	}

	public Object getTraceDataSet(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getDataSet();
	}

	public void setTraceDataCorrModel(Object val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setCorrModel(val);
	}

	public Object getTraceDataCorrModel(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getCorrModel();
	}

	public void setTraceDataPhase(Object val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setPhase(val);
	}

	public Object getTraceDataPhase(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getPhase();
	}

	/**
	 * HISTOGRAM_BIN sets the bin parameter and HISTOGRAM_FREQ the frequency parameter; any other
	 * pIndx changes nothing and never touches tIndx, so no exception is thrown then.
	 */
	public void setTraceDataParam(Object val, int tIndx, int pIndx) throws IndexOutOfBoundsException {
		switch (pIndx) {
		case Histogram.HISTOGRAM_BIN: // x-axis
			traceSpecs.elementAt(tIndx).setBinParam(val);
			break;
		case Histogram.HISTOGRAM_FREQ: // y-axis
			traceSpecs.elementAt(tIndx).setFreqParam(val);
			break;
		}
	}

	public Object getTraceDataParam(int tIndx, int pIndx) throws IndexOutOfBoundsException {
		switch (pIndx) {
		case Histogram.HISTOGRAM_BIN:
			return traceSpecs.elementAt(tIndx).getBinParam();
		case Histogram.HISTOGRAM_FREQ:
			return traceSpecs.elementAt(tIndx).getFreqParam();
		}
		// Returned for an unknown pIndx, the same placeholder HistogramTraceSpec uses for unset
		// parameters.
		return "UNDEF";
	}

	// //////////////////////////////////////////////////////////////////////////////
	// trace attributes

	public void setBinAttribCombined(boolean val) throws IndexOutOfBoundsException {
		binAttribCombined = val;
	}

	public boolean isBinAttribCombined() throws IndexOutOfBoundsException {
		return binAttribCombined;
	}

	public void setFreqAttribNumGrids(int val) throws IndexOutOfBoundsException {
		freqAttribNumGrids = val;
	}

	public int getFreqAttribNumGrids() throws IndexOutOfBoundsException {
		return freqAttribNumGrids;
	}

	public void setBinAttribScaleAuto(boolean val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setScaleAuto(val);
	}

	public boolean isBinAttribScaleAuto(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).isScaleAuto();
	}

	public void setBinAttribShown(boolean val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setShowBinData(val);
	}

	public boolean isBinAttribShown(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).isShowBinData();
	}

	public void setBinAttribMin(Object val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setBinMin(val);
	}

	public Object getBinAttribMin(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getBinMin();
	}

	public void setBinAttribMax(Object val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setBinMax(val);
	}

	public Object getBinAttribMax(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getBinMax();
	}

	public void setFreqAttribMin(int val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setFreqMin(val);
	}

	public int getFreqAttribMin(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getFreqMin();
	}

	public void setFreqAttribMax(int val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setFreqMax(val);
	}

	public int getFreqAttribMax(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getFreqMax();
	}

	public void setNumBins(int val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setNumBin(val);
	}

	public int getNumBins(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getNumBin();
	}

	// //////////////////////////////////////////////////////////////////////////////
	// trace label attributes

	public void setTraceAttribLabelAuto(boolean val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setLabelsAuto(val);
	}

	public boolean isTraceAttribLabelAuto(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).isLabelsAuto();
	}

	public void setTraceAttribLegendLabel(String val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setLegendLabel(val);
	}

	public String getTraceAttribLegendLabel(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getLegendLabel();
	}

	public void setTraceAttribTraceStyle(HistogramSpec.Style val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setStyle(val);
	}

	public HistogramSpec.Style getTraceAttribTraceStyle(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getStyle();
	}

	public void setTraceAttribTraceColor(Color val, int tIndx) throws IndexOutOfBoundsException {
		traceSpecs.elementAt(tIndx).setColor(val);
	}

	public Color getTraceAttribTraceColor(int tIndx) throws IndexOutOfBoundsException {
		return traceSpecs.elementAt(tIndx).getColor();
	}

	// //////////////////////////////////////////////////////////////////////////////
	// plot attributes

	public void setHistogramAttribLegendShowed(boolean val) {
		plotAttribLegendShowed = val;
	}

	public boolean isHistogramAttribLegendShowed() {
		return plotAttribLegendShowed;
	}

	public void setHistogramAttribLabelAuto(boolean val) {
		plotAttribLabelAuto = val;
	}

	public boolean isHistogramAttribLabelAuto() {
		return plotAttribLabelAuto;
	}

	public void setHistogramAttribHistogramLabel(String val) {
		plotAttribHistogramLabel = val;
	}

	public String getHistogramAttribHistogramLabel() {
		return plotAttribHistogramLabel;
	}

	/**
	 * pIndx picks the axis: HISTOGRAM_BIN sets the independent (x) label, HISTOGRAM_FREQ the
	 * dependent (y) one; other values are ignored.
	 */
	public void setHistogramAttribXLabel(String val, int pIndx) throws IndexOutOfBoundsException {
		switch (pIndx) {
		case Histogram.HISTOGRAM_BIN: // x-axis
			indepAxisLabel = val;
			break;
		case Histogram.HISTOGRAM_FREQ: // y-axis
			depAxisLabel = val;
			break;
		}
	}

	public String getHistogramAttribXLabel(int pIndx) throws IndexOutOfBoundsException {
		switch (pIndx) {
		case Histogram.HISTOGRAM_BIN:
			return indepAxisLabel;
		case Histogram.HISTOGRAM_FREQ:
			return depAxisLabel;
		}
		// An unknown axis index yields an empty string, the same as an unset label.
		return "";
	}

	// //////////////////////////////////////////////////////////////////////////////
	// font

	public Font getPlotFont() {
		return labelFont;
	}

	public void setPlotFont(Font f) {
		// Null leaves the current font in place.
		if (f != null)
			labelFont = f;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// colors

	public Color getPlotLabelColor() {
		return labelColor;
	}

	public void setPlotLabelColor(Color c) {
		if (c != null)
			labelColor = c;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// misc

	public boolean copyTraceSpecs(HistogramInfo hInfo, int excludeTrace) {
		// Works only when both instances hold the same number of specs; otherwise nothing changes
		// and false is returned.
		if (hInfo.traceSpecs.size() == this.traceSpecs.size()) {
			this.setBinAttribCombined(hInfo.binAttribCombined);
			this.setFreqAttribNumGrids(hInfo.freqAttribNumGrids);
			// Font, label color and the two maximum counts are not carried over.
			this.setHistogramAttribHistogramLabel(hInfo.getHistogramAttribHistogramLabel());
			this.setHistogramAttribLabelAuto(hInfo.isHistogramAttribLabelAuto());
			this.setHistogramAttribLegendShowed(hInfo.isHistogramAttribLegendShowed());
			this.setHistogramAttribXLabel(hInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN), Histogram.HISTOGRAM_BIN);
			this.setHistogramAttribXLabel(hInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ), Histogram.HISTOGRAM_FREQ);
			for (int i = 0; i < hInfo.traceSpecs.size(); i++) {
				if (i != excludeTrace) {
					// Places the other instance's spec objects themselves into this vector, so
					// afterwards both instances share them and a change through one shows in the
					// other. The trace at excludeTrace keeps its own spec; an index outside the
					// range, such as -1, means every spec is replaced.
					this.traceSpecs.setElementAt(hInfo.traceSpecs.elementAt(i), i);
				}
			}
			return true;
		}
		return false;
	}
	
}
