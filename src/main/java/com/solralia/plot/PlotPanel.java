/*
 * Draws one or more x/y traces, taken from a PlotSpec and its PlotParam list, into an off-screen
 * image that paint only copies to the screen. The call order matters: set(PlotSpec) allocates the
 * per-parameter arrays, scalers and default formatters. reset or resetMinMax then fills axis
 * ranges and encodings and creates the PlotPanelUtil helper. draw renders through drawLabels,
 * which lays out margins, scales every axis and draws grids, titles and legends, and then
 * drawParamPlots. Mouse handlers reuse the last computed graph rectangle and scalers to
 * rubber-band zoom, to build tooltips, and to turn a dragged box into an exclusion window passed
 * to PlotPanelUtil.
 */
package com.solralia.plot;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.MState;
import com.solralia.core.UserDecimalFormat;
import com.solralia.core.UserToolkit;
import com.solralia.gui.ErrorDialog;
import com.solralia.utils.UserMath;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import plugin.eformat.number.NUMBER;

/**
 * Listens to its own mouse, mouse-motion and popup-menu events; the constructor registers this
 * instance for all three, so no outside wiring is needed.
 */
public class PlotPanel extends JPanel implements MouseMotionListener, MouseListener, ActionListener {

	private static final Logger log = Logger.getLogger(PlotPanel.class.getName());
	/**
	 * Used twice: Scaler.scale widens any axis range narrower than this, and zoomPlot ignores a
	 * zoom box whose data span is not larger than this.
	 */
	private final static double MIN_AXIS_RANGE = 1e-4;	// minimum plot range

	// PIXEL BASIS CONSTANTS for resolution independent display
	private final static int HORIZONTAL_TICKS = 300;
	/**
	 * drawLabels divides the clip width by HORIZONTAL_TICKS and the height by VERTICAL_TICKS to
	 * get one tick unit in pixels, at least 1. All *_TICKS spacings below are multiples of that
	 * unit, so a 900x600 area gives 3-pixel units both ways.
	 */
	private final static int VERTICAL_TICKS = 200;

	/**
	 * Margins, in tick units, kept between the graph rectangle and the panel edges, on top of the
	 * space taken by axis values and labels.
	 */
	private final static int RIGHT_XSPACE_TICKS = 4;
	private final static int LEFT_XSPACE_TICKS = 4;
	private final static int TOP_YSPACE_TICKS = 4;
	private final static int BOTTOM_YSPACE_TICKS = 0;

	/**
	 * Share of the graph width (or height) kept free of tick labels when fitting grids;
	 * fitNumXGrids = width * 0.75 / widest label.
	 */
	private final static double XAXIS_XSPACE_PORTION = 0.25;
	private final static double YAXIS_YSPACE_PORTION = 0.25;

	/**
	 * Vertical gap, in tick units, used inside each x-axis band; it enters the band height xaysp
	 * in drawLabels together with XAXIS_LABEL_YSPACE_TICKS.
	 */
	private final static int XAXIS_VAL_YSPACE_TICKS = 4;
	private final static int YAXIS_VAL_XSPACE_TICKS = 4;
	private final static int XAXIS_LABEL_YSPACE_TICKS = 4;
	private final static int YAXIS_LABEL_XSPACE_TICKS = 4;
	/**
	 * Gap above the graph reserved for the plot title; drawPlotLabel draws the title this far
	 * above graph.y.
	 */
	private final static int PLOT_LABEL_YSPACE_TICKS = 16;
	private final static int LEGEND_YSPACE_TICKS = 4;
	private final static int LEGEND_XAXIS_LABEL_YSPACE_TICKS = 4;
	private final static int LEGEND_INDENT_XSPACE_TICKS = 8;
	private final static int LEGEND_SYM_TXT_XSPACE_TICKS = 8;

	/**
	 * Symbol size grows with the drawing area: symSz = 4 * max(W, H) / 1024, so a 2048x1000 area
	 * gives 8 and any area up to 1024 gives at most 4.
	 */
	private final static int BASE_SYMBOL_SIZE = 4;
	private final static int BASE_GRAPH_WIDTH = 1024;
	private final static int BASE_GRAPH_HEIGHT = 684;
	private final static int BASE_GRAPH_MAX_LEN = Math.max(BASE_GRAPH_WIDTH, BASE_GRAPH_HEIGHT);


	// Approximate number of symbols drawn along each parameter's line
	private final static int SYMS_PER_PARAM_PLOT = 25;

	/**
	 * Shared fallback used by format() when a caller passes a null formatter; it stays null if
	 * creation throws, and format then skips it.
	 */
	private static EncodingFormatter DEF_NUM_FORMATTER = null;
	static {
		try {
			DEF_NUM_FORMATTER = EncodingFormatter.newInstance("NUMBER");
		} catch (Exception ex) {}
	}

	/**
	 * Legend and trace drawing pick a shape by index modulo the number of constants, so traces
	 * after the fourteenth reuse shapes in the same order.
	 */
	public static enum Symbol {
		CROSS,
		TRIANGLE,
		SQUARE,
		DIAMOND,
		CIRCLE,
		LROTATED_TRIANGLE,
		INVERTED_TRIANGLE,
		RROTATED_TRIANGLE,
		LLCORNER_TRIANGLE,
		LRCORNER_TRIANGLE,
		ULCORNER_TRIANGLE,
		URCORNER_TRIANGLE,
		WIDE_RECTANGLE,
		TALL_RECTANGLE
	}

	/**
	 * Pixel rectangle of the plotting area, recomputed by every drawLabels call; zooming, tooltips
	 * and filtering read it, so they always work against the most recent layout.
	 */
	private Rectangle graph = new Rectangle();
	/**
	 * When startFiltering is true, a left-drag selects an exclusion window instead of zooming;
	 * filteredData records a confirmed exclusion so stopping the filter knows whether to propagate
	 * a data change.
	 */
	private boolean startFiltering = false;
	private boolean filteredData = false;
	/**
	 * Grid counts persist between draws: drawLabels keeps the previous count unless the spec fixes
	 * one, the ranges changed, or the old count is below 2.
	 */
	private int maxNumXGrids = 0;
	private int maxNumYGrids = 0;

	/**
	 * Number of labels that fit along each axis; drawLabels compares scaler grid counts to it to
	 * decide how many grid lines to skip between labels.
	 */
	private int fitNumXGrids = 0;
	private int fitNumYGrids = 0;

	/**
	 * Set by resetMinMax and cleared after every draw or print, so only the first draw after a
	 * range change refits the grid counts.
	 */
	private boolean minMaxChanged = false;
	/**
	 * Bits mark parameter indexes whose PlotParam was null in resetMinMax; almost every loop skips
	 * them. allSkipped starts true and turns false at the first non-null parameter, and draw does
	 * nothing while it is true.
	 */
	private final BitSet skippedTraces = new BitSet();
	private boolean allSkipped = true;
	private int numSkippedTraces = 0;

	/**
	 * Backing buffer created by reset or lazily by paint; draw renders into it and paint only
	 * copies it, so it shows nothing until draw has run.
	 */
	private Image offScrImage;

	// Plot object fields
	/** Plot Specifications */
	private PlotSpec plotSpec;

	// Plot Parameter values
	private PlotParam[] plotParams;
	/**
	 * Symbol half-size in pixels, recomputed in drawLabels and reused by drawLegends and
	 * drawParamPlots in the same draw.
	 */
	private int symSz;
	/**
	 * Per-parameter arrays below all have numParams entries, allocated by set. For a combined
	 * axis, resetMinMax stores the merged range at the first non-null index, and drawLabels reads
	 * the shared range and unit from index 0.
	 */
	private int numParams;
	private boolean[] xaFixed;
	private double[] xaMin;
	private double[] xaMax;
	private Scaler[] xaScaler;
	/**
	 * NaN unless a date formatter reported a unit for the current span; a known unit makes
	 * drawLabels pass rFixed = false to the scaler, so the grid follows that unit.
	 */
	private double[] xUnitVal;

	private boolean[] yaFixed;
	private double[] yaMin;
	private double[] yaMax;
	private Scaler[] yaScaler;
	private double[] yUnitVal;

	/**
	 * Popup whose contents are rebuilt on each non-left press in mousePressed; the four items are
	 * created once and re-added as allowed.
	 */
	private JPopupMenu plotPopup;
	private JMenuItem startFilterMenuItem;
	private JMenuItem stopFilterMenuItem;
	private JMenuItem resetFilterMenuItem;
	private JMenuItem resetAllFilterMenuItem;
	/**
	 * startX and startY hold the press position that anchors the rubber band; resizingDragged is
	 * true only while a left-button drag is in progress.
	 */
	private int startX, startY;	// variables to store the start x and y coordinates for each mouse click
	private boolean resizingDragged;
	/**
	 * Last zoom bounds computed by zoomPlot, shared through copyZoomState.
	 */
	private double zmin, zmax;

	// Plot encoding
	private EncodingFormatter[] xNumFormatters;
	/**
	 * One formatter per parameter and axis, replaced in resetMinMax from each parameter's
	 * encoding; a null entry makes format() fall back to DEF_NUM_FORMATTER.
	 */
	private EncodingFormatter[] yNumFormatters;



	/**
	 * Created in resetMinMax from the current parent; mousePressed and actionPerformed call
	 * through it, so resetMinMax must run before the popup or filtering is used.
	 */
	PlotPanelUtil util;

	/**
	 *  Constructor
	 */
	public PlotPanel() {

		// White is only the starting background; set replaces it with the spec's background
		// colour.
		setBackground(Color.white);
		this.addMouseMotionListener(this);
		this.addMouseListener(this);
		// A non-null tooltip registers the panel with Swing's tooltip manager, which is what makes
		// getToolTipText(MouseEvent) be asked for per-point text.
		this.setToolTipText("");

		// All four items are added here, but mousePressed clears and re-adds them on each popup
		// press according to the filtering state.
		plotPopup = new JPopupMenu("Plot Panel Actions");
		startFilterMenuItem = new JMenuItem("Start Filtering Points");
		startFilterMenuItem.addActionListener(this);
		stopFilterMenuItem = new JMenuItem("Stop Filtering Points");
		stopFilterMenuItem.addActionListener(this);
		resetFilterMenuItem = new JMenuItem("Reset Filtered Points");
		resetFilterMenuItem.addActionListener(this);
		resetAllFilterMenuItem = new JMenuItem("Reset Filtered Points for all tags in this data set");
		resetAllFilterMenuItem.addActionListener(this);
		plotPopup.add(startFilterMenuItem);
		plotPopup.add(stopFilterMenuItem);
		plotPopup.add(resetFilterMenuItem);
		plotPopup.add(resetAllFilterMenuItem);

		skippedTraces.clear();
	}

    /**
     * reset resets this panel and should be called after any changes to the limits or format
     * @param updateMinMax Flag to force minimum and maximum value recalculation.
     */
	public void reset(boolean updateMinMax) {
		// Uses the current size, so a panel not yet laid out (zero size) returns from the
		// two-argument overload without creating an image.
		reset(getSize(), updateMinMax);
	}

	/**
	 * reset resets this panel and should be called after any changes to the limits or format
	 * @param parentSize Dimensions in pixels of this panel's view port
	 * @param updateMinMax Flag to force minimum and maximum value recalculation.
	 */
	public void reset(Dimension parentSize, boolean updateMinMax) {

		// Resizing comes first because the size check and the new image both use it; each call
		// discards the previous image content, so draw must follow.
		this.setSize(parentSize);
		if (getSize().width < 1 || getSize().height < 1)
			return;
		// createImage returns null while the component is not displayable; paint and draw() both
		// tolerate a null image.
		offScrImage = createImage(parentSize.width, parentSize.height);
		if (updateMinMax) {
			// With updateMinMax false the current ranges, including any zoom, are kept;
			// mouseReleased relies on that after zoomPlot.
			resetMinMax();
		}

	}

	/**
	 * @return Gets a RenderedImage of this panel of contents
	 */
	public RenderedImage getRenderedImage() {
		// Returns the buffer only when the platform image is a RenderedImage, otherwise null, so
		// callers must check before exporting.
		return (offScrImage instanceof RenderedImage) ? (RenderedImage) offScrImage : null;
	}

	/**
	 * Resets plot range of each plot parameter
	 */
	public void resetMinMax() {

		// A new helper is built on every call, bound to whatever the parent is at that moment.
		util = new PlotPanelUtil(getParent());
		boolean xCompatible = true;
		boolean yCompatible = true;
		int firstNonNullParamIndx = -1;
		numSkippedTraces = 0;
		// Single pass over the parameters: null entries are marked skipped; non-null ones get x
		// and y ranges and formatters, or contribute to the merged combined range held at the
		// first non-null index.
		for (int i = 0; i < numParams; i++) {

			if (null == plotParams[i]) {
				skippedTraces.set(i);
				numSkippedTraces++;
				continue;
			} else {
				allSkipped = false;
				if (-1 == firstNonNullParamIndx) {
					firstNonNullParamIndx = i;
				}
			}

			// MState axes get a range from the LOW ordinal to the HIGH ordinal, both measured from
			// NORMAL, padded by 0.1 each side so the extreme states sit off the border; these axes
			// are never fixed.
			if (plotParams[i].getXDataType().equals(MState.class)) {
				xaMin[i] = MState.State.LOW.ordinal() - MState.State.NORMAL.ordinal();
				xaMin[i] -= 0.1d;
				xaMax[i] = MState.State.HIGH.ordinal() - MState.State.NORMAL.ordinal();
				xaMax[i] += 0.1d;
				xaFixed[i] = false;
			} else if (plotSpec.isXAxisCombined()) {
				if (i == firstNonNullParamIndx) {
					xaFixed[firstNonNullParamIndx] = !plotParams[i].isXAxisAuto();
					xaMin[firstNonNullParamIndx] = plotParams[i].getXAMin();
					xaMax[firstNonNullParamIndx] = plotParams[i].getXAMax();
				} else {
					// the combined axis is fixed if any parameter's axis isn't auto
					xaFixed[firstNonNullParamIndx] = xaFixed[firstNonNullParamIndx] || !plotParams[i].isXAxisAuto();
					if (plotParams[i].getXAMin() < xaMin[firstNonNullParamIndx])
						xaMin[firstNonNullParamIndx] = plotParams[i].getXAMin();
					if (plotParams[i].getXAMax() > xaMax[firstNonNullParamIndx])
						xaMax[firstNonNullParamIndx] = plotParams[i].getXAMax();
				}
			} else {
				xaFixed[i] = !plotParams[i].isXAxisAuto();
				xaMin[i] = plotParams[i].getXAMin();
				xaMax[i] = plotParams[i].getXAMax();

				// Formatter fallback chain: the parameter's encoding, then a generic NUMBER
				// formatter if that throws, and null if both fail.
				xNumFormatters[i] = null;
				try {
					xNumFormatters[i] = EncodingFormatter.newInstance(plotParams[i].getXEncoding());
				} catch (Throwable t) {
					try {
						xNumFormatters[i] = EncodingFormatter.newInstance("NUMBER");
					} catch (Throwable th1) {
					}
				}
				// The count of zeros after the point equals the parameter's decimal digits: 2
				// gives "##0.00", "#####0.00" and "0.00E00"; 0 gives patterns with no decimal
				// point.
				if (xNumFormatters[i] instanceof NUMBER) {
					char[] patternChars = new char[plotParams[i].getXNumDecDigits()];
					Arrays.fill(patternChars, '0');
					String pattern = new String(patternChars);
					if (pattern.length() > 0) {
						pattern = "." + pattern;
					}
					((UserDecimalFormat) ((NUMBER) xNumFormatters[i]).getNumFormat()).setFixedSmallPattern("##0" + pattern, true);
					((UserDecimalFormat) ((NUMBER) xNumFormatters[i]).getNumFormat()).setFixedBigPattern("#####0" + pattern, true);
					((UserDecimalFormat) ((NUMBER) xNumFormatters[i]).getNumFormat()).setScientificPattern("0" + pattern + "E00", true);
				}
				// Called after the range is stored because a date formatter picks its pattern from
				// the span between xaMin and xaMax.
				updateXNumFormatter(i);
			}
			// xCompatible turns false once any parameter's x type cannot be assigned to the first
			// non-null one's; a combined axis then gets a generic NUMBER formatter instead of the
			// first parameter's encoding.
			if (-1 != firstNonNullParamIndx && xCompatible && !(plotParams[firstNonNullParamIndx].getXDataType().isAssignableFrom(plotParams[i].getXDataType()))) {
				xCompatible = false;
			}

			// Same rules as the x axis, applied to the y data type, range and encoding.
			if (plotParams[i].getYDataType().equals(MState.class)) {
				yaMin[i] = MState.State.LOW.ordinal() - MState.State.NORMAL.ordinal();
				yaMin[i] -= 0.1d;
				yaMax[i] = MState.State.HIGH.ordinal() - MState.State.NORMAL.ordinal();
				yaMax[i] += 0.1d;
				yaFixed[i] = false;
			} else if (plotSpec.isYAxisCombined()) {
				if (i == firstNonNullParamIndx) {
					yaFixed[firstNonNullParamIndx] = !plotParams[i].isYAxisAuto();
					yaMin[firstNonNullParamIndx] = plotParams[i].getYAMin();
					yaMax[firstNonNullParamIndx] = plotParams[i].getYAMax();
				} else {
					// the combined axis is fixed if any parameter's axis isn't auto
					yaFixed[firstNonNullParamIndx] = yaFixed[firstNonNullParamIndx] || !plotParams[i].isYAxisAuto();
					if (plotParams[i].getYAMin() < yaMin[firstNonNullParamIndx])
						yaMin[firstNonNullParamIndx] = plotParams[i].getYAMin();
					if (plotParams[i].getYAMax() > yaMax[firstNonNullParamIndx])
						yaMax[firstNonNullParamIndx] = plotParams[i].getYAMax();
				}
			} else {
				yaFixed[i] = !plotParams[i].isYAxisAuto();
				yaMin[i] = plotParams[i].getYAMin();
				yaMax[i] = plotParams[i].getYAMax();

				yNumFormatters[i] = null;
				try {
					yNumFormatters[i] = EncodingFormatter.newInstance(plotParams[i].getYEncoding());
				} catch (Throwable t) {
					try {
						yNumFormatters[i] = EncodingFormatter.newInstance("NUMBER");
					} catch (Throwable th1) {
					}
				}
				if (yNumFormatters[i] instanceof NUMBER) {
					char[] patternChars = new char[plotParams[i].getYNumDecDigits()];
					Arrays.fill(patternChars, '0');
					String pattern = new String(patternChars);
					if (pattern.length() > 0) {
						pattern = "." + pattern;
					}
					((UserDecimalFormat) ((NUMBER) yNumFormatters[i]).getNumFormat()).setFixedSmallPattern("##0" + pattern, true);
					((UserDecimalFormat) ((NUMBER) yNumFormatters[i]).getNumFormat()).setFixedBigPattern("#####0" + pattern, true);
					((UserDecimalFormat) ((NUMBER) yNumFormatters[i]).getNumFormat()).setScientificPattern("0" + pattern + "E00", true);
				}
				updateYNumFormatter(i);
			}
			// yCompatible works like xCompatible and decides the encoding of a combined y axis.
			if (-1 != firstNonNullParamIndx && yCompatible && !(plotParams[firstNonNullParamIndx].getYDataType().isAssignableFrom(plotParams[i].getYDataType()))) {
				yCompatible = false;
			}
		}
		// Returning here avoids indexing with firstNonNullParamIndx, which is still -1 when every
		// parameter is null.
		if (allSkipped) {
			return;
		}

		// A combined axis gets one formatter at the first non-null index, built after the loop so
		// it reflects the compatibility of all parameters; its decimal digits come from that first
		// parameter.
		if (plotSpec.isXAxisCombined()) {
			xNumFormatters[firstNonNullParamIndx] = null;
			if (xCompatible) {
				try {
					xNumFormatters[firstNonNullParamIndx] = EncodingFormatter.newInstance(plotParams[firstNonNullParamIndx].getXEncoding());
				} catch (Throwable t) {
					try {
						xNumFormatters[firstNonNullParamIndx] = EncodingFormatter.newInstance("NUMBER");
					} catch (Throwable th1) {
					}
				}
			} else {
				try {
					xNumFormatters[firstNonNullParamIndx] = EncodingFormatter.newInstance("NUMBER");
				} catch (Throwable th) {
				}
			}
			if (xNumFormatters[firstNonNullParamIndx] instanceof NUMBER) {
				char[] patternChars = new char[plotParams[firstNonNullParamIndx].getXNumDecDigits()];
				Arrays.fill(patternChars, '0');
				String pattern = new String(patternChars);
				if (pattern.length() > 0) {
					pattern = "." + pattern;
				}
				((UserDecimalFormat) ((NUMBER) xNumFormatters[firstNonNullParamIndx]).getNumFormat()).setFixedSmallPattern("##0" + pattern, true);
				((UserDecimalFormat) ((NUMBER) xNumFormatters[firstNonNullParamIndx]).getNumFormat()).setFixedBigPattern("#####0" + pattern, true);
				((UserDecimalFormat) ((NUMBER) xNumFormatters[firstNonNullParamIndx]).getNumFormat()).setScientificPattern("0" + pattern + "E00", true);
			}
			updateXNumFormatter(firstNonNullParamIndx);
		}
		if (plotSpec.isYAxisCombined()) {
			yNumFormatters[firstNonNullParamIndx] = null;
			if (yCompatible) {
				try {
					yNumFormatters[firstNonNullParamIndx] = EncodingFormatter.newInstance(plotParams[firstNonNullParamIndx].getYEncoding());
				} catch (Throwable t) {
					try {
						yNumFormatters[firstNonNullParamIndx] = EncodingFormatter.newInstance("NUMBER");
					} catch (Throwable th1) {
					}
				}
			} else {
				try {
					yNumFormatters[firstNonNullParamIndx] = EncodingFormatter.newInstance("NUMBER");
				} catch (Throwable th) {
				}
			}
			if (yNumFormatters[firstNonNullParamIndx] instanceof NUMBER) {
				char[] patternChars = new char[plotParams[firstNonNullParamIndx].getYNumDecDigits()];
				Arrays.fill(patternChars, '0');
				String pattern = new String(patternChars);
				if (pattern.length() > 0) {
					pattern = "." + pattern;
				}
				((UserDecimalFormat) ((NUMBER) yNumFormatters[firstNonNullParamIndx]).getNumFormat()).setFixedSmallPattern("##0" + pattern, true);
				((UserDecimalFormat) ((NUMBER) yNumFormatters[firstNonNullParamIndx]).getNumFormat()).setFixedBigPattern("#####0" + pattern, true);
				((UserDecimalFormat) ((NUMBER) yNumFormatters[firstNonNullParamIndx]).getNumFormat()).setScientificPattern("0" + pattern + "E00", true);
			}
			updateYNumFormatter(firstNonNullParamIndx);
		}

		// Forces the next drawLabels to refit grid counts to the new ranges.
		minMaxChanged = true;

	}

	/**
	 * For date formatters, applies a pattern chosen from the GMT span between the axis maximum and
	 * minimum, cast to the parameter's x type, and stores the formatter's range unit in xUnitVal.
	 * Other formatters, skipped parameters and any failure leave xUnitVal NaN (failures are logged
	 * at FINE), so Scaler.scale derives its own unit.
	 */
	private void updateXNumFormatter(int p) {

		if (skippedTraces.get(p)) {
			return;
		}
		xUnitVal[p] = Double.NaN;
		if (xNumFormatters[p] instanceof DateEncodingFormatter) {
			DateEncodingFormatter eFormatter = (DateEncodingFormatter) xNumFormatters[p];
			try {
				eFormatter.applyPattern(eFormatter.toGMT(UserToolkit.cast(new Double(xaMax[p]), plotParams[p].getXDataType())) - eFormatter.toGMT(UserToolkit.cast(new Double(xaMin[p]), plotParams[p].getXDataType())));
				xUnitVal[p] = eFormatter.getRangeUnitVal();
			} catch (Throwable t) {
				if (log.isLoggable(Level.FINE)) {
					log.fine("Error updating plot formatter");
					log.fine(UserToolkit.getDetailedErrorMessage(t));
					log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
		}
	}

	/**
	 * Y-axis counterpart of updateXNumFormatter, writing yUnitVal from the y range and y data
	 * type.
	 */
	private void updateYNumFormatter(int p) {

		if (skippedTraces.get(p)) {
			return;
		}
		yUnitVal[p] = Double.NaN;
		if (yNumFormatters[p] instanceof DateEncodingFormatter) {
			DateEncodingFormatter eFormatter = (DateEncodingFormatter) yNumFormatters[p];
			try {
				eFormatter.applyPattern(eFormatter.toGMT(UserToolkit.cast(new Double(yaMax[p]), plotParams[p].getYDataType())) - eFormatter.toGMT(UserToolkit.cast(new Double(yaMin[p]), plotParams[p].getYDataType())));
				yUnitVal[p] = eFormatter.getRangeUnitVal();
			} catch (Throwable t) {
				if (log.isLoggable(Level.FINE)) {
					log.fine("Error updating plot formatter");
					log.fine(UserToolkit.getDetailedErrorMessage(t));
					log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
		}
	}

    /** Overrides the paint method, which graphically represents the stored data points.
     * @param G  Graphics device
     */
	@Override
	public void paint(Graphics G) {

		// paint never renders the plot; it copies the buffer, so a buffer created here stays blank
		// until draw runs.
		if (getSize().width < 1 || getSize().height < 1)
			return;

		if (null == offScrImage) {
			offScrImage = createImage(getWidth(), getHeight());
		}
		if (null == offScrImage) {
			return;
		}

		G.drawImage(offScrImage, 0, 0, this);
	}

	/**
	 * Printing renders straight onto the printer graphics instead of the buffer, with no
	 * background fill; a layout failure is reported in an error dialog.
	 */
	public void print(Graphics G) {

		if (getSize().width < 1 || getSize().height < 1)
			return;

		try {
			G.setClip(0, 0, getSize().width, getSize().height);
			drawLabels(G);
			drawParamPlots(G);
			// Clearing the flag matches draw, so later draws keep the grid counts chosen here.
			minMaxChanged = false;
		} catch (Exception ex) {
			ErrorDialog.showErrorDialog(PlotPanel.this, "Error printing plot", ex);
		}
	}

    /**
     * Renders into the off-screen buffer on the Swing event thread, running at once when already
     * there and queued otherwise; errors, such as too little room, go to an error dialog.
     */
    public void draw() {
    	if (null == offScrImage) {
    		return;
    	}
		Runnable drawer = new Runnable() {
			public void run() {
				try {
					Graphics g = offScrImage.getGraphics();
					try {
						// repaint = true makes the panel copy the fresh buffer to the screen; the
						// buffer's graphics are disposed in finally whether drawing succeeds or
						// fails.
						draw(g, true);
					} finally {
						g.dispose();
					}
				} catch (Exception ex) {
					ErrorDialog.showErrorDialog(PlotPanel.this, "Error generating plot", ex);
				}
			}
		};

		// Ensure that the GUI thread is performing the painting of this component.
		if (SwingUtilities.isEventDispatchThread()) {
			drawer.run();
		} else {
			SwingUtilities.invokeLater(drawer);
		}
    }

	/**
	 * Draws the plot on to the specified Graphics device.
	 *
	 * @param G Graphics device
	 * @throws Exception If there is not enough space to render the plot
	 */
	public void draw(Graphics G) throws Exception {
		// Draws onto a caller-supplied graphics, such as an export image, without requesting a
		// screen repaint.
		draw(G, false);
	}

	/**
	 * Draws the plot on to the specified Graphics device.
	 *
	 * @param G Graphics device
	 * @param repaint Flag that specifies whether repaint should be called on this panel
	 * @throws Exception If there is not enough space to render the plot
	 */
	public void draw(Graphics G, boolean repaint) throws Exception {

		// Returns quietly for a null graphics, a zero-sized panel or when every parameter is null.
		if (null == G) {
			return;
		}

		if (getSize().width < 1 || getSize().height < 1)
			return;

		if (allSkipped) {
			return;
		}

		G.setColor(this.getBackground());
		G.fillRect(0, 0, this.getBounds().width, this.getBounds().height);
		G.setColor(this.getForeground());
		// The clip is set to the panel size because drawLabels takes its whole layout from the
		// clip bounds.
		G.setClip(0, 0, getSize().width, getSize().height);
		drawLabels(G);
		drawParamPlots(G);
		if (repaint) {
			repaint();
		}
		minMaxChanged = false;


	}

	/**
	 * Computes the layout from the current clip and fonts, scales every axis, draws grids, titles
	 * and legends, and finally narrows the clip to the graph area so drawParamPlots cannot draw
	 * into the margins.
	 */
	private void drawLabels(Graphics G) throws Exception {

		// yaScaler is null until set has run, so nothing is laid out before a spec exists.
		if (null == yaScaler) {
			return;
		}

		Rectangle dispRect = G.getClipBounds();
		int W = dispRect.width;
		int H = dispRect.height;
		// Tick units truncate toward zero: a 600-pixel width gives 2, while 250 pixels gives 0,
		// which is raised to 1.
		int tickW = (int) ((1.0 / HORIZONTAL_TICKS) * W);
		if (tickW < 1) {
			tickW = 1;
		}
		int tickH = (int) ((1.0 / VERTICAL_TICKS) * H);
		if (tickH < 1) {
			tickH = 1;
		}

		// Resolution independent symbol size
		symSz = (int) ((double) (BASE_SYMBOL_SIZE * (Math.max(W, H))) / BASE_GRAPH_MAX_LEN);
		if (symSz < 1) {
			symSz = 1;
		}


		// Create and assign fonts
		int fntSz = plotSpec.getFontSize();
		Font fnt = new Font(plotSpec.getFontFamily(), plotSpec.getFontStyle(), fntSz);
		FontMetrics fm = this.getFontMetrics(fnt);
		int fntH = fm.getHeight();

		// The title font is built from the same family, style and size as the axis font.
		int lfntSz = fntSz;
		Font lfnt = new Font(plotSpec.getFontFamily(), plotSpec.getFontStyle(), lfntSz);
		FontMetrics lfm = this.getFontMetrics(lfnt);
		int lfntH = lfm.getHeight();

		// Estimates the widest x-axis value by formatting the midpoint and one third of min + max;
		// MState axes take no label room and are taken out of numXAxes. With a combined axis only
		// index 0 is measured.
		int mxxvxsp = 0;
		int numXAxes = numParams - numSkippedTraces;
		int numYAxes = numParams - numSkippedTraces;
		for (int p = 0; p < numParams; p++) {

			if (skippedTraces.get(p))
				continue;
			if (plotSpec.isXAxisCombined() && p > 0) {
				break;
			}

			if (plotParams[p].getXDataType().equals(MState.class)) {
				numXAxes--;
				continue;
			} else {
				int xvxsp = Math.max(fm.stringWidth(format((xaMin[p] + xaMax[p]) / 2.0, xNumFormatters[p], plotParams[p].getXDataType())), fm.stringWidth(format((xaMin[p] + xaMax[p]) / 3.0, xNumFormatters[p], plotParams[p].getXDataType())));
				if (xvxsp > mxxvxsp) {
					mxxvxsp = xvxsp;
				}
			}

		}

		// mxyvysp is the vertical room one y label needs; xaysp is the height of one x-axis band,
		// holding a row of values plus the value and label gaps.
		int mxyvysp = fntH;
		int xaysp = fntH;
		xaysp += (XAXIS_VAL_YSPACE_TICKS + XAXIS_LABEL_YSPACE_TICKS) * tickH;

		int yaxsp = 0;
		for (int p = 0; p < numParams; p++) {

			if (skippedTraces.get(p))
				continue;
			if (plotSpec.isYAxisCombined() && p > 0) {
				break;
			}

			if (plotParams[p].getYDataType().equals(MState.class)) {
				numYAxes--;
				continue;
			} else {
				// Y labels are measured the same way; for NUMBER formatters -0.01 is formatted
				// too, so the width also allows for a sign and decimals.
				int yvxsp = Math.max(fm.stringWidth(format((yaMin[p] + yaMax[p]) / 2.0, yNumFormatters[p], plotParams[p].getYDataType())), fm.stringWidth(format((yaMin[p] + yaMax[p]) / 3.0, yNumFormatters[p], plotParams[p].getYDataType())));
				if (yNumFormatters[p] instanceof NUMBER) {
					yvxsp = Math.max(yvxsp, fm.stringWidth(format(-Math.pow(10.0, -2.0), yNumFormatters[p], plotParams[p].getYDataType())));
				}
				if (yvxsp > yaxsp) {
					yaxsp = yvxsp;
				}
			}

		}
		// yaxsp is the width of one y-axis band: the widest value plus the value and label gaps.
		yaxsp += (YAXIS_VAL_XSPACE_TICKS + YAXIS_LABEL_XSPACE_TICKS) * tickW;

		// Bottom margin: one x band when combined or one per non-MState axis, the x label line,
		// and the legend rows. Legends sit two per row, so 5 parameters give (5 - 1) / 2 + 1 = 3
		// rows of font height plus gap, minus the gap after the last row.
		int bottomO = 0;
		int xLabelO;
		if (plotSpec.isXAxisCombined()) {
			xLabelO = xaysp;
		} else {
			xLabelO = numXAxes * xaysp;
		}
		bottomO += xLabelO + fntH;
		if (plotSpec.isLegendShowed()) {
			int legendsPerLine = 2;
			bottomO += LEGEND_XAXIS_LABEL_YSPACE_TICKS * tickH;
			bottomO += ((numParams - 1) / legendsPerLine + 1) * (fntH + LEGEND_YSPACE_TICKS * tickH);
			bottomO -= LEGEND_YSPACE_TICKS * tickH;
		}
		bottomO += BOTTOM_YSPACE_TICKS * tickH;

		// Top margin holds the title offset, the title font height and the top gap.
		int plotLabelO = PLOT_LABEL_YSPACE_TICKS * tickH;
		int topO = plotLabelO + lfntH;
		topO += TOP_YSPACE_TICKS * tickH;

		// Left margin holds the y bands and the y label; it is at least half the widest x label,
		// because the first x value is centred on the graph's left edge.
		int leftO = 0;
		int yLabelO;
		if (plotSpec.isYAxisCombined()) {
			yLabelO = yaxsp;
		} else {
			yLabelO = numYAxes * yaxsp;
		}
		leftO += yLabelO + fntH;
		leftO += LEFT_XSPACE_TICKS * tickW;
		if (leftO < mxxvxsp / 2) {
			leftO = mxxvxsp / 2 + fm.stringWidth(" ");
		}

		// The last x value is centred on the right edge too, so half the widest x label is
		// reserved on the right.
		int rightO = mxxvxsp / 2;
		rightO += RIGHT_XSPACE_TICKS * tickW;


		// Calculate graph size
		graph.x = leftO;
		graph.y = topO;
		graph.width = W - rightO - leftO;
		graph.height = H - bottomO - topO;
		// Thrown when the margins use up the whole area; draw() and print catch it and show an
		// error dialog instead of drawing.
		if (graph.width <= 0 || graph.height <= 0) {
			throw new Exception("Not enough space to render plot");
		}


		// Maximum number of grids is based on biggest number of digits for x and y axes
		if (mxxvxsp != 0) {
			// Grids that fit across the width: for an 800-pixel graph and 60-pixel labels, 800 *
			// 0.75 / 60 = 10. No measured label width (all MState) falls back to 2.
			fitNumXGrids = (int) ((graph.width * (1.0d - XAXIS_XSPACE_PORTION)) / (mxxvxsp));
		} else {
			fitNumXGrids = 2;
		}
		// A positive grid count in the spec always wins; otherwise the fitted count is used when
		// ranges changed or no usable count exists, and at least 2 grids are kept.
		if (plotSpec.getNumXGrids() > 0) {
			maxNumXGrids = plotSpec.getNumXGrids();
		} else {
			if (maxNumXGrids < 2 || minMaxChanged) {
				// fit the number of grids to the available width
				maxNumXGrids = fitNumXGrids;
			}
		}
		if (maxNumXGrids < 2) {
			maxNumXGrids = 2;
		}

		if (mxyvysp != 0) {
			// Vertical fit uses the font height as label size: a 400-pixel graph with a 16-pixel
			// font fits 400 * 0.75 / 16 = 18.
			fitNumYGrids = (int) ((graph.height * (1.0d - YAXIS_YSPACE_PORTION)) / (mxyvysp));
		} else {
			fitNumYGrids = 2;
		}
		if (plotSpec.getNumYGrids() > 0) {
			maxNumYGrids = plotSpec.getNumYGrids();
		} else {
			if (maxNumYGrids < 2 || minMaxChanged) {
				// fit the number of grids to the available height
				maxNumYGrids = fitNumYGrids;
			}
		}
		if (maxNumYGrids < 2) {
			maxNumYGrids = 2;
		}


		// xGridIncrs holds how many grid lines separate labelled ones: 21 grid offsets with 10
		// fitting gives ceil(21 / 10) = 3, so offsets 0, 3, 6, ... get labels.
		int[] xGridIncrs = new int[numParams];
		for (int p = 0; p < numParams; p++) {

			if (skippedTraces.get(p))
				continue;

			// Non-MState traces on a combined axis all copy index 0's range and unit, so they
			// share one mapping; MState traces keep their own. A known date unit turns the fixed
			// flag off, and the second argument to scale forces exactly maxNumXGrids grids when
			// the spec fixes the count.
			if (plotSpec.isXAxisCombined() && !plotParams[p].getXDataType().equals(MState.class)) {
				xaScaler[p].rFixed = Double.isNaN(xUnitVal[0]) ? xaFixed[0] : false;
				xaScaler[p].rMin = xaMin[0];
				xaScaler[p].rMax = xaMax[0];
				xaScaler[p].unitVal = xUnitVal[0];
			} else {
				xaScaler[p].rFixed = Double.isNaN(xUnitVal[p]) ? xaFixed[p] : false;
				xaScaler[p].rMin = xaMin[p];
				xaScaler[p].rMax = xaMax[p];
				xaScaler[p].unitVal = xUnitVal[p];
			}
			xaScaler[p].scaledRange = graph.width;
			xaScaler[p].scale(maxNumXGrids, plotSpec.getNumXGrids() > 0);

			if (xaScaler[p].gOffsets.length > fitNumXGrids) {
				xGridIncrs[p] = (int) Math.ceil((double) xaScaler[p].gOffsets.length / fitNumXGrids);
			} else {
				xGridIncrs[p] = 1;
			}

		}

		// Same scaling for y axes, mapped onto the graph height.
		int[] yGridIncrs = new int[numParams];
		for (int p = 0; p < numParams; p++) {

			if (skippedTraces.get(p))
				continue;

			if (plotSpec.isYAxisCombined() && !plotParams[p].getYDataType().equals(MState.class)) {
				yaScaler[p].rFixed = Double.isNaN(yUnitVal[0]) ? yaFixed[0] : false;
				yaScaler[p].rMin = yaMin[0];
				yaScaler[p].rMax = yaMax[0];
				yaScaler[p].unitVal = yUnitVal[0];
				yaScaler[p].unitVal = yUnitVal[0];
			} else {
				yaScaler[p].rFixed = Double.isNaN(yUnitVal[p]) ? yaFixed[p] : false;
				yaScaler[p].rMin = yaMin[p];
				yaScaler[p].rMax = yaMax[p];
				yaScaler[p].unitVal = yUnitVal[p];
			}
			yaScaler[p].scaledRange = graph.height;
			yaScaler[p].scale(maxNumYGrids, plotSpec.getNumYGrids() > 0);

			if (yaScaler[p].gOffsets.length > fitNumYGrids) {
				yGridIncrs[p] = (int) Math.ceil((double) yaScaler[p].gOffsets.length / fitNumYGrids);
			} else {
				yGridIncrs[p] = 1;
			}

		}

		// Drawing order is grids and axes, title, x label, y label, then legend; the clip is
		// narrowed last, one pixel wider and taller so the right and bottom axis lines remain
		// visible.
		drawGrids(G, tickW, tickH, fnt, xaysp, yaxsp, xGridIncrs, yGridIncrs);
		drawPlotLabel(G, lfnt, plotLabelO);
		drawXLabel(G, fnt, xLabelO);
		drawYLabel(G, fnt, yLabelO);
		if (plotSpec.isLegendShowed()) {
			drawLegends(G, tickW, tickH, fnt, xLabelO);
		}
		G.clipRect(graph.x, graph.y, graph.width + 1, graph.height + 1);
	}

	/**
	 * The first non-skipped, non-MState parameter owns the axes along the graph's left and bottom
	 * edges; every further non-MState parameter gets its own band of axis line, ticks and labels,
	 * spaced by xaysp below or yaxsp to the left.
	 */
	private void drawGrids(Graphics G, int tickW, int tickH, Font fnt, int xaysp, int yaxsp, int[] xGridIncrs, int[] yGridIncrs) {

		FontMetrics fm = this.getFontMetrics(fnt);

		G.setFont(fnt);
		int gIndx;
		gIndx = 0;
		int firstNonStateParamIndx = -1;
		boolean isStateParam = false;
		for (int i = 0; i < plotParams.length; i++) {
			if (skippedTraces.get(i) || plotParams[i].getXDataType().equals(MState.class)) {
				continue;
			}
			firstNonStateParamIndx = i;
			break;
		}
		// If every x axis is MState, index 0's scaler still supplies grid positions, but no values
		// or ticks are drawn.
		if (-1 == firstNonStateParamIndx) {
			firstNonStateParamIndx = 0;
			isStateParam = true;
		}

		for (int i = 0; i < xaScaler[firstNonStateParamIndx].gOffsets.length; i++) {
			// A grid's pixel column is graph.x + rFact * offset, with offsets measured from rMin.
			int xv = (int) (graph.x + (xaScaler[firstNonStateParamIndx].rFact * xaScaler[firstNonStateParamIndx].gOffsets[i]));
			if (!isStateParam) {
				String buff = format(xaScaler[firstNonStateParamIndx].rMin + xaScaler[firstNonStateParamIndx].gOffsets[i], xNumFormatters[firstNonStateParamIndx], plotParams[firstNonStateParamIndx].getXDataType());
				// gIndx cycles 0 .. incr - 1, so only every incr-th grid gets a value and tick;
				// the rest get grid lines only.
				if (gIndx == 0) {
					G.setColor(plotSpec.getLabelColor());
					G.drawString(buff, xv - fm.stringWidth(buff) / 2, graph.y + graph.height + (XAXIS_LABEL_YSPACE_TICKS * tickH) + fm.getHeight() / 2);
					if (!plotSpec.isXAxisCombined()) {
						G.setColor(plotParams[0].getLineColor());
					} else {
						G.setColor(plotSpec.getAxisColor());
					}
					G.drawLine(xv, graph.y + graph.height + tickH, xv, graph.y + graph.height);
				}
			}
			gIndx = (gIndx + 1) % xGridIncrs[firstNonStateParamIndx];
			// The first offset is the vertical axis at the left edge; later ones become vertical
			// grid lines when y grids are shown, starting one tick above the bottom so they do not
			// cover the tick marks.
			if (i == 0) {
				if (!plotSpec.isYAxisCombined()) {
					G.setColor(plotParams[0].getLineColor());
				} else {
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(xv, graph.y + graph.height, xv, graph.y);
			} else if (plotSpec.isYGridShowed()) {
				G.setColor(plotSpec.getGridColor());
				G.drawLine(xv, graph.y + graph.height - tickH, xv, graph.y);
			}
		}

		int axIndx = 0;
		// Extra x axes start at the second parameter; axIndx counts only non-MState ones, so each
		// gets its own band axIndx * xaysp below the graph.
		for (int p = 1; p < numParams; p++) {

			if (skippedTraces.get(p)) {
				continue;
			}
			if (plotSpec.isXAxisCombined() && p > 0) {
				break;
			}

			if (plotParams[p].getXDataType().equals(MState.class)) {
				continue;
			} else {
				axIndx++;
				if (!plotSpec.isXAxisCombined()) {
					G.setColor(plotParams[p].getLineColor());
				} else {
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(graph.x, graph.y + graph.height + (axIndx * xaysp), graph.x + graph.width, graph.y + graph.height + (axIndx * xaysp));
				gIndx = 0;
				for (int i = 0; i < xaScaler[p].gOffsets.length; i++) {
					String buff = format(xaScaler[p].rMin + xaScaler[p].gOffsets[i], xNumFormatters[p], plotParams[p].getXDataType());
					int xv = (int) (graph.x + (xaScaler[p].rFact * xaScaler[p].gOffsets[i]));
					if (gIndx == 0) {
						G.setColor(plotSpec.getLabelColor());
						G.drawString(buff, xv - fm.stringWidth(buff) / 2, graph.y + graph.height + (axIndx * xaysp) + (XAXIS_LABEL_YSPACE_TICKS * tickH) + fm.getHeight() / 2);
						if (!plotSpec.isXAxisCombined()) {
							G.setColor(plotParams[p].getLineColor());
						} else {
							G.setColor(plotSpec.getAxisColor());
						}
						G.drawLine(xv, graph.y + graph.height + (axIndx * xaysp) + tickH, xv, graph.y + graph.height + (axIndx * xaysp));
					}
					gIndx = (gIndx + 1) % xGridIncrs[p];
				}
			}
		}

		gIndx = 0;
		isStateParam = false;
		firstNonStateParamIndx = -1;
		for (int i = 0; i < plotParams.length; i++) {
			if (skippedTraces.get(i) || plotParams[i].getYDataType().equals(MState.class)) {
				continue;
			}
			firstNonStateParamIndx = i;
			break;
		}
		if (-1 == firstNonStateParamIndx) {
			firstNonStateParamIndx = 0;
			isStateParam = true;
		}

		for (int i = 0; i < yaScaler[firstNonStateParamIndx].gOffsets.length; i++) {
			// Screen y grows downward, so offsets are measured back from rMax: with rFact 2, range
			// 100 and offset 25, the line lands at graph.y + 150, and offset 0 lies on the bottom
			// edge.
			int yv = (int) (graph.y + (yaScaler[firstNonStateParamIndx].rFact * (yaScaler[firstNonStateParamIndx].rMax - yaScaler[firstNonStateParamIndx].rMin - yaScaler[firstNonStateParamIndx].gOffsets[i])));
			if (!isStateParam) {
				String buff = format(yaScaler[firstNonStateParamIndx].rMin + yaScaler[firstNonStateParamIndx].gOffsets[i], yNumFormatters[firstNonStateParamIndx], plotParams[firstNonStateParamIndx].getYDataType());
				if (gIndx == 0) {
					G.setColor(plotSpec.getLabelColor());
					// Values are right-aligned just left of the axis, the gap being
					// YAXIS_LABEL_YSPACE-free ticks of YAXIS_LABEL_XSPACE_TICKS units.
					G.drawString(buff, graph.x - (YAXIS_LABEL_XSPACE_TICKS * tickW) - fm.stringWidth(buff), yv);
					if (!plotSpec.isYAxisCombined()) {
						G.setColor(plotParams[0].getLineColor());
					} else {
						G.setColor(plotSpec.getAxisColor());
					}
					G.drawLine(graph.x - tickW, yv, graph.x, yv);
				}
			}
			gIndx = (gIndx + 1) % yGridIncrs[firstNonStateParamIndx];
			// The first y offset is the horizontal axis along the bottom; later ones become
			// horizontal grid lines when x grids are shown, starting one tick right of the axis.
			if (i == 0) {
				if (!plotSpec.isXAxisCombined()) {
					G.setColor(plotParams[0].getLineColor());
				} else {
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(graph.x, yv, graph.x + graph.width, yv);
			} else if (plotSpec.isXGridShowed()) {
				G.setColor(plotSpec.getGridColor());
				G.drawLine(graph.x + tickW, yv, graph.x + graph.width, yv);
			}
		}

		axIndx = 0;
		// Extra y axes for later non-MState parameters are drawn axIndx * yaxsp to the left of the
		// graph, each with its own ticks and values.
		for (int p = 1; p < numParams; p++) {

			if (skippedTraces.get(p)) {
				continue;
			}
			if (plotSpec.isYAxisCombined() && p > 0) {
				return;
			}

			if (plotParams[p].getYDataType().equals(MState.class)) {
				continue;
			} else {
				axIndx++;
				if (!plotSpec.isYAxisCombined()) {
					G.setColor(plotParams[p].getLineColor());
				} else {
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(graph.x - (axIndx * yaxsp), graph.y + graph.height, graph.x - (axIndx * yaxsp), graph.y);
				gIndx = 0;
				for (int i = 0; i < yaScaler[p].gOffsets.length; i++) {
					String buff = format(yaScaler[p].rMin + yaScaler[p].gOffsets[i], yNumFormatters[p], plotParams[p].getYDataType());
					int yv = (int) (graph.y + (yaScaler[p].rFact * (yaScaler[p].rMax - yaScaler[p].rMin - yaScaler[p].gOffsets[i])));
					if (gIndx == 0) {
						G.setColor(plotSpec.getLabelColor());
						G.drawString(buff, graph.x - (axIndx * yaxsp) - (YAXIS_LABEL_XSPACE_TICKS * tickW) - (fm.stringWidth(buff)), yv);
						if (!plotSpec.isYAxisCombined()) {
							G.setColor(plotParams[p].getLineColor());
						} else {
							G.setColor(plotSpec.getAxisColor());
						}
						G.drawLine(graph.x - axIndx * yaxsp - tickW, yv, graph.x - (axIndx * yaxsp), yv);
					}
					gIndx = (gIndx + 1) % yGridIncrs[p];
				}
			}
		}

	}

	/**
	 * Centres the title over the graph, trimmed to the graph width by getFittedLabel; a null or
	 * blank title draws nothing.
	 */
	private void drawPlotLabel(Graphics G, Font fnt, int plotLabelO) {

		String label = plotSpec.getPlotLabel();
		if (null == label || label.trim().length() == 0) {
			return;
		}

		FontMetrics fm = this.getFontMetrics(fnt);

		G.setFont(fnt);
		G.setColor(plotSpec.getLabelColor());
		int mxBuffLen = graph.width;
		String buff = getFittedLabel(label, mxBuffLen, fm);
		G.drawString(buff, graph.x + ((graph.width / 2) - fm.stringWidth(buff) / 2), graph.y - plotLabelO - fm.getHeight() / 2);

	}

	/**
	 * The x label is centred under all x-axis bands, offset by the total band height xLabelO.
	 */
	private void drawXLabel(Graphics G, Font fnt, int xLabelO) {

		String label = plotSpec.getXLabel();
		if (null == label || label.trim().length() == 0) {
			return;
		}

		FontMetrics fm = this.getFontMetrics(fnt);

		G.setFont(fnt);
		G.setColor(plotSpec.getLabelColor());
		int mxBuffLen = graph.width;
		String buff = getFittedLabel(label, mxBuffLen, fm);
		G.drawString(buff, graph.x + ((graph.width / 2) - fm.stringWidth(buff) / 2), graph.y + graph.height + (xLabelO) + fm.getHeight() / 2);

	}

	/**
	 * Draws the y label upward by rotating the font -90 degrees and placing one character at a
	 * time: the first starts half the label width below the graph's vertical centre, and each
	 * later one moves up by the previous character's unrotated width.
	 */
	public void drawYLabel(Graphics G, Font fnt, int yLabelO) {

		String label = plotSpec.getYLabel();
		if (null == label || label.trim().length() == 0) {
			return;
		}

		FontMetrics fm = this.getFontMetrics(fnt);

		AffineTransform fntTransform = new AffineTransform();
		fntTransform.rotate(-Math.PI / 2);
		G.setFont(fnt.deriveFont(fntTransform));
		G.setColor(plotSpec.getLabelColor());
		int mxBuffLen = graph.height;
		String buff = getFittedLabel(label, mxBuffLen, fm);
		int width;
		int height = fm.getHeight();
		int offset = 0;
		int ytit = 0;
		for (int p = 0; p < buff.length(); p++) {
			char ch = buff.charAt(p);
			width = fm.stringWidth(ch + "");
			if (p == 0) {
				ytit = (graph.y + (graph.height / 2 + fm.stringWidth(buff) / 2));
			}
			G.drawString(ch + "", graph.x - (yLabelO) - height / 2, ytit - offset);
			offset += width;
		}
	}

	/**
	 * Lays legends out two per row beneath the x label, each with a symbol or short line in the
	 * trace colour and a trimmed legend text.
	 */
	private void drawLegends(Graphics G, int tickW, int tickH, Font fnt, int xLabelO) {

		Point legendO = new Point(0, 0);

		FontMetrics fm = this.getFontMetrics(fnt);
		int fntH = fm.getHeight();

		G.setFont(fnt);
		Symbol[] symbols = Symbol.values();
		Rectangle clipBounds = G.getClipBounds();
		int legendsPerLine = 2;

		int axIndx = -1;
		int numLegends = numParams - numSkippedTraces;
		for (int p = 0; p < numParams; p++) {

			if (skippedTraces.get(p)) {
				continue;
			}
			axIndx++;

			String buff = plotParams[p].getLegendLabel();

			// A row normally splits the width in two, but a lone last entry gets the full width:
			// with 5 legends, entry 4 sees (4 / 2 + 1) * 2 = 6 > 5, so divisions = 5 % 2 = 1.
			int numDivisions = ((axIndx / legendsPerLine + 1) * legendsPerLine <= numLegends ? legendsPerLine : numLegends % legendsPerLine);
			legendO.x = (axIndx % legendsPerLine) * (clipBounds.width / numDivisions);
			// Row offset below the graph: past the x label line, then one font height plus gap per
			// earlier row.
			legendO.y = xLabelO + fntH + LEGEND_YSPACE_TICKS * tickH + (axIndx / legendsPerLine) * (fntH + LEGEND_YSPACE_TICKS * tickH);
			// Text room is the column width plus one space, minus the indent and the
			// symbol-to-text gap.
			int mxBuffLen = (clipBounds.width / numDivisions + fm.stringWidth(" ")) - LEGEND_INDENT_XSPACE_TICKS * tickW - LEGEND_SYM_TXT_XSPACE_TICKS * tickW;
			buff = getFittedLabel(buff, mxBuffLen, fm);
			G.setColor(plotSpec.getLabelColor());
			G.drawString(buff, clipBounds.x + legendO.x + LEGEND_INDENT_XSPACE_TICKS * tickW + LEGEND_SYM_TXT_XSPACE_TICKS * tickW, graph.y + graph.height + legendO.y + fm.getHeight() / 2);
			G.setColor(plotParams[p].getLineColor());
			if (plotSpec.isSymbolUsed()) {
				// The symbol comes from the entry's position among visible legends, cycling
				// through the Symbol constants.
				drawSymbol(G, symbols[axIndx % symbols.length], symSz, clipBounds.x + legendO.x + LEGEND_INDENT_XSPACE_TICKS * tickW, graph.y + graph.height + legendO.y + fm.getHeight() / 4);
			} else {
				G.drawLine(clipBounds.x + legendO.x + LEGEND_INDENT_XSPACE_TICKS * tickW, graph.y + graph.height + legendO.y + fm.getHeight() / 4, clipBounds.x + legendO.x + LEGEND_INDENT_XSPACE_TICKS * tickW + tickW, graph.y + graph.height + legendO.y + fm.getHeight() / 4);
			}


		}
	}

	/**
	 * Draws traces from the last parameter to the first, so parameter 0 ends up on top. Each trace
	 * gets optional auxiliary lines, then its points as scatter symbols, straight segments or
	 * L-shaped steps, then edge segments for MState traces whose first or last points fall outside
	 * the range.
	 */
	private void drawParamPlots(Graphics G) {

		int xv1 = 0, xv2, xp1 = 0, xp2;
		int yv1 = 0, yv2, yp1 = 0, yp2;

		Symbol[] symbols = Symbol.values();
		for (int p = numParams - 1; p >= 0; p--) {

			if (skippedTraces.get(p)) {
				continue;
			}

			// Increase the pattern size as the number of data points increase.
			int numPlotSymbols = plotParams[p].getNumPoints() / SYMS_PER_PARAM_PLOT;
			if (numPlotSymbols < 1) {
				numPlotSymbols = 1;
			}
			int plotSymbolShift = (numPlotSymbols / numParams) * p;

			if (plotParams[p].isXAuxLineShowed()) {
				for (int i = 0; i < plotParams[p].getNumXAuxLines(); i++) {
					G.setColor(plotParams[p].getXAuxLineColor(i));
					int x = graph.x;
					// X auxiliary lines are horizontal bands placed through the y scaler; Y
					// auxiliary lines are vertical bands placed through the x scaler.
					int y = (int) (graph.y + graph.height - (plotParams[p].getXAuxLineVal(i) - yaScaler[p].rMin) * yaScaler[p].rFact);
					G.drawRect(x, y, graph.width, 1);
					G.fillRect(x, y, graph.width, 1);
				}
			}
			if (plotParams[p].isYAuxLineShowed()) {
				for (int i = 0; i < plotParams[p].getNumYAuxLines(); i++) {
					G.setColor(plotParams[p].getYAuxLineColor(i));
					int x = (int) (graph.x + (plotParams[p].getYAuxLineVal(i) - xaScaler[p].rMin) * xaScaler[p].rFact);
					int y = graph.y;
					G.drawRect(x, y, 1, graph.height);
					G.fillRect(x, y, 1, graph.height);
				}
			}

			G.setColor(plotParams[p].getLineColor());

			// An MState axis switches line drawing to L-shaped steps so a state holds its level
			// until the next point.
			boolean isXFault = plotParams[p].getXDataType().equals(MState.class);
			boolean isYFault = plotParams[p].getYDataType().equals(MState.class);
			int firstPointPlotted = -1;
			int lastPointPlotted = -1;
			// x0 and y0 remember the last value below the range on an MState axis, used to draw a
			// holding line when no point lies inside the range.
			double x0 = xaScaler[p].rMin;
			double y0 = yaScaler[p].rMin;
			int j = 0;
			for (int i = 0; i < plotParams[p].getNumPoints(); i++) {

				if (plotParams[p].getXData(i) < xaScaler[p].rMin || plotParams[p].getYData(i) < yaScaler[p].rMin) {
					if (isXFault) {
						x0 = plotParams[p].getXData(i);
					}
					if (isYFault) {
						y0 = plotParams[p].getYData(i);
					}
				}

				// Points outside [rMin, dataMax] on either axis are skipped rather than clipped; j
				// counts only plotted points, so a segment joins consecutive visible points across
				// any gap.
				if (plotParams[p].getXData(i) < xaScaler[p].rMin || plotParams[p].getXData(i) > xaScaler[p].dataMax || plotParams[p].getYData(i) < yaScaler[p].rMin || plotParams[p].getYData(i) > yaScaler[p].dataMax) {
					continue;
				}

				if (-1 == firstPointPlotted) {
					firstPointPlotted = i;
				}
				lastPointPlotted = i;

				// Data-to-pixel conversion: x adds rFact per unit from the left edge, y subtracts
				// it from the bottom edge.
				xv2 = (int) (graph.x + (plotParams[p].getXData(i) - xaScaler[p].rMin) * xaScaler[p].rFact);
				xp2 = plotParams[p].getXDiv(i);
				yv2 = (int) (graph.y + graph.height - (plotParams[p].getYData(i) - yaScaler[p].rMin) * yaScaler[p].rFact);
				yp2 = plotParams[p].getYDiv(i);


				// Scatter style applies only when neither axis is MState; otherwise MState traces
				// are drawn as lines whatever the style.
				if (!isXFault && !isYFault && plotParams[p].getLineStyle() == PlotSpec.Style.SCATTER) {

					if (plotSpec.isSymbolUsed()) {
						drawSymbol(G, symbols[p % symbols.length], symSz, xv2, yv2);
					} else {
						G.drawLine(xv2, yv2, xv2 + 1, yv2);
					}

				} else {

					// A segment is drawn only after the first visible point and only when the
					// pixel position changed, so dense data does not repeat zero-length lines.
					// With an MState x axis the step goes vertical then horizontal; with an MState
					// y axis, horizontal then vertical.
					if ((j > 0 && (xv1 != xv2 || yv1 != yv2))) {
						if (isXFault) {		// L-shaped plots
							G.drawLine(xv1, yv1, xv1, yv2);
							G.drawLine(xv1, yv2, xv2, yv2);
						} else if (isYFault) {
							G.drawLine(xv1, yv1, xv2, yv1);
							G.drawLine(xv2, yv1, xv2, yv2);
						} else {
							G.drawLine(xv1, yv1, xv2, yv2);
						}
						if (plotSpec.isSymbolUsed() && (i + plotSymbolShift) % numPlotSymbols == 0) {
							drawSymbol(G, symbols[p % symbols.length], symSz, xv2, yv2);
						}
					}

				}

				// When a point's division value differs from the previous plotted point's, a
				// full-height or full-width divider is drawn through it.
				if (j > 0) {
					if (plotParams[p].isXDivLineShowed() && xp1 != xp2) {
						G.drawLine(xv2, graph.y, xv2, graph.y + graph.height);
					}
					if (plotParams[p].isYDivLineShowed() && yp1 != yp2) {
						G.drawLine(graph.x, yv2, graph.x + graph.width, yv2);
					}
				}

				xv1 = xv2;
				xp1 = xp2;
				yv1 = yv2;
				yp1 = yp2;
				j++;

				repaint();

			}	// End for-loop for plotting parameter data

			// No point lay in range: an MState trace is drawn as one line at its last below-range
			// value, across to dataMax of the other axis.
			if (-1 == firstPointPlotted) {		// No data plotted

				if (isXFault) {
					yv2 = (int) (graph.y + graph.height - (yaScaler[p].dataMax - yaScaler[p].rMin) * yaScaler[p].rFact);
					xv2 = (int) (graph.x + (x0 - xaScaler[p].rMin) * xaScaler[p].rFact);
					G.drawLine(xv2, graph.y + graph.height, xv2, yv2);
				} else if (isYFault) {
					yv2 = (int) (graph.y + graph.height - (y0 - yaScaler[p].rMin) * yaScaler[p].rFact);
					xv2 = (int) (graph.x + (xaScaler[p].dataMax - xaScaler[p].rMin) * xaScaler[p].rFact);
					G.drawLine(graph.x, yv2, xv2, yv2);
				}
				repaint();

			} else if (firstPointPlotted != 0 || lastPointPlotted != plotParams[p].getNumPoints() - 1) {	// Edges of graph were missed

				// Points before the first visible one exist, so for MState traces a step is drawn
				// from the previous point's position at the graph edge to the first visible point.
				if (firstPointPlotted > 0) {
					if (isXFault) {
						xv1 = (int) (graph.x + (plotParams[p].getXData(firstPointPlotted - 1) - xaScaler[p].rMin) * xaScaler[p].rFact);
						yv1 = graph.y + graph.height;
						xv2 = (int) (graph.x + (plotParams[p].getXData(firstPointPlotted) - xaScaler[p].rMin) * xaScaler[p].rFact);
						yv2 = (int) (graph.y + graph.height - (plotParams[p].getYData(firstPointPlotted) - yaScaler[p].rMin) * yaScaler[p].rFact);
						G.drawLine(xv1, yv1, xv1, yv2);
						G.drawLine(xv1, yv2, xv2, yv2);
					} else if (isYFault) {
						yv1 = (int) (graph.y + graph.height - (plotParams[p].getYData(firstPointPlotted - 1) - yaScaler[p].rMin) * yaScaler[p].rFact);
						xv1 = graph.x;
						yv2 = (int) (graph.y + graph.height - (plotParams[p].getYData(firstPointPlotted) - yaScaler[p].rMin) * yaScaler[p].rFact);
						xv2 = (int) (graph.x + (plotParams[p].getXData(firstPointPlotted) - xaScaler[p].rMin) * xaScaler[p].rFact);
						G.drawLine(xv1, yv1, xv2, yv1);
						G.drawLine(xv2, yv1, xv2, yv2);
					}
				}
				// Points after the last visible one exist, so MState traces are extended from the
				// last visible point to dataMax of the other axis.
				if (lastPointPlotted < (plotParams[p].getNumPoints() - 1)) {
					if (isXFault) {
						yv2 = (int) (graph.y + graph.height - (yaScaler[p].dataMax - yaScaler[p].rMin) * yaScaler[p].rFact);
						xv1 = (int) (graph.x + (plotParams[p].getXData(lastPointPlotted) - xaScaler[p].rMin) * xaScaler[p].rFact);
						yv1 = (int) (graph.y + graph.height - (plotParams[p].getYData(lastPointPlotted) - yaScaler[p].rMin) * yaScaler[p].rFact);
						G.drawLine(xv1, yv1, xv1, yv2);
					} else if (isYFault) {
						xv2 = (int) (graph.x + (xaScaler[p].dataMax - xaScaler[p].rMin) * xaScaler[p].rFact);
						yv1 = (int) (graph.y + graph.height - (plotParams[p].getYData(lastPointPlotted) - yaScaler[p].rMin) * yaScaler[p].rFact);
						xv1 = (int) (graph.x + (plotParams[p].getXData(lastPointPlotted) - xaScaler[p].rMin) * xaScaler[p].rFact);
						G.drawLine(xv1, yv1, xv2, yv1);
					}
				}
			}

		}	// End for-loop for all plot parameters and display


	}

	/**
	 * Cuts one trailing character at a time and appends "..." until the text fits mxLabelLen
	 * pixels. A limit below 1 gives "", a zero-width string is returned unchanged, and "" is
	 * returned when even "..." alone is too wide.
	 */
	private String getFittedLabel(String labelIn, int mxLabelLen, FontMetrics fm) {

		if (mxLabelLen < 1)
			return "";
		String label = labelIn;
		String label2 = label;
		while (0 < fm.stringWidth(label) && fm.stringWidth(label) > mxLabelLen) {
			if (label2.length() > 1)
				label2 = label2.substring(0, label2.length() - 1);
			else if (label2.length() == 1)
				label2 = "";
			else
				return "";	// even the ellipsis alone does not fit
			label = label2 + "...";
		}

		return label;

	}

	/**
	 * Maps each Symbol to a drawing routine; wide and tall rectangles double the width or the
	 * height of the square.
	 */
	void drawSymbol(Graphics g, Symbol sym, int size, int x, int y) {

		switch (sym) {
			case CROSS:
				drawCross(g, size, x, y);
				break;
			case TRIANGLE:
				drawTriangle(g, size, x, y);
				break;
			case SQUARE:
				drawRectangle(g, size, size, x, y);
				break;
			case DIAMOND:
				drawDiamond(g, size, x, y);
				break;
			case CIRCLE:
				drawCircle(g, size, x, y);
				break;
			case LROTATED_TRIANGLE:
				drawLRotatedTriangle(g, size, x, y);
				break;
			case INVERTED_TRIANGLE:
				drawInvertedTriangle(g, size, x, y);
				break;
			case RROTATED_TRIANGLE:
				drawRRotatedTriangle(g, size, x, y);
				break;
			case LLCORNER_TRIANGLE:
				drawLLCornerTriangle(g, size, x, y);
				break;
			case LRCORNER_TRIANGLE:
				drawLRCornerTriangle(g, size, x, y);
				break;
			case ULCORNER_TRIANGLE:
				drawULCornerTriangle(g, size, x, y);
				break;
			case URCORNER_TRIANGLE:
				drawURCornerTriangle(g, size, x, y);
				break;
			case WIDE_RECTANGLE:
				drawRectangle(g, 2 * size, size, x, y);
				break;
			case TALL_RECTANGLE:
				drawRectangle(g, size, 2 * size, x, y);
				break;
			default:
				g.drawString("" + (char) ('A' + sym.ordinal() - 13), x - size, y - size - 2);
				break;
		}
	}

	/**
	 * Both diagonals run one pixel past the size so the cross looks even at small sizes.
	 */
	void drawCross(Graphics g, int size, int x, int y) {
		g.drawLine(x - size, y - size, x + size + 1, y + size + 1);
		g.drawLine(x + size, y - size, x - size - 1, y + size + 1);
	}

	void drawTriangle(Graphics g, int size, int x, int y) {

		g.drawLine(x, y - size - 1, x - size, y + size - 1);
		g.drawLine(x - size, y + size - 1, x + size, y + size - 1);
		g.drawLine(x + size, y + size - 1, x, y - size - 1);
	}

	/**
	 * The rectangle's top-left corner is (x - width, y + height), so it lies left of and below the
	 * given point.
	 */
	void drawRectangle(Graphics g, int width, int height, int x, int y) {
		g.drawRect(x - width, y + height, width, height);
	}

	void drawDiamond(Graphics g, int size, int x, int y) {
		g.drawLine(x, y - size, x - size, y);
		g.drawLine(x - size, y, x, y + size);
		g.drawLine(x, y + size, x + size, y);
		g.drawLine(x + size, y, x, y - size);
	}

	/**
	 * The circle's bounding box starts at (x, y), so the circle lies right of and below the given
	 * point.
	 */
	void drawCircle(Graphics g, int size, int x, int y) {
		g.drawArc(x, y, size, size, 0, 360);
	}

	void drawLRotatedTriangle(Graphics g, int size, int x, int y) {
		g.drawLine(x - size, y, x + size, y - size);
		g.drawLine(x + size, y - size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y);
	}

	void drawInvertedTriangle(Graphics g, int size, int x, int y) {
		g.drawLine(x, y + size, x - size, y - size);
		g.drawLine(x - size, y - size, x + size, y - size);
		g.drawLine(x + size, y - size, x, y + size);
	}

	void drawRRotatedTriangle(Graphics g, int size, int x, int y) {
		g.drawLine(x + size, y, x - size, y - size);
		g.drawLine(x - size, y - size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y);
	}

	void drawLLCornerTriangle(Graphics g, int size, int x, int y) {
		g.drawLine(x - size, y - size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y - size);
	}

	void drawLRCornerTriangle(Graphics g, int size, int x, int y) {
		g.drawLine(x + size, y - size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y - size);
	}

	void drawULCornerTriangle(Graphics g, int size, int x, int y) {
		g.drawLine(x - size, y - size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y - size);
		g.drawLine(x + size, y - size, x - size, y - size);
	}

	void drawURCornerTriangle(Graphics g, int size, int x, int y) {
		g.drawLine(x + size, y - size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y - size);
		g.drawLine(x - size, y - size, x + size, y - size);
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Each drag event first copies the buffer over the panel to erase the previous rubber band,
	 * then draws the current box straight on screen graphics, leaving the buffer untouched.
	 */
	public void mouseDragged(MouseEvent e) {

		if (resizingDragged) {
			if (offScrImage == null) {
				return;
			}
			Graphics G = this.getGraphics();
			G.drawImage(offScrImage, 0, 0, this);
			int minX = Math.min(startX, e.getX());
			int minY = Math.min(startY, e.getY());
			int maxX = Math.max(startX, e.getX());
			int maxY = Math.max(startY, e.getY());
			G.drawRect(minX, minY, maxX - minX, maxY - minY);
			G.dispose();
		}
	}

	/**
	 * A left press starts a rubber band; any other button rebuilds the popup only when util allows
	 * filtering, offering Start or Stop depending on the state, then either both reset items or
	 * only the reset-all item as util permits.
	 */
	public void mousePressed(MouseEvent e) {

		resizingDragged = false;
		startX = e.getX();
		startY = e.getY();

		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
			resizingDragged = true;
		}
		else if (null != plotPopup) {
			plotPopup.removeAll();
			if (util.isFilterAllowed()) {
				if (!startFiltering) {
					plotPopup.add(startFilterMenuItem);
				} else {
					plotPopup.add(stopFilterMenuItem);
				}
				if (isResetAllowed()) {
					plotPopup.add(resetFilterMenuItem);
					plotPopup.add(resetAllFilterMenuItem);
				} else if (isResetAllAllowed()) {
					plotPopup.add(resetAllFilterMenuItem);
				}
				plotPopup.show(this, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Finishes a left drag. A box with zero width or height is ignored; otherwise the box either
	 * proposes an exclusion window (filtering on) or zooms the axes to it.
	 */
	public void mouseReleased(MouseEvent e) {

		int endX = e.getX();
		int endY = e.getY();

		if (resizingDragged) {

			if (startX == endX || startY == endY) {
				return;
			}

			int minX = Math.min(startX, endX);
			int minY = Math.min(startY, endY);
			int maxX = Math.max(startX, endX);
			int maxY = Math.max(startY, endY);

			if (startFiltering) {

				// Corners are turned into data values without the range restriction, using the
				// first values returned. The upper-left corner gives the start time and upper y
				// value, and the lower-right corner the stop time and lower y value, because
				// screen y grows downward.
				Rectangle rect = new Rectangle(graph.x, graph.y, graph.width, graph.height);
				long startTime = Long.MIN_VALUE;
				long stopTime = Long.MAX_VALUE;
				double yMin = Double.MIN_VALUE;
				double yMax = Double.MAX_VALUE;

				Point p = new Point(minX, minY);
				if (rect.contains(p.x, p.y)) {
					ArrayList<Double> xVals = new ArrayList<Double>();
					ArrayList<Double> yVals = new ArrayList<Double>();
					ArrayList<Integer> traceIDs = new ArrayList<Integer>();
					getDataAtPoint(p, xVals, yVals, traceIDs, false);
					if (xVals.size() > 0) {
						startTime = xVals.get(0).longValue();
					}
					if (yVals.size() > 0) {
						yMax = yVals.get(0);
					}
				}

				p = new Point(maxX, maxY);
				if (rect.contains(p.x, p.y)) {
					ArrayList<Double> xVals = new ArrayList<Double>();
					ArrayList<Double> yVals = new ArrayList<Double>();
					ArrayList<Integer> traceIDs = new ArrayList<Integer>();
					getDataAtPoint(p, xVals, yVals, traceIDs, false);
					if (xVals.size() > 0) {
						stopTime = xVals.get(0).longValue();
					}
					if (yVals.size() > 0) {
						yMin = yVals.get(0);
					}
				}

				// Nothing is proposed unless both corners fell inside the graph and produced x
				// values.
				if (startTime != Long.MIN_VALUE && stopTime != Long.MAX_VALUE) {

					StringBuilder tBuff = new StringBuilder();
					StringBuilder dBuff = new StringBuilder();
					// Untouched y bounds mean neither corner produced a y value, so the prompt
					// covers all values in the time window.
					if (yMin == Double.MIN_VALUE && yMax == Double.MAX_VALUE) {
						dBuff.append(" all data values ");
					} else {
						dBuff.append(" data values between [");
						if (yNumFormatters[0] != null) {
							dBuff.append(yNumFormatters[0].format(yMin)).append(", ").append(yNumFormatters[0].format(yMax));
						} else {
							NumberFormat nf = NumberFormat.getNumberInstance();
							dBuff.append(nf.format(yMin)).append(", ").append(nf.format(yMax));
						}
						dBuff.append("]");
					}
					tBuff.append("Exclude ").append(dBuff).append(" in time window [");
					if (xNumFormatters[0] != null) {
						tBuff.append(xNumFormatters[0].format(startTime)).append(", ").append(xNumFormatters[0].format(stopTime));
					} else {
						NumberFormat nf = NumberFormat.getNumberInstance();
						tBuff.append(nf.format(startTime)).append(", ").append(nf.format(stopTime));
					}
					tBuff.append("]");
					// Only a Yes answer excludes data; filteredData then holds util's result for
					// propagation when filtering stops.
					if (JOptionPane.showConfirmDialog(this, tBuff.toString()) == JOptionPane.YES_OPTION) {
						filteredData = util.excludeWindow(startTime, stopTime, yMin, yMax);
					}
				}

			} else {

				// zoomPlot changes the stored ranges, reset(false) rebuilds the buffer while
				// keeping them, and draw renders the zoomed view.
				this.zoomPlot(minX, minY, maxX, maxY);
				this.reset(false);
				draw();

			}
		}
		this.repaint();

	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Builds an HTML tooltip with one line per trace whose range contains the pointer, as "legend:
	 * (x, y)"; combined axes use index 0's formatter. Outside the graph or with no match it
	 * returns an empty string.
	 */
	public String getToolTipText(MouseEvent e) {

		Point p = e.getPoint();
		Rectangle rect = new Rectangle(graph.x, graph.y, graph.width, graph.height);
		StringBuilder s = new StringBuilder();
		if (rect.contains(p.x, p.y)) {
			ArrayList<Double> xVals = new ArrayList<Double>();
			ArrayList<Double> yVals = new ArrayList<Double>();
			ArrayList<Integer> traceIDs = new ArrayList<Integer>();
			getDataAtPoint(p, xVals, yVals, traceIDs);
			if (xVals.size() > 0) {
				s.append("<html>");
				int tid = 0;
				for (int i = 0; i < xVals.size(); i++) {
					tid = traceIDs.get(i);
					EncodingFormatter ef = xNumFormatters[tid];
					if (plotSpec.isXAxisCombined()) {
						ef = xNumFormatters[0];
					}
					String xVal = ((ef != null)
							? format(xVals.get(i), ef, plotParams[tid].getXDataType())
							: xVals.get(i) + "");
					ef = yNumFormatters[tid];
					if (plotSpec.isYAxisCombined()) {
						ef = yNumFormatters[0];
					}
					String yVal = ((ef != null)
							? format(yVals.get(i), ef, plotParams[tid].getYDataType())
							: yVals.get(i) + "");
					s.append(plotParams[tid].getLegendLabel()).append(": (").append(xVal).append(", ").append(yVal).append(")<br>");
				}
				s.append("</html>");
			}
		}
		return s.toString();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Start turns filtering on and clears filteredData; Stop turns it off and propagates a
	 * data-set change only if an exclusion was accepted; the two reset items restore excluded
	 * points through util and also turn filtering off.
	 */
	public void actionPerformed(ActionEvent e) {

			Object source = e.getSource();

			if (source == startFilterMenuItem) {

				startFiltering = true;
				filteredData = false;

			} else if (source == stopFilterMenuItem) {

				startFiltering = false;
				if (filteredData) {
					util.propogateDataSetChange();
				}

			} else if (source == resetFilterMenuItem) {

				this.includeExcludedDataSetPoints();
				startFiltering = false;

			} else if (source == resetAllFilterMenuItem) {

				this.includeExcludedAllDataSetPoints();
				startFiltering = false;

			}
	}

	/**
	 * Receives the box as minX, minY, maxX, maxY, so zoomBottom is the upper screen edge and maps
	 * to the larger y value. Boxes not fully inside the graph are ignored.
	 */
	private void zoomPlot(int zoomLeft, int zoomBottom, int zoomRight, int zoomTop) {

		Rectangle rect = new Rectangle(graph.x, graph.y, graph.width, graph.height);
		if (!rect.contains(zoomLeft, zoomBottom, zoomRight - zoomLeft, zoomTop - zoomBottom)) {
			return;
		}

		for (int i = 0; i < numParams; i++) {

			if (skippedTraces.get(i)) {
				continue;
			}
			if (plotSpec.isXAxisCombined() && i > 0) {
				break;
			}

			if (plotParams[i].getXDataType().equals(MState.class)) {
				continue;
			}
			// Pixel to data: with graph.x 50, rFact 2 and rMin 0, zoomLeft 150 maps to (150 - 50)
			// / 2 + 0 = 50. An edge outside the graph keeps the current limit.
			if (graph.x < zoomLeft && zoomLeft < graph.x + graph.width) {
				zmin = ((zoomLeft - graph.x) / (xaScaler[i].rFact) + xaScaler[i].rMin);
			} else {
				zmin = xaScaler[i].rMin;
			}
			if (zoomLeft < zoomRight && zoomRight < graph.x + graph.width) {
				zmax = ((zoomRight - graph.x) / (xaScaler[i].rFact) + xaScaler[i].rMin);
			} else {
				zmax = xaScaler[i].rMax;
			}
			// Spans not larger than MIN_AXIS_RANGE leave the range unchanged, though the formatter
			// is still refreshed.
			if (zmax - zmin > MIN_AXIS_RANGE) {
				xaMin[i] = zmin;
				xaMax[i] = zmax;
			}
			updateXNumFormatter(i);
		}

		for (int i = 0; i < numParams; i++) {

			if (skippedTraces.get(i)) {
				continue;
			}
			if (plotSpec.isYAxisCombined() && i > 0) {
				return;
			}

			if (plotParams[i].getYDataType().equals(MState.class)) {
				continue;
			}
			// Y is inverted: the distance from the graph bottom to the pixel row, divided by
			// rFact, is added to rMin.
			if (graph.y < zoomBottom && zoomBottom < graph.y + graph.height) {
				zmax = ((graph.y + graph.height - zoomBottom) / (yaScaler[i].rFact) + yaScaler[i].rMin);
			} else {
				zmax = yaScaler[i].rMax;
			}
			if (zoomBottom < zoomTop && zoomTop < graph.y + graph.height) {
				zmin = ((graph.y + graph.height - zoomTop) / (yaScaler[i].rFact) + yaScaler[i].rMin);
			} else {
				zmin = yaScaler[i].rMin;
			}
			if (zmax - zmin > MIN_AXIS_RANGE) {
				yaMin[i] = zmin;
				yaMax[i] = zmax;
			}
			updateYNumFormatter(i);
		}

	}

	/**
	 * Copies this panel's zoom bounds and per-axis ranges into P (only the first index when an
	 * axis is combined); P must then be redrawn without recomputing its ranges for the zoom to
	 * show.
	 */
	public void copyZoomState(PlotPanel P) {

		P.zmin = this.zmin;
		P.zmax = this.zmax;
		for (int i = 0; i < P.numParams; i++) {

			if (skippedTraces.get(i)) {
				continue;
			}
			if (plotSpec.isXAxisCombined() && i > 0) {
				break;
			}

			P.xaMin[i] = this.xaMin[i];
			P.xaMax[i] = this.xaMax[i];
		}
		for (int i = 0; i < P.numParams; i++) {

			if (skippedTraces.get(i)) {
				continue;
			}
			if (plotSpec.isYAxisCombined() && i > 0) {
				return;
			}

			P.yaMin[i] = this.yaMin[i];
			P.yaMax[i] = this.yaMax[i];
		}

	}

	/**
	 * Throws away any zoom by recomputing ranges from the parameters, then redraws.
	 */
	public void resetZoom() {
		this.resetMinMax();
		this.draw();
	}

	/**
	 * Binds a spec: allocates every per-parameter array at the spec's parameter count, gives each
	 * axis a fresh scaler with an unknown unit and a default NUMBER formatter, and takes the
	 * background colour from the spec. Must run before reset, resetMinMax or draw, which index
	 * these arrays.
	 */
	public void set(PlotSpec spec) {

		plotSpec = spec;

		ArrayList<PlotParam> specPlotParams = plotSpec.getPlotParams();
		numParams = specPlotParams.size();

		plotParams = new PlotParam[numParams];
		xaFixed = new boolean[numParams];
		xaMin = new double[numParams];
		xaMax = new double[numParams];
		xaScaler = new Scaler[numParams];
		xUnitVal = new double[numParams];
		xNumFormatters = new EncodingFormatter[numParams];

		yaFixed = new boolean[numParams];
		yaMin = new double[numParams];
		yaMax = new double[numParams];
		yaScaler = new Scaler[numParams];
		yUnitVal = new double[numParams];
		yNumFormatters = new EncodingFormatter[numParams];

		for (int i = 0; i < numParams; i++) {
			plotParams[i] = specPlotParams.get(i);
			xaScaler[i] = new Scaler();
			xUnitVal[i] = Double.NaN;
			yaScaler[i] = new Scaler();
			yUnitVal[i] = Double.NaN;
			xNumFormatters[i] = null;
			try {
				xNumFormatters[i] = EncodingFormatter.newInstance("NUMBER");
			} catch (Throwable t) {
			}
			yNumFormatters[i] = null;
			try {
				yNumFormatters[i] = EncodingFormatter.newInstance("NUMBER");
			} catch (Throwable t) {
			}
		}

		this.setBackground(plotSpec.getBackgroundColor());

	}

	// Get the plot parameters
	public PlotParam[] getPlotParams() {
		return plotParams;
	}

	/**
	 * Any failure, such as an index out of range or no spec bound yet, yields null instead of an
	 * exception.
	 */
	public PlotParam getPlotParam(int indx) {
		try {
			return plotParams[indx];
		} catch (Throwable t) {
			return null;
		}
	}

	// Get the plot specifications
	public PlotSpec getPlotSpec() {
		return plotSpec;
	}

    /**
     * Formatting cascade: a null formatter uses the shared default; a given formatter treats
     * MState values as Double; when neither produces text the plain Double.toString form is used.
     */
    private String format(double val, EncodingFormatter formatter, Class<?> dataType) {

		if (null == formatter && DEF_NUM_FORMATTER != null) {
			String s = DEF_NUM_FORMATTER.format(UserToolkit.cast(new Double(val), dataType));
			if (s != null) {
				return s;
			} // else continue to other formatting options
		}
		if (formatter != null) {
			if (dataType.equals(MState.class)) {
				dataType = Double.class;
			}
			String s = formatter.format(UserToolkit.cast(new Double(val), dataType));
			if (s != null) {
				return s;
			} // else continue to other formatting options
		}
		return Double.toString(val);
	}

	private void getDataAtPoint(Point p, ArrayList<Double> xVals, ArrayList<Double> yVals, ArrayList<Integer> traceIDs) {
		getDataAtPoint(p, xVals, yVals, traceIDs, true);
	}

	/**
	 * Converts the pixel to data coordinates separately for each non-MState trace through its own
	 * scalers. With restrictRange set, a trace contributes only if the point lies inside its value
	 * limits. The three lists are filled in parallel, one entry per contributing trace.
	 */
	private void getDataAtPoint(Point p, ArrayList<Double> xVals, ArrayList<Double> yVals, ArrayList<Integer> traceIDs, boolean restrictRange) {

		int x = p.x - graph.x;
		int y = graph.y + graph.height - p.y;

		for (int j = 0; j < plotParams.length; j++) {

			if (skippedTraces.get(j) || (plotParams[j].getXDataType().equals(MState.class) || plotParams[j].getYDataType().equals(MState.class)))
				continue;

			double xVal = x / xaScaler[j].rFact;
			xVal += xaScaler[j].rMin;
			double yVal = y / yaScaler[j].rFact;
			yVal += yaScaler[j].rMin;
			if (restrictRange && !(xVal >= plotParams[j].getXVMin() && xVal <= plotParams[j].getXVMax() && yVal >= plotParams[j].getYVMin() && yVal <= plotParams[j].getYVMax())) {
				continue;
			}

			xVals.add(xVal);
			yVals.add(yVal);
			traceIDs.add(j);
		}
	}

	private void includeExcludedAllDataSetPoints() {
		util.includeExcludedDataSetPoints(true);
	}

	private void includeExcludedDataSetPoints() {
		util.includeExcludedDataSetPoints(false);
	}

	private boolean isResetAllowed() {
		return util.isResetAllowed(false);
	}

	private boolean isResetAllAllowed() {
		return util.isResetAllowed(true);
	}

	/**
	 * One axis's mapping from data values to pixels. rMin and rMax are the range, unitVal the
	 * spacing of grid candidates, gOffsets the chosen grid positions measured from rMin,
	 * scaledRange the axis length in pixels, rFact pixels per data unit, and dataMax the largest
	 * value still plotted.
	 */
	public class Scaler {

		public boolean rFixed = false;
		public double unitVal = Double.NaN;
		public double scaledRange = Double.NaN;
		public double[] gOffsets = null;
		public double rFact = Double.NaN;
		public double rMin = Double.NaN;
		public double rMax = Double.NaN;
		public double dataMax = Double.NaN;

		/**
		 * Caller fills rFixed, rMin, rMax, unitVal and scaledRange first; this method then snaps
		 * the range to the unit, chooses at most maxNumGrids grid offsets (exactly that many when
		 * maxNumPrefGridsUsed is true), and derives rFact.
		 */
		private void scale(int maxNumPrefGrids, boolean maxNumPrefGridsUsed) {

			int maxNumGrids = maxNumPrefGrids;
			if (maxNumGrids < 2)
				maxNumGrids = 2;

			boolean rSmall = false;
			double range = rMax - rMin;
			// Ranges narrower than MIN_AXIS_RANGE are widened by one tenth of the midpoint's power
			// of ten: rMin = rMax = 5 has power 0, so 0.1 is added each side to give [4.9, 5.1].
			if (range < MIN_AXIS_RANGE) {

				double tmpVal = Math.abs((rMax + rMin) / 2.0);
				double pwr;
				if (tmpVal != 0.0) {
					pwr = Math.floor(Math.log(tmpVal) / Math.log(10));
				} else {
					pwr = 0.0;
				}
				pwr -= 1.0;
				tmpVal = Math.pow(10, pwr);
				rMin -= tmpVal;
				rMax += tmpVal;
				rSmall = true;
			}

			// A unit from a date formatter is kept. Otherwise fixed ranges use range / (grids -
			// 1), widened small ranges use range / 2, and others use 10^(floor(log10(range)) - 1),
			// so a range of 75.6 gives a unit of 1.
			if (Double.isNaN(unitVal)) {
				range = rMax - rMin;
				double pwr;
				if (rFixed) {
					unitVal = range / (maxNumGrids - 1);
				} else if (rSmall) {
					unitVal = range / 2.0;
				} else {
					pwr = Math.floor(Math.log(range) / Math.log(10)) - 1;
					unitVal = Math.pow(10, pwr);
				}
			}

			// Automatic ranges snap outward to whole units: with unit 1, [-3.2, 72.4] becomes
			// indexes -4 .. 73. Fixed ranges index 0 .. grids - 1 and widened small ranges 0 .. 2;
			// at least two indexes are always kept.
			long indxMin = (!rFixed && !rSmall) ? (long) Math.floor(rMin / unitVal) : 0L;
			rMin = (!rFixed && !rSmall) ? indxMin * unitVal : rMin;
			long indxMax =rFixed ? maxNumGrids - 1 : (rSmall ? (long) (range / unitVal) : (long) Math.ceil(rMax / unitVal));
			if (indxMax <= indxMin) {
				indxMax = indxMin + 1;
			}
			rMax = (!rFixed && !rSmall) ? indxMax * unitVal : rMax;
			long numPrefGridsTmp = indxMax - indxMin + 1;
			int numPrefGrids = (int) (indxMax - indxMin + 1);
			if (numPrefGridsTmp <= maxNumGrids && !maxNumPrefGridsUsed) {
				gOffsets = new double[numPrefGrids];
				for (int i = 0; i < numPrefGrids; i++) {
					gOffsets[i] = i * unitVal;
				}
			} else {
				// Too many candidates are thinned by widening the index span, alternately above
				// and below, until (count - 1) / (grids - 1) is whole by UserMath.isInteger. For
				// 78 candidates and 10 grids, indexes -4 .. 73 grow to -6 .. 75, the rate becomes
				// 81 / 9 = 9, and offsets run 0, 9, ..., 81.
				double selectionRate = (double) (numPrefGridsTmp - 1L) / (maxNumGrids - 1);
				while (!UserMath.isInteger(selectionRate)) {
					numPrefGridsTmp++;
					if (numPrefGridsTmp % 2 == 0) {
						indxMin--;
					} else {
						indxMax++;
					}
					selectionRate = (double) (numPrefGridsTmp - 1L) / (maxNumGrids - 1);
				}
				gOffsets = new double[maxNumGrids];
				for (int i = 0; i < maxNumGrids; i++) {
					gOffsets[i] = i * selectionRate * unitVal;
				}
			}

			// The final range follows the possibly widened indexes; fixed and small ranges keep
			// their own origin shifted by indxMin units. dataMax keeps the snapped maximum, capped
			// at the final rMax, as the upper limit for plotted points.
			double tmpVal = rMin;
			rMin = (!rFixed && !rSmall) ? indxMin * unitVal : tmpVal + indxMin * unitVal;
			dataMax = rMax;
			rMax = (!rFixed && !rSmall) ? indxMax * unitVal : tmpVal + indxMax * unitVal;
			range = rMax - rMin;
			if (dataMax > rMax)
				dataMax = rMax;

			// Pixels per data unit: an 810-pixel axis over the 81-unit range of the example above
			// gives rFact 10.
			rFact = scaledRange / range;
		}
	}

}
