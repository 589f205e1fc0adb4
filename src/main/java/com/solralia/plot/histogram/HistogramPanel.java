package com.solralia.plot.histogram;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.gui.ErrorDialog;
import com.solralia.gui.utils.HistogramPanelWithStatusBar;
import com.solralia.utils.UserMath;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Draws histogram bars for several HistogramParams into an off-screen image. Each param can have
 * its own x and y axis, or share one combined axis. Bin details are shown on click and in
 * tooltips.
 */
public class HistogramPanel extends JPanel implements MouseMotionListener, MouseListener, ActionListener
		{
	// general definitions
	private static final double MIN_AXIS_RANGE = 1e-4;

	// number of ticks definition
	private static final int HORIZONTAL_TICKS = 300;
	/**
	 * Layout is measured in ticks: 1/300 of the width and 1/200 of the height, each at least one
	 * pixel.
	 */
	private static final int VERTICAL_TICKS = 200;
	private static final int RIGHT_XSPACE_TICKS = 4;
	private static final int LEFT_XSPACE_TICKS = 4;
	private static final int TOP_YSPACE_TICKS = 4;
	private static final int BOTTOM_YSPACE_TICKS = 0;
	private static final double XAXIS_XSPACE_PORTION = .25;
	private static final double YAXIS_YSPACE_PORTION = .25;
	private static final int XAXIS_VAL_YSPACE_TICKS = 4;
	private static final int YAXIS_VAL_XSPACE_TICKS = 4;
	private static final int XAXIS_LABEL_YSPACE_TICKS = 4;
	private static final int YAXIS_LABEL_XSPACE_TICKS = 4;
	private static final int PLOT_LABEL_YSPACE_TICKS = 16;
	private static final int LEGEND_YSPACE_TICKS = 4;
	private static final int LEGEND_XAXIS_LABEL_YSPACE_TICKS = 4;
	private static final int LEGEND_INDENT_XSPACE_TICKS = 8;
	private static final int LEGEND_SYM_TXT_XSPACE_TICKS = 8;
	private static final int BASE_SYMBOL_SIZE = 4;
	/**
	 * Reference size for scaling legend symbols; only the larger side is used.
	 */
	private static final int BASE_GRAPH_WIDTH = 1024;
	private static final int BASE_GRAPH_HEIGHT = 684;
	private static final int BASE_GRAPH_MAX_LEN;
	static
	{
		BASE_GRAPH_MAX_LEN = Math.max(BASE_GRAPH_WIDTH, BASE_GRAPH_HEIGHT);
	}

	// legend parameters
	private static final int LEGENDS_PER_LINE = 2;

	// graph 
	private Rectangle graph = new Rectangle();
	private int maxNumXGrids = 0;
	private int maxNumYGrids = 0;
	private int fitNumXGrids = 0;
	private int fitNumYGrids = 0;

	// flag for min max capture
	private boolean minMaxChanged = false;

	/**
	 * The offScrImage holds the latest image of the off-screen buffer.
	 */
	private Image offScrImage;

	/**
	 * The HistogramSpec instance holding the plot parameters/preferences
	 */
	private HistogramSpec plotSpec;

	/**
	 * The HistogramParam instances holding the input data points and
	 * parameters
	 */
	private HistogramParam[] plotParams;

	/**
	 * Vertical space per separate x axis from the last layout; drawBinLabel uses it to offset each
	 * trace's labels.
	 */
	private int xayspacing;

	/**
	 * Number of HistogramParam instances
	 */
	private int numParams;

	/**
	 * Booleans indicating whether the x-axis limits are fixed
	 */
	private boolean[] xaFixed;

	/**
	 * x-axis minimum limits
	 */
	private double[] xaMin;

	/**
	 * x-axis maximum limits
	 */
	private double[] xaMax;

	/**
	 * The Scaler objects for the x-axis
	 */
	private Scaler[] xaScaler;

	/**
	 * Unit value for the x-axis
	 */
	private double[] xUnitVal;

	/**
	 * Booleans indicating whether the y-axis limits are fixed
	 */
	private boolean[] yaFixed;

	/**
	 * y-axis minimum limits
	 */
	private double[] yaMin;

	/**
	 * y-axis maximum limits
	 */
	private double[] yaMax;

	/**
	 * The Scaler objects for the y-axis
	 */
	private Scaler[] yaScaler;

	/**
	 * Unit value for the y-axis
	 */
	private double[] yUnitVal;

	/**
	 * The Format instances used for formatting x-axis numbers
	 */
	private EncodingFormatter[] xNumFormatters;

	/**
	 * The NumberFormat instances used for formatting y-axis numbers
	 */
	private NumberFormat[] yNumFormatters;

	/**
	 * Constructs a canvas for drawing a bar chart
	 */
	public HistogramPanel()
			{
		// set background
		setBackground(Color.white);

		// set event handler
		this.addMouseMotionListener(this);
		this.addMouseListener(this);

		// set tool tip    
		this.setToolTipText("");
			}

	/**
	 * Resets the panel.
	 */
	public void reset(boolean minMax)
			{
		// reset panel
		this.reset(this.getSize(), minMax);
			}

	/**
	 * Resets the panel.
	 */
	public void reset(Dimension parentSize, boolean minMax)
			{
		// resize
		setSize(parentSize);

		// initialize the off-screen image
		offScrImage = createImage(parentSize.width, parentSize.height);

		// reset axis min max
		if (minMax)
			{
			// Limits are reloaded only when asked; a resize alone keeps them.
			resetMinMax();
			}
			}

	/**
	 * Reset min max.
	 */
	public void resetMinMax()
			{
		// traverse each HistogramParam for data
		for (int i = 0; i < numParams; i++)
			{
			double xaMinVal = ((Number) plotParams[i].getXAMin()).doubleValue();
			double xaMaxVal = ((Number) plotParams[i].getXAMax()).doubleValue();
			// A combined axis takes the union of all params' limits, and it is fixed if any param
			// is fixed.
			if (plotSpec.isXAxisCombined())
				{
				if (i == 0)
					{
					xaFixed[0] = !plotParams[i].isXAxisAuto();
					xaMin[0] = xaMinVal;
					xaMax[0] = xaMaxVal;
					}
				else
					{
					xaFixed[0] = xaFixed[0] || !plotParams[i].isXAxisAuto();
					if (xaMinVal < xaMin[0])
						{
						xaMin[0] = xaMinVal;
						}
					if (xaMaxVal > xaMax[0])
						{
						xaMax[0] = xaMaxVal;
						}
					}
				}
			else
				{
				xaFixed[i] = !plotParams[i].isXAxisAuto();
				xaMin[i] = xaMinVal;
				xaMax[i] = xaMaxVal;
				}
			if (plotSpec.isYAxisCombined())
				{
				if (i == 0)
					{
					yaFixed[0] = !plotParams[i].isYAxisAuto();
					yaMin[0] = plotParams[i].getYAMin();
					yaMax[0] = plotParams[i].getYAMax();
					}
				else
					{
					yaFixed[0] = yaFixed[0] || !plotParams[i].isYAxisAuto();
					if (plotParams[i].getYAMin() < yaMin[0])
						{
						yaMin[0] = plotParams[i].getYAMin();
						}
					if (plotParams[i].getYAMax() > yaMax[0])
						{
						yaMax[0] = plotParams[i].getYAMax();    	       
						}
					}
				}
			else
				{
				yaFixed[i] = !plotParams[i].isYAxisAuto();
				yaMin[i] = plotParams[i].getYAMin();
				yaMax[i] = plotParams[i].getYAMax();
				}
			// get encoding formatters
			xNumFormatters[i] = null;
			// Falls back to the "NUMBER" encoding. If that also fails, the formatter stays null.
			try
				{
				xNumFormatters[i] = EncodingFormatter.newInstance(plotParams[i].getXEncoding());
				}
			catch (Throwable t)
				{
				try
					{
					xNumFormatters[i] = EncodingFormatter.newInstance("NUMBER");
					}
				catch (Throwable t1)
					{
					}
				}
			updateXNumFormatter(i);
			yNumFormatters[i] = null;
			try
				{
				yNumFormatters[i] = NumberFormat.getIntegerInstance();
				}
			catch (Throwable t)
				{
				}
			updateYNumFormatter(i);
			}
		if (plotSpec.isXAxisCombined())
			{
			updateXNumFormatter(0);	    	
			}
		if (plotSpec.isYAxisCombined())
			{
			updateYNumFormatter(0);
			}
		// Makes the next layout recompute grid counts from the new limits.
		minMaxChanged = true;
			}

	/**
	 * Returns image
	 */
	public RenderedImage getRenderedImage()
			{
		// Returns null when the buffer is missing or is not a RenderedImage.
		return (offScrImage instanceof RenderedImage ? (RenderedImage) offScrImage : null);
			}

	/**
	 * Updates the x number format.
	 */
	private void updateXNumFormatter(int index)
			{
		xUnitVal[index] = Double.NaN;
			}

	/**
	 * Updates the y number format.
	 */
	private void updateYNumFormatter(int index)
			{
		yUnitVal[index] = Double.NaN;
			}

	/**
	 * This method constructs method for drawing
	 */
	public void paint(Graphics G)
			{
		if (offScrImage == null)
			{
			// createImage returns null while the panel is not displayable, and painting is then
			// skipped.
			offScrImage = createImage(this.getWidth(), this.getHeight());
			}

		// error check
		if (offScrImage == null)
			{
			return;
			}

		// draw the off-screen image
		G.drawImage(offScrImage, 0, 0, this);
			}

	/**
	 * This method constructs method for printing
	 */
	public void print(Graphics G)
			{
		// set clip
		G.setClip(0, 0, this.getSize().width, this.getSize().height);

		// Draws straight onto the given context without clearing its background.
		try
			{
			Font lfnt = drawLabels(G);
			drawParamHistograms(G, lfnt);
			G.clipRect(graph.x, graph.y, graph.width + 1, graph.height + 1);
			minMaxChanged = false;
			}
		catch (Exception ex)
			{
			ErrorDialog.showErrorDialog(this, "Error printing histogram", ex);
			}
			}

	/**
	 * This method constructs method for drawing
	 */
	public void draw()
			{
		// There is no buffer until reset() or paint() has created one.
		if (offScrImage == null)
			{
			return;
			}

		// create the display runner for this histogram
		Runnable drawer = new Runnable()
				{
			public void run()
					{
				try
					{
					// Renders into the off-screen buffer; the repaint then copies it to the
					// screen.
					Graphics g = offScrImage.getGraphics();
					try
						{
						draw(g, true);
						}
					finally
						{
						g.dispose();
						}
					}
				catch (Exception ex)
					{
					ErrorDialog.showErrorDialog(HistogramPanel.this, "Error generating histogram", ex);
					}
					}
				};

		// update the display
		if (SwingUtilities.isEventDispatchThread())
			{
			drawer.run(); // just run the update
			}
		else
			{
			SwingUtilities.invokeLater(drawer); // run the update later
			}
			}

	/**
	 * This method draws the graph
	 *
	 * @param G graphics context for drawing
	 * @throws java.lang.Exception throws exception for drawing errors
	 */
	public void draw(Graphics G) throws Exception
			{
		draw(G, false);
			}

	/**
	 * This method draws the graph
	 *
	 * @param G graphics context for drawing
	 * @throws java.lang.Exception throws exception for drawing errors
	 */
	public void draw(Graphics G, boolean repaint) throws Exception
			{
		if (G == null)
			{
			return;
			}
		if ((this.getSize().width < 1) || (this.getSize().height < 1))
			{
			return;
			}

		// clear background
		G.setColor(this.getBackground());
		// Clears the whole bounds before the clip is set, so stale output from a larger layout is
		// erased.
		G.fillRect(0, 0, getBounds().width, getBounds().height);
		G.setColor(this.getForeground());

		// error check
		G.setClip(0, 0, this.getSize().width, this.getSize().height);

		// draw labels
		Font lfnt = drawLabels(G);

		// draw histgrams
		drawParamHistograms(G, lfnt);

		// clip the rectangle
		G.clipRect(graph.x, graph.y, graph.width + 1, graph.height + 1);

		// repaint
		if (repaint)
			{
			repaint();
			}

		// reset min max changed
		minMaxChanged = false;
			}

	/**
	 * This method draws labels
	 * Returns histogram label font
	 *
	 * @param G graphics context for drawing
	 * @throws java.lang.Exception throws exception for drawing errors
	 */
	private Font drawLabels(Graphics G) throws Exception
	{
		// check scaler
		if (yaScaler == null)
		{
			// Before set() there are no scalers and nothing is laid out; the caller then gets a
			// null font.
			return null;
		}

		// get width and height
		Rectangle dispRect = G.getClipBounds();
		int W = dispRect.width;
		int H = dispRect.height;

		// compute the tick heights in pixels
		int tickW = (int) (W * (1.0 / HORIZONTAL_TICKS));
		if (tickW < 1)
		{
			tickW = 1;
		}
		int tickH = (int) (H * (1.0 / VERTICAL_TICKS));
		if (tickH < 1)
		{
			tickH = 1;
		}

		// set font
		int fntSz = plotSpec.getFontSize();
		Font fnt = new Font(plotSpec.getFontFamily(), plotSpec.getFontStyle(), fntSz);
		FontMetrics fm = this.getFontMetrics(fnt);
		int fntH = fm.getHeight();
		int lfntSz = fntSz;
		Font lfnt = new Font(plotSpec.getFontFamily(), plotSpec.getFontStyle(), lfntSz);
		FontMetrics lfm = this.getFontMetrics(lfnt);
		int lfntH = lfm.getHeight();

		// adjust margins for various drawings
		int mxxvxsp = 0;
		for (int p = 0; p < numParams; p++)
		{
			if (plotSpec.isXAxisCombined() && p > 0)
			{
				break;
			}
			// Label width is estimated from two sample values, the midpoint and a third of min +
			// max, taking the wider one. With a combined axis only the first param is measured.
			int xvxsp = Math.max(fm.stringWidth(format((xaMin[p] + xaMax[p]) / 2.0, xNumFormatters[p], plotParams[p].getXDataType())),
					fm.stringWidth(format((xaMin[p] + xaMax[p]) / 3.0, xNumFormatters[p], plotParams[p].getXDataType())));
			if (xvxsp > mxxvxsp)
			{
				mxxvxsp = xvxsp;
			}
		}
		// Labels are budgeted at 45 degrees. A 40 px label needs ceil(40 * 0.707) = 29 px across,
		// and 29 px plus one font height downward.
		int mxyvysp = fntH + (int) Math.ceil(mxxvxsp * Math.sin(Math.PI / 4.));
		mxxvxsp = (int) Math.ceil(mxxvxsp * Math.cos(Math.PI / 4.));

		// Param 0 is read without a check, so at least one HistogramParam must be set.
		String s1 = format((xaMin[0] + xaMax[0]) / 2., xNumFormatters[0], plotParams[0].getXDataType());
		String s2 = format((xaMin[0] + xaMax[0]) / 3., xNumFormatters[0], plotParams[0].getXDataType());
		String longLabel = (s1.length() > s2.length()) ? s1 : s2;
		// getXAYSpacing reads xaScaler[0] before this pass rescales it, so it sees the limits and
		// factor from the previous draw.
		int xaysp = getXAYSpacing(longLabel, lfnt);
		xaysp += fntH;

		// add extra 
		xaysp += (XAXIS_LABEL_YSPACE_TICKS + XAXIS_VAL_YSPACE_TICKS) * tickH;
		int yaxsp = 0;
		for (int p = 0; p < numParams; p++)
		{
			if (plotSpec.isYAxisCombined() && p > 0)
			{
				break;
			}
			int yvxsp = Math.max(fm.stringWidth(format((yaMin[p] + yaMax[p]) / 2.0, yNumFormatters[p], Integer.class)),
					fm.stringWidth(format((yaMin[p] + yaMax[p]) / 3.0, yNumFormatters[p], Integer.class)));
			if (yvxsp > yaxsp)
			{
				yaxsp = yvxsp;
			}
		}
		yaxsp += (YAXIS_LABEL_XSPACE_TICKS + YAXIS_VAL_XSPACE_TICKS) * tickW;

		// compute the bottom margin in pixels
		int bottomO = 0;
		int xLabelO;
		if (plotSpec.isXAxisCombined())
		{
			xLabelO = xaysp;
		}
		else
		{
			xLabelO = numParams * xaysp;
		}
		bottomO += xLabelO;
		bottomO += fntH;
		if (plotSpec.isLegendShowed())
		{
			bottomO += LEGEND_YSPACE_TICKS * tickH;
			// One legend row is needed per LEGENDS_PER_LINE params, rounded up: 3 params need 2
			// rows. The added and subtracted gaps cancel, leaving rows * (font height + gap).
			bottomO += ((numParams - 1) / LEGENDS_PER_LINE + 1) * (fntH + LEGEND_YSPACE_TICKS * tickH);
			bottomO -= LEGEND_YSPACE_TICKS * tickH;
		}
		bottomO += BOTTOM_YSPACE_TICKS * tickH;

		// compute the top margin in pixels
		int plotLabelO = PLOT_LABEL_YSPACE_TICKS * tickH;
		int topO = plotLabelO + lfntH;
		topO += YAXIS_LABEL_XSPACE_TICKS * tickH;

		// compute the left margin in pixels
		int leftO = 0;
		int yLabelO;
		if (plotSpec.isYAxisCombined())
		{
			yLabelO = yaxsp;
		}
		else
		{
			yLabelO = numParams * yaxsp;
		}
		leftO += yLabelO + fntH;
		leftO += YAXIS_LABEL_XSPACE_TICKS * tickW;
		// Keeps at least half the widest x label plus a space left of the plot, so the first
		// value, centred on the y-axis, is not cut off.
		if (leftO < mxxvxsp / 2)
		{
			leftO = mxxvxsp / 2 + fm.stringWidth(" ");
		}

		// compute the right margin in pixels
		int rightO = mxxvxsp / 2;
		rightO += RIGHT_XSPACE_TICKS * tickW;

		// compute the graph size in pixels
		graph.x = leftO;
		graph.y = topO;
		graph.width = W - rightO - leftO;
		graph.height = H - bottomO - topO;
		if (graph.width <= 0 || graph.height <= 0)
		{
			// Both draw() and print() catch this and show it in an error dialog.
			throw new Exception("Not enough space to render histogram");
		}

		// make sure no overwrap on x-axis labels
		if (mxxvxsp != 0)
		{
			// Label capacity is 75% of the plot width divided by the diagonal label width: 800 px
			// with 29 px labels fits 20.
			fitNumXGrids = (int) (graph.width * (1. - XAXIS_XSPACE_PORTION) / mxxvxsp);
		}
		else
		{
			fitNumXGrids = 2;
		}
		if (plotSpec.getNumXGrids() > 0)
		{
			maxNumXGrids = plotSpec.getNumXGrids();
		}
		else
		{
			// Without a configured count, the previous count survives redraws. It is recomputed
			// only after resetMinMax or when it was never set.
			if (maxNumXGrids < 2 || minMaxChanged)
			{
				maxNumXGrids = fitNumXGrids;
			}
		}
		if (maxNumXGrids < 2)
		{
			maxNumXGrids = 2;
		}

		// make sure no overwrap on y-axis labels
		if (mxyvysp != 0)
		{
			fitNumYGrids = (int) (graph.height * (1. - YAXIS_YSPACE_PORTION) / mxyvysp);
		}
		else
		{
			fitNumYGrids = 2;
		}
		if (plotSpec.getNumYGrids() > 0)
		{
			maxNumYGrids = plotSpec.getNumYGrids();
		}
		else
		{
			if (maxNumYGrids < 2 || minMaxChanged)
			{
				maxNumYGrids = fitNumYGrids;
			}
		}
		if (maxNumYGrids < 2)
		{
			maxNumYGrids = 2;
		}

		// get skip increment for x-axes labels and tick
		int[] xGridIncrs = new int[numParams];
		for (int p = 0; p < numParams; p++)
		{
			if (plotSpec.isXAxisCombined())
			{
				// Scaler inputs are reloaded on every pass because scale() overwrites them.
				// xUnitVal only ever holds NaN here, so the unit is recomputed each time. With a
				// combined axis every scaler gets the slot 0 limits.
				xaScaler[p].rFixed = xaFixed[0];
				xaScaler[p].rMin = xaMin[0];
				xaScaler[p].rMax = xaMax[0];
				xaScaler[p].unitVal = xUnitVal[0];
			}
			else
			{
				xaScaler[p].rFixed = xaFixed[p];
				xaScaler[p].rMin = xaMin[p];
				xaScaler[p].rMax = xaMax[p];
				xaScaler[p].unitVal = xUnitVal[p];
			}
			xaScaler[p].scaledRange = (double) graph.width;
			xaScaler[p].scale(maxNumXGrids, plotSpec.getNumXGrids() > 0);
			if (xaScaler[p].gOffsets.length > fitNumXGrids)
			{
				// Thins marks that would crowd their labels. 26 offsets with room for 20 labels
				// give an increment of ceil(1.3) = 2, so every second mark is labelled.
				xGridIncrs[p] = (int) Math.ceil(xaScaler[p].gOffsets.length / ((double) fitNumXGrids));
			}
			else
			{
				xGridIncrs[p] = 1;
			}
		}

		// get skip increment for y-axes labels and tick
		int[] yGridIncrs = new int[numParams];
		for (int p = 0; p < numParams; p++)
		{
			if (plotSpec.isYAxisCombined())
			{
				yaScaler[p].rFixed = yaFixed[0];
				yaScaler[p].rMin = yaMin[0];
				yaScaler[p].rMax = yaMax[0];
				yaScaler[p].unitVal = yUnitVal[0];
			}
			else
			{
				yaScaler[p].rFixed = yaFixed[p];
				yaScaler[p].rMin = yaMin[p];
				yaScaler[p].rMax = yaMax[p];
				yaScaler[p].unitVal = yUnitVal[p];
			}
			yaScaler[p].scaledRange = (double) graph.height;
			yaScaler[p].scale(maxNumYGrids, plotSpec.getNumYGrids() > 0);
			if (yaScaler[p].gOffsets.length > fitNumYGrids)
			{
				yGridIncrs[p] = (int) Math.ceil(yaScaler[p].gOffsets.length / ((double) fitNumYGrids));
			}
			else
			{
				yGridIncrs[p] = 1;
			}
		}

		// draw grids
		drawGrids(G, tickW, tickH, fnt, xaysp, yaxsp, xGridIncrs, yGridIncrs);

		// draw title
		drawHistogramLabel(G, lfnt, plotLabelO);

		// draw x and y axis
		drawXLabel(G, fnt, xLabelO);
		drawYLabel(G, fnt, yLabelO);

		// draw legends
		if (plotSpec.isLegendShowed())
		{
			drawLegends(G, tickW, tickH, fnt, xLabelO);
		}

		// set x-axis spacing
		xayspacing = xaysp;

		return lfnt;
	}

	/**
	 * Draws the grids
	 *
	 * @param tickWidth tick width
	 * @param tickHeight tick height
	 * @param xXSpacing xXSpacing
	 * @param yXSpacing yXSpacing
	 * @param xGridIncrs xGridIncrs
	 * @param yGridIncrs yGridIncrs
	 */
	private void drawGrids(Graphics G, int tickWidth, int tickHeight, Font fnt, int xXSpacing, int yXSpacing, int[] xGridIncrs, int[] yGridIncrs)
	{
		// set the font
		FontMetrics fm = this.getFontMetrics(fnt);
		G.setFont(fnt);

		// draw the x-axes
		int tickW = tickWidth;
		int tickH = tickHeight;
		String buff = "";
		int gIndx = 0;
		for (int i = 0; i < xaScaler[0].gOffsets.length; i++)
		{
			// draw the value at this offset
			buff = format(xaScaler[0].rMin + xaScaler[0].gOffsets[i], xNumFormatters[0], plotParams[0].getXDataType());
			int xv = (int) (graph.x + xaScaler[0].rFact * xaScaler[0].gOffsets[i]);
			// Values are left out when bin values are shown, since drawBinLabel writes them under
			// the bars.
			if (gIndx == 0 && !plotParams[0].isBinValueShown())
			{
				G.setColor(plotSpec.getLabelColor());
				G.drawString(buff, xv - (fm.stringWidth(buff) / 2),
						graph.y + graph.height + XAXIS_LABEL_YSPACE_TICKS * tickH + (int) (fm.getHeight() / 2.));
			}
			if (gIndx == 0)
			{
				if (!plotSpec.isXAxisCombined())
				{
					G.setColor(plotParams[0].getLineColor());
				}
				else
				{
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(xv, graph.y + graph.height + tickH, xv, graph.y + graph.height);
			}
			// gIndx cycles through 0..increment-1, and only mark 0 of each cycle gets a value and
			// a tick.
			gIndx = (gIndx + 1) % xGridIncrs[0];
			// The first offset is the left edge, so it draws the y-axis line. Later offsets draw
			// grid lines only when enabled, starting one tick above the bottom so the tick stays
			// visible.
			if (i == 0)
			{
				if (!plotSpec.isYAxisCombined())
				{
					G.setColor(plotParams[0].getLineColor());
				}
				else
				{
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(xv, graph.y + graph.height, xv, graph.y);
			}
			else
			{
				if (plotSpec.isYGridShowed())
				{
					G.setColor(plotSpec.getGridColor());
					G.drawLine(xv, graph.y + graph.height - tickH, xv, graph.y);
				}
			}
		}
		// Extra x axes are stacked below the plot, one xXSpacing apart. With a combined x axis
		// this loop exits at once.
		for (int p = 1; p < numParams; p++)
		{
			if (plotSpec.isXAxisCombined() && p > 0)
			{
				break;
			}
			if (!plotSpec.isXAxisCombined())
			{
				G.setColor(plotParams[p].getLineColor());
			}
			else
			{
				G.setColor(plotSpec.getAxisColor());
			}
			G.drawLine(graph.x, graph.y + graph.height + p * xXSpacing, graph.x + graph.width, graph.y + graph.height + p * xXSpacing);
			buff = "";
			gIndx = 0;
			for (int i = 0; i < xaScaler[p].gOffsets.length; i++)
			{
				// draw the value at this offset
				buff = format(xaScaler[p].rMin + xaScaler[p].gOffsets[i], xNumFormatters[p], plotParams[p].getXDataType());
				int xv = (int) (graph.x + xaScaler[p].rFact * xaScaler[p].gOffsets[i]);
				if (gIndx == 0 && !plotParams[p].isBinValueShown())
				{
					G.setColor(plotSpec.getLabelColor());
					G.drawString(buff, xv - (fm.stringWidth(buff) / 2),
							graph.y + graph.height + p * xXSpacing + XAXIS_LABEL_YSPACE_TICKS * tickH + (int) (fm.getHeight() / 2.));
				}
				if (gIndx == 0)
				{
					if (!plotSpec.isXAxisCombined())
					{
						G.setColor(plotParams[p].getLineColor());
					}
					else
					{
						G.setColor(plotSpec.getAxisColor());
					}
					G.drawLine(xv, graph.y + graph.height + p * xXSpacing + tickH, xv,
							graph.y + graph.height + p * xXSpacing);
				}
				gIndx = (gIndx + 1) % xGridIncrs[p];
			}
		}

		// draw the y-axes
		buff = "";
		gIndx = 0;
		for (int i = 0; i < yaScaler[0].gOffsets.length; i++)
		{
			// draw the value at this offset
			buff = format(yaScaler[0].rMin + yaScaler[0].gOffsets[i], yNumFormatters[0], Integer.class);
			// Screen y grows downward, so offsets are measured down from rMax: offset 0 lands on
			// the plot bottom and the top offset on graph.y.
			int yv = (int) (graph.y + yaScaler[0].rFact * (yaScaler[0].rMax - yaScaler[0].rMin - yaScaler[0].gOffsets[i]));
			if (gIndx == 0)
			{
				G.setColor(plotSpec.getLabelColor());
				G.drawString(buff, graph.x - YAXIS_VAL_XSPACE_TICKS * tickW - fm.stringWidth(buff), yv);
			}
			if (gIndx == 0)
			{
				if (!plotSpec.isYAxisCombined())
				{
					G.setColor(plotParams[0].getLineColor());
				}
				else
				{
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(graph.x - tickW, yv, graph.x, yv);
			}
			gIndx = (gIndx + 1) % yGridIncrs[0];
			if (i == 0)
			{
				if (!plotSpec.isXAxisCombined())
				{
					G.setColor(plotParams[0].getLineColor());
				}
				else
				{
					G.setColor(plotSpec.getAxisColor());
				}
				G.drawLine(graph.x, yv, graph.x + graph.width, yv);
			}
			else
			{
				if (plotSpec.isXGridShowed())
				{
					G.setColor(plotSpec.getGridColor());
					G.drawLine(graph.x + tickW, yv, graph.x + graph.width, yv);
				}
			}
		}
		for (int p = 1; p < numParams; p++)
		{
			if (plotSpec.isYAxisCombined() && p > 0)
			{
				break;
			}
			if (!plotSpec.isYAxisCombined())
			{
				G.setColor(plotParams[p].getLineColor());
			}
			else
			{
				G.setColor(plotSpec.getAxisColor());
			}
			// Extra y axes are stacked left of the plot, one yXSpacing apart, each with its own
			// values and ticks.
			G.drawLine(graph.x - p * yXSpacing, graph.y + graph.height, graph.x - p * yXSpacing, graph.y);
			buff = "";
			gIndx = 0;
			for (int i = 0; i < yaScaler[p].gOffsets.length; i++)
			{
				// draw the value at this offset
				buff = format(yaScaler[p].rMin + yaScaler[p].gOffsets[i], yNumFormatters[p], Integer.class);
				int yv = (int) (graph.y + yaScaler[p].rFact * (yaScaler[p].rMax - yaScaler[p].rMin - yaScaler[p].gOffsets[i]));
				if (gIndx == 0)
				{
					G.setColor(plotSpec.getLabelColor());
					G.drawString(buff, graph.x - p * yXSpacing - YAXIS_VAL_XSPACE_TICKS * tickW - fm.stringWidth(buff), yv);
				}
				if (gIndx == 0)
				{
					if (!plotSpec.isYAxisCombined())
					{
						G.setColor(plotParams[p].getLineColor());
					}
					else
					{
						G.setColor(plotSpec.getAxisColor());
					}
					G.drawLine(graph.x - p * yXSpacing - tickW, yv, graph.x - p * yXSpacing, yv);
				}
				gIndx = (gIndx + 1) % yGridIncrs[p];
			}
		}
	}

	/**
	 * Draws the histogram label
	 *
	 * @param plotLabelO plotLabelO
	 * @param lfnt label font
	 */
	private void drawHistogramLabel(Graphics G, Font lfnt, int plotLabelO)
	{
		// get the label
		String label = plotSpec.getHistogramLabel();
		if (label == null || label.trim().length() == 0)
		{
			return;
		}
		FontMetrics lfm = this.getFontMetrics(lfnt);

		String buff = label;
		G.setFont(lfnt);
		G.setColor(plotSpec.getLabelColor());

		// make sure length of label is not bigger than graph size
		int mxBuffLen = graph.width;
		buff = getFittedLabel(buff, mxBuffLen, lfm);

		// draw label on screen
		G.drawString(buff, graph.x + (graph.width / 2 - lfm.stringWidth(buff) / 2), graph.y - plotLabelO - (int) (lfm.getHeight() / 2.));
	}

	/**
	 * Draws the x-axis label
	 *
	 * @param xLabelO xLabelO
	 * @param fnt font
	 */
	private void drawXLabel(Graphics G, Font fnt, int xLabelO)
	{
		// get label
		String label = plotSpec.getXLabel();
		if (label == null || label.trim().length() == 0)
		{
			return;
		}
		FontMetrics fm = this.getFontMetrics(fnt);

		String buff = label;
		G.setFont(fnt);
		G.setColor(plotSpec.getLabelColor());

		// make sure length of label is not bigger than graph size
		int mxBuffLen = graph.width;
		buff = getFittedLabel(buff, mxBuffLen, fm);

		// draw label on screen
		G.drawString(buff, graph.x + (graph.width / 2 - fm.stringWidth(buff) / 2), graph.y + graph.height + xLabelO + (int) (fm.getHeight() / 2.));
	}

	/**
	 * Draws the y-axis label
	 *
	 * @param yLabelO yLabelO
	 * @param fnt font
	 */
	public void drawYLabel(Graphics G, Font fnt, int yLabelO)
	{
		// get label
		String label = plotSpec.getYLabel();
		if (label == null || label.trim().length() == 0)
		{
			return;
		}
		FontMetrics fm = this.getFontMetrics(fnt);

		String buff = label;
		AffineTransform fntTransform = new AffineTransform();
		fntTransform.rotate(-Math.PI / 2.);
		G.setFont(fnt.deriveFont(fntTransform));
		G.setColor(plotSpec.getLabelColor());

		// make sure length of label is not bigger than graph size
		int mxBuffLen = graph.height;
		buff = getFittedLabel(buff, mxBuffLen, fm);

		// draw label on screen
		int height = fm.getHeight();
		int offset = 0;
		int ytit = 0;
		// Draws one char at a time in a font turned -90 degrees. It starts at the lower end, the
		// centre plus half the unrotated width, and moves up by each char's width. Fitting uses
		// unrotated metrics against the plot height.
		for (int p = 0; p < buff.length(); p++)
		{
			char ch = buff.charAt(p);
			int width = fm.stringWidth(ch + "");
			if (p == 0)
			{
				ytit = (graph.y + (graph.height / 2 + fm.stringWidth(buff) / 2));
			}
			G.drawString(ch + "", graph.x - yLabelO - (int) (height / 2.), ytit - offset);
			offset += width;
		}
	}

	/**
	 * Draws plot legends
	 *
	 * @param tickWidth tickWidth
	 * @param tickHeight tickHeight
	 * @param xLabelO xLabelO
	 * @param fnt fnt
	 */
	private void drawLegends(Graphics G, int tickWidth, int tickHeight, Font fnt, int xLabelO)
	{
		// get tick sizes and font
		int tickW = tickWidth;
		int tickH = tickHeight;
		Point legendO = new Point(0, 0);
		FontMetrics fm = this.getFontMetrics(fnt);
		int fntH = fm.getHeight();
		G.setFont(fnt);

		// draw the trace legends
		for (int p = 0; p < numParams; p++)
		{
			// draw the trace legend        
			String buff = plotParams[p].getLegendLabel();

			// compute legend offset
			int numDivisions = (((p / LEGENDS_PER_LINE) + 1) * LEGENDS_PER_LINE) <= numParams ? LEGENDS_PER_LINE : numParams % LEGENDS_PER_LINE;
			legendO.x = (p % LEGENDS_PER_LINE) * (graph.width / numDivisions);
			legendO.y = xLabelO + fntH + (LEGEND_XAXIS_LABEL_YSPACE_TICKS * tickH) + (p / LEGENDS_PER_LINE) * (fntH + LEGEND_YSPACE_TICKS * tickH);

			// make sure length of label is not bigger than graph size
			int mxBuffLen = graph.width / numDivisions + fm.stringWidth(" ") - LEGEND_INDENT_XSPACE_TICKS * tickW - LEGEND_SYM_TXT_XSPACE_TICKS * tickW;
			buff = getFittedLabel(buff, mxBuffLen, fm);

			// draw legend label on screen
			G.setColor(plotSpec.getLabelColor());
			G.drawString(buff, graph.x + legendO.x + LEGEND_INDENT_XSPACE_TICKS * tickW + LEGEND_SYM_TXT_XSPACE_TICKS * tickW,
					graph.y + graph.height + legendO.y + (int) (fm.getHeight() / 2.));

			// draw the legend sym
			G.setColor(plotParams[p].getLineColor());
			// draw the symbol
			int symSz = (BASE_SYMBOL_SIZE * Math.max(G.getClipBounds().width, G.getClipBounds().height)) / BASE_GRAPH_MAX_LEN;
			if (symSz < 1)
			{
				symSz = 1;
			}
			if (plotParams[p].getHistogramStyle() == HistogramSpec.Style.FILLED)
			{
				drawFilledRectangle(G, symSz, symSz, graph.x + legendO.x + LEGEND_INDENT_XSPACE_TICKS * tickW,
						graph.y + graph.height + legendO.y);
			}
			else
			{
				drawRectangle(G, symSz, symSz, graph.x + legendO.x + LEGEND_INDENT_XSPACE_TICKS * tickW,
						graph.y + graph.height + legendO.y);
			}
		}
	}

	/**
	 * Draws the histogram bars
	 *
	 * @param lfnt lfnt
	 */
	private void drawParamHistograms(Graphics G, Font lfnt)
	{
		// draw histograms
		int xv2 = 0, xvl = 0, xvh = 0, yv2 = 0;
		// Params are painted last to first, so param 0 ends up on top.
		for (int p = numParams - 1; p >= 0; p--)
		{
			// set color
			G.setColor(plotParams[p].getLineColor());

			// traverse each point for data
			for (int i = 0; i < plotParams[p].getNumPoints(); i++)
			{
				// compute scaled value
				Bin bin = plotParams[p].getXData(i);
				double datai, datal, datah;
				// A null bin is treated as lying at 0 with zero width.
				if (bin != null)
				{
					datai = ((Number) bin.getValue()).doubleValue();
					datal = ((Number) bin.getLower()).doubleValue();
					datah = ((Number) bin.getUpper()).doubleValue();
				}
				else
				{
					datai = 0;
					datal = 0;
					datah = 0;
				}
				// check min-max
				if (datal < xaScaler[p].rMin || datah > xaScaler[p].rMax)
				{
					continue;
				}

				xv2 = (int) (graph.x + ((datai - xaScaler[p].rMin) * xaScaler[p].rFact));
				xvl = (int) (graph.x + ((datal - xaScaler[p].rMin) * xaScaler[p].rFact));
				xvh = (int) (graph.x + ((datah - xaScaler[p].rMin) * xaScaler[p].rFact));
				yv2 = (int) (graph.y + graph.height - ((plotParams[p].getYData(i) - yaScaler[p].rMin) * yaScaler[p].rFact));

				// fill the rectanlge
				if (plotParams[p].getHistogramStyle() == HistogramSpec.Style.FILLED)
				{
					// Bars wider than 2 px lose 2 px so adjacent bins stay visibly apart. The
					// height runs from the bar top down to the plot bottom.
					G.drawRect(xvl, yv2, xvh - xvl > 2 ? xvh - xvl - 2 : xvh - xvl, graph.y + graph.height - yv2);
					G.fillRect(xvl, yv2, xvh - xvl > 2 ? xvh - xvl - 2 : xvh - xvl, graph.y + graph.height - yv2);
				}
				else
				{
					G.drawRect(xvl, yv2, xvh - xvl > 2 ? xvh - xvl - 2 : xvh - xvl, graph.y + graph.height - yv2);
				}

				// draw the bin label
				if (plotParams[p].isBinValueShown())
				{
					// The room given to the bin label is the bar width times sin 45 degrees,
					// matching its rotated height.
					drawBinLabel(p, xNumFormatters[p] != null ? format(datai, xNumFormatters[p], plotParams[p].getXDataType()) : datai + "", xv2,
							graph.y + graph.height, G, lfnt, (xvh - xvl) * Math.sin(Math.PI / 4.));

					// set color
					G.setColor(plotParams[p].getLineColor());
				}

				// repaint
				repaint();                   
			}
		}
	}

	/**
	 * Returns fitted label
	 *
	 * @param labelIn labelIn
	 * @param mxLabelLen mxLabelLen
	 * @param fm fm
	 */
	private String getFittedLabel(String labelIn, int mxLabelLen, FontMetrics fm)
	{
		String label = labelIn;
		String leftLabel = label.substring(0, label.length() / 2);
		String rightLabel = label.substring(label.length() / 2, label.length());
		// Shortens from the middle: one char from the end of the left half, then, if still too
		// wide, one from the start of the right half, joined by "...". A label that already fits
		// is returned unchanged. The zero-width test stops the loop when the metrics report no
		// width.
		while (0 < fm.stringWidth(label) && fm.stringWidth(label) > mxLabelLen)
		{
			if (leftLabel.length() == 0 && rightLabel.length() == 0)
			{
				break;
			}
			if (leftLabel.length() > 0)
			{
				leftLabel = leftLabel.substring(0, leftLabel.length() - 1);
			}
			label = leftLabel + "..." + rightLabel;
			if (rightLabel.length() > 0 && 0 < fm.stringWidth(label) && fm.stringWidth(label) > mxLabelLen)
			{
				rightLabel = rightLabel.substring(1, rightLabel.length());
			}
			label = leftLabel + "..." + rightLabel;
		}
		return label;
	}

	/**
	 * Draws a cross at a specified position.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a half side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawCross(Graphics g, int size, int x, int y)
	{
		// The stroke ends one pixel further at the lower end.
		g.drawLine(x - size, y - size, x + size + 1, y + size + 1);
		g.drawLine(x + size, y - size, x - size - 1, y + size + 1);
	}

	/**
	 * Draws a triangle at a specified position.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x, y - size - 1, x - size, y + size - 1);
		g.drawLine(x - size, y + size - 1, x + size, y + size - 1);
		g.drawLine(x + size, y + size - 1, x, y - size - 1);
	}

	/**
	 * Draws a rectangle at a specified position.
	 *
	 * @param g the Graphics to draw on.
	 * @param width the width (in pixel).
	 * @param height the height (in pixel).
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawRectangle(Graphics g, int width, int height, int x, int y)
	{
		// The box lies left of x and below y, so its right edge is at x.
		g.drawRect(x - width, y + height, width, height);
	}

	/**
	 * Draws a filled rectangle at a specified position.
	 *
	 * @param g the Graphics to draw on.
	 * @param width the width (in pixel).
	 * @param height the height (in pixel).
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawFilledRectangle(Graphics g, int width, int height, int x, int y)
	{
		g.drawRect(x - width, y + height, width, height);
		g.fillRect(x - width, y + height, width, height);
	}

	/**
	 * Draws a diamond at a specified position.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a half side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawDiamond(Graphics g, int size, int x, int y)
	{
		g.drawLine(x, y - size, x - size, y);
		g.drawLine(x - size, y, x, y + size);
		g.drawLine(x, y + size, x + size, y);
		g.drawLine(x + size, y, x, y - size);
	}

	/**
	 * Draws a circle at a specified position.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of the circle.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawCircle(Graphics g, int size, int x, int y)
	{
		// x and y are the top-left corner of the bounding box, not the centre.
		g.drawArc(x, y, size, size, 0, 360);
	}

	/**
	 * Draws a triangle at a specified position. The triangle points left.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawLRotatedTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x - size, y, x + size, y - size);
		g.drawLine(x + size, y - size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y);
	}

	/**
	 * Draws a triangle at a specified position. The triangle points down.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawInvertedTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x, y + size, x - size, y - size);
		g.drawLine(x - size, y - size, x + size, y - size);
		g.drawLine(x + size, y - size, x, y + size);
	}

	/**
	 * Draws a triangle at a specified position. The triangle points right.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawRRotatedTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x + size, y, x - size, y - size);
		g.drawLine(x - size, y - size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y);
	}

	/**
	 * Draws a triangle at a specified position. The triangle is oriented to the
	 * lower left corner.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawLLCornerTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x - size, y - size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y - size);
	}

	/**
	 * Draws a triangle at a specified position. The triangle is oriented to the
	 * lower right corner.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawLRCornerTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x + size, y - size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y - size);
	}

	/**
	 * Draws a triangle at a specified position. The triangle is oriented to the
	 * upper left corner.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawULCornerTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x - size, y - size, x - size, y + size);
		g.drawLine(x - size, y + size, x + size, y - size);
		g.drawLine(x + size, y - size, x - size, y - size);
	}

	/**
	 * Draws a triangle at a specified position. The triangle is oriented to the
	 * upper right corner.
	 *
	 * @param g the Graphics to draw on.
	 * @param size the size (in pixel) of a side.
	 * @param x the x position.
	 * @param y the y position.
	 */
	void drawURCornerTriangle(Graphics g, int size, int x, int y)
	{
		g.drawLine(x + size, y - size, x + size, y + size);
		g.drawLine(x + size, y + size, x - size, y - size);
		g.drawLine(x - size, y - size, x + size, y - size);
	}

	/**
	 * This method is invoked when the mouse is moved
	 */
	public void mouseMoved(MouseEvent e)
	{
	}

	/**
	 * This method is invoked when the mouse is dragged
	 */
	public void mouseDragged(MouseEvent e)
	{
	}

	/**
	 * This method is invoked when the mouse is pressed
	 */
	public void mousePressed(MouseEvent e)
	{
	}

	/**
	 * This method is invoked when the mouse is released
	 */
	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * This method is invoked when the mouse is clicked
	 */
	public void mouseClicked(MouseEvent e)
	{
		// get point under measure
		Point p = e.getPoint();

		// make sure point within graph
		Rectangle rect = new Rectangle(graph.x, graph.y, graph.width, graph.height);
		if (rect.contains(p.x, p.y))
		{
			// get named container
			HistogramPanelWithStatusBar cont = getHistogramWindow();

			// get data
			ArrayList<Bin> bins = new ArrayList<Bin>();
			ArrayList<Integer> freqs = new ArrayList<Integer>();
			ArrayList<Integer> binIDs = new ArrayList<Integer>();
			ArrayList<Integer> traceIDs = new ArrayList<Integer>();
			getDataAtPoint(p, bins, freqs, binIDs, traceIDs);

			// display data on statusbar
			if (bins.size() > 0)
			{
				String s = "";
				Bin bin = null;
				Integer freq = null;
				String low = "", high = "", val = "", fStr = "";

				for (int i = 0; i < bins.size(); i++)
				{
					bin = bins.get(i);
					freq = freqs.get(i);

					low = xNumFormatters[traceIDs.get(i).intValue()] != null
							? format(((Number) bin.getLower()).doubleValue(), xNumFormatters[traceIDs.get(
									i).intValue()], plotParams[traceIDs.get(i).intValue()].getXDataType()) : bin.getLower() + "";
					high = xNumFormatters[traceIDs.get(i).intValue()] != null
							? format(((Number) bin.getUpper()).doubleValue(), xNumFormatters[traceIDs.get(
									i).intValue()], plotParams[traceIDs.get(i).intValue()].getXDataType()) : bin.getUpper() + "";
				val = xNumFormatters[traceIDs.get(i).intValue()] != null
							? format(((Number) bin.getValue()).doubleValue(), xNumFormatters[traceIDs.get(
									i).intValue()], plotParams[traceIDs.get(
									i).intValue()].getXDataType()) : bin.getValue() + "";
					fStr = yNumFormatters[traceIDs.get(i).intValue()] != null
									? format(freq.intValue(), yNumFormatters[traceIDs.get(i).intValue()],
											Integer.class) : freq + "";

					s = s + "Trace " + traceIDs.get(i) + ":Bin " + binIDs.get(i) + " (" + low + ", " + high + ", " + val + "):Freq=" + fStr + ";";
				}
				// Text is shown only when the panel sits inside a HistogramPanelWithStatusBar.
				if (!s.equals("") && cont != null)
					{
					cont.setStatusBarText("Selected Data : " + s);
					}
				}
			}
			}

	/**
	 * Returns tooltip text
	 */
	public String getToolTipText(MouseEvent e)
	{
		// get point under measure
		Point p = e.getPoint();

		// make sure point within graph
		Rectangle rect = new Rectangle(graph.x, graph.y, graph.width, graph.height);
		String s = "";
		// The constructor's empty tooltip text registers the panel for tooltips, so this method is
		// consulted. The result is empty when no bin is under the pointer.
		if (rect.contains(p.x, p.y))
			{
			// get data
			ArrayList<Bin> bins = new ArrayList<Bin>();
			ArrayList<Integer> freqs = new ArrayList<Integer>();
			ArrayList<Integer> binIDs = new ArrayList<Integer>();
			ArrayList<Integer> traceIDs = new ArrayList<Integer>();
			getDataAtPoint(p, bins, freqs, binIDs, traceIDs);

			// build the tooltip text
			if (bins.size() > 0)
				{
				Bin bin = null;
				Integer freq = null;
				String low = "", high = "", val = "", fStr = "";

				s = "<html>";
				for (int i = 0; i < bins.size(); i++)
					{
					bin = bins.get(i);
					freq = freqs.get(i);

					low = xNumFormatters[traceIDs.get(i).intValue()] != null
							? format(((Number) bin.getLower()).doubleValue(), xNumFormatters[traceIDs.get(
									i).intValue()], plotParams[traceIDs.get(i).intValue()].getXDataType()) : bin.getLower() + "";
					high = xNumFormatters[traceIDs.get(i).intValue()] != null
							? format(((Number) bin.getUpper()).doubleValue(), xNumFormatters[traceIDs.get(
									i).intValue()], plotParams[traceIDs.get(i).intValue()].getXDataType()) : bin.getUpper() + "";
				val = xNumFormatters[traceIDs.get(i).intValue()] != null
							? format(((Number) bin.getValue()).doubleValue(), xNumFormatters[traceIDs.get(
									i).intValue()], plotParams[traceIDs.get(
									i).intValue()].getXDataType()) : bin.getValue() + "";
					fStr = yNumFormatters[traceIDs.get(i).intValue()] != null
								? format(freq.intValue(), yNumFormatters[traceIDs.get(i).intValue()],
										Integer.class) : freq + "";

					s = s + "Trace " + traceIDs.get(i) + ":Bin " + binIDs.get(i) + " (" + low + ", " + high + ", " + val + "):Freq=" + fStr + "<br>";
				}
				s = s + "</html>";
				}
			}
		return s;
			}

	/**
	 * This method is invoked when the mouse is entered
	 */
	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * This method is invoked when the mouse is exited
	 */
	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * This method is invoked when an action occurs
	 */
	public void actionPerformed(ActionEvent e)
	{
	}

	/**
	 * Sets parameters
	 */
	public void set(HistogramSpec spec)
	{
		// reset scale
		plotSpec = spec;

		// create plot parameters
		ArrayList<HistogramParam> specHistogramParams = plotSpec.getHistogramParams();
		numParams = specHistogramParams.size();
		plotParams = new HistogramParam[numParams];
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
		yNumFormatters = new NumberFormat[numParams];

		// reset scaler
		for (int i = 0; i < numParams; i++)
			{
			plotParams[i] = specHistogramParams.get(i);
			xaScaler[i] = new Scaler();
			// A NaN unit lets the scaler derive one. Limits stay 0 until resetMinMax runs, and the
			// scaler then widens them to -0.1..0.1.
			xUnitVal[i] = Double.NaN;
			yaScaler[i] = new Scaler();
			yUnitVal[i] = Double.NaN;
			xNumFormatters[i] = null;
			try
				{
				xNumFormatters[i] = EncodingFormatter.newInstance("NUMBER");
				}
			catch (Throwable t)
				{
				}
			yNumFormatters[i] = null;
			try
				{
				yNumFormatters[i] = NumberFormat.getIntegerInstance();
				}
			catch (Throwable t)
				{
				}
			}

		// set background
		setBackground(plotSpec.getBackgroundColor());
			}

	/**
	 * Returns the HistogramParams
	 */
	public HistogramParam[] getHistogramParams()
	{
		return plotParams;
	}

	/**
	 * Returns the HistogramParam at that index
	 */
	public HistogramParam getHistogramParam(int indx)
	{
		// Returns null for an out-of-range index or before set() has run.
		try
			{
			return plotParams[indx];
			}
		catch (Throwable t)
			{
			return null;
			}
	}

	/**
	 * Returns the HistogramSpec
	 */
	public HistogramSpec getHistogramSpec()
	{
		return plotSpec;
	}

	/**
	 * Format
	 */
	private String format(double val, EncodingFormatter formatter, Class<?> dataType)
	{
		// Casts the value to the param's x data type before formatting.
		return formatter.format(UserToolkit.cast(Double.valueOf(val), dataType));
	}

	/**
	 * Format
	 */
	private String format(double val, NumberFormat formatter, Class<?> dataType)
	{
		// dataType is not used. The y formatters are integer instances, so fractional values print
		// rounded.
		return formatter.format(val);
	}

	/**
	 * Gets data at point
	 */
	private void getDataAtPoint(Point p, ArrayList<Bin> bins, ArrayList<Integer> freqs, ArrayList<Integer> binIDs, ArrayList<Integer> traceIDs)
	{
		// get the x offset within the graph
		int x = p.x - graph.x;
		// get param
		Bin bin = null;
		int i = 0, numPts = 0;
		int j = 0;
		// Reads the list from plotSpec, whose order matched plotParams and the scalers when set()
		// ran.
		ArrayList<HistogramParam> params = plotSpec.getHistogramParams();
		HistogramParam param = null;
		for (j = 0; j < params.size(); j++)
			{
			param = params.get(j);
		// get number of points
		numPts = param.getNumPoints();
			// Converts the pixel offset back to a data value: 120 px at 2.96 px per unit past rMin
			// -10 is about 30.5.
			double val = x / xaScaler[j].rFact;
			val += xaScaler[j].rMin;
			i = 0;
			while (i < numPts)
				{
			bin = param.getXData(i);
				// Bounds are inclusive at both ends, so a value on a shared edge matches the
				// lower-indexed bin. Only the first match per trace is kept, and the click's y
				// position is not checked.
				if (bin != null && val >= ((Number) bin.getLower()).doubleValue() && val <= ((Number) bin.getUpper()).doubleValue())
					{
					bins.add(bin);
					freqs.add(Integer.valueOf(param.getYData(i)));
					binIDs.add(Integer.valueOf(i));
					traceIDs.add(Integer.valueOf(j));
					break;
					}
				else
					{
					i++;
				}
			}
			}
		}

	/**
	 * Draws the bin label data
	 */
	private void drawBinLabel(int trace, String label, int x, int y, Graphics G, Font baseFont, double height)
	{
		// get font
		FontMetrics fm = this.getFontMetrics(baseFont);
		Font gFnt = G.getFont();
		int sz = baseFont.getSize();
		int sz2 = sz;
		// The font shrinks in proportion to the room: size 12 with a 16 px metric height and 8 px
		// of room gives 6, never below 1.
		if (height < fm.getHeight())
			{
			sz2 = (int) Math.floor(sz * height / fm.getHeight());
			if (sz2 < 1)
				{
			sz2 = 1;
		}
			}

		// create font
		Font fnt = new Font(plotSpec.getFontFamily(), plotSpec.getFontStyle(), sz2);
		AffineTransform fntTransform = new AffineTransform();
		fntTransform.rotate(-Math.PI / 4.);
		Font fntTmp = fnt.deriveFont(fntTransform);
		fm = this.getFontMetrics(fntTmp);

		// draw label on screen
		int x0 = x - (int) Math.ceil(fm.stringWidth(label) * Math.cos(Math.PI / 4.));
		int y0 = y + (int) Math.ceil(fm.stringWidth(label) * Math.sin(Math.PI / 4.)) + XAXIS_LABEL_YSPACE_TICKS + fm.getHeight();
		// With separate x axes each trace's labels sit under that trace's own axis.
		if (!plotSpec.isXAxisCombined())
			{
		y0 += trace * xayspacing;
			}

		// write the label
		G.setFont(fntTmp);
		G.setColor(plotSpec.getLabelColor());
		G.drawString(label, x0, y0);
		// Restores the caller's font, since the bar loop keeps drawing with G.
		G.setFont(gFnt);
	}

	/**
	 * Returns x-axis label spacing assuming trace data consists of bins for x
	 * axis
	 */
	private int getXAYSpacing(String longLabel, Font baseFont)
	{
		// compute scaled value
		int xl = (int) (graph.x + xaScaler[0].rMin * xaScaler[0].rFact);
		int xh = (int) (graph.x + xaScaler[0].rMax * xaScaler[0].rFact);
		// One bin slot is the axis width divided by the bin count plus two, times sin 45 degrees.
		// The label font shrinks to fit it.
		double height = ((xh - xl) * 1.) / (plotParams[0].getNumBins() + 2) * Math.sin(Math.PI / 4.);
		FontMetrics fm = this.getFontMetrics(baseFont);
		if (plotParams[0].getNumPoints() > 0)
			{
			int sz = baseFont.getSize();
			int sz2 = sz;
			if (height < fm.getHeight())
				{
				sz2 = (int) Math.floor(sz * height / fm.getHeight());
				if (sz2 < 1)
					{
			sz2 = 1;
		}
			}

			// create font
			Font fnt = new Font(plotSpec.getFontFamily(), plotSpec.getFontStyle(), sz2);
			AffineTransform fntTransform = new AffineTransform();
			fntTransform.rotate(-Math.PI / 4.);
			fm = this.getFontMetrics(fnt.deriveFont(fntTransform));

			// compute the spacing of the rotated label
			return (int) Math.ceil(fm.stringWidth(longLabel) * Math.cos(Math.PI / 4.)) + XAXIS_LABEL_YSPACE_TICKS + fm.getHeight();
				}
				else
			{
			// With no points, only one line of text is reserved.
			return XAXIS_LABEL_YSPACE_TICKS + fm.getHeight();
			}
		}
	
	/**
	 * Returns HistogramWindow
	 */
	private HistogramPanelWithStatusBar getHistogramWindow()
			{
		// Walks up the parents; returns null when there is no such ancestor.
		Component p = this.getParent();
		while (p != null)
			{
			if (p instanceof HistogramPanelWithStatusBar)
			{
				break;
			}
			p = p.getParent();
			}
		if (p == null)
			{
			return null;
			}
		else
			{
		return (HistogramPanelWithStatusBar) p;
			}
			}

	/**
	 * The Scaler class
	 */
	public class Scaler
	{
		// instance data
		/**
		 * the rFixed flag for the scale
		 */
		public boolean rFixed = false;

		/**
		 * unit value of the scale
		 */
		public double unitVal = Double.NaN;

		/**
		 * the scaled range
		 */
		public double scaledRange = Double.NaN;

		/**
		 * the grid offset values
		 */
		public double[] gOffsets = null;

		/**
		 * the relative factor for the scale
		 */
		public double rFact = Double.NaN;

		/**
		 * the minimum unscaled value
		 */
		public double rMin = Double.NaN;

		/**
		 * the maximum unscaled value
		 */
		public double rMax = Double.NaN;

		/**
		scale

		@param maxNumPrefGrids 	maximum preferred number of grids
		 */
		private void scale(int maxNumPrefGrids, boolean maxNumPrefGridsUsed)
		{
			// compute the number of grids
			int maxNumGrids = maxNumPrefGrids;
			// At least two marks are needed, because the selection rate divides by maxNumGrids -
			// 1. scale() rewrites rMin, rMax, unitVal, gOffsets and rFact, so callers reload rMin,
			// rMax and unitVal before every call.
			if (maxNumGrids < 2)
			{
				maxNumGrids = 2;
			}

			// compute the minimum and maximum scaled values      
			boolean rSmall = false;
			double range = rMax - rMin;
			// Ranges narrower than MIN_AXIS_RANGE, including min equal to max, are widened on each
			// side by one power of ten below the midpoint's magnitude. 50..50 becomes 49..51. A
			// midpoint of 0 uses 10^-1, giving -0.1..0.1.
			if (range < MIN_AXIS_RANGE)
			{
				// compute the power
				double pwr = 0;
				double rMid = Math.abs((rMax + rMin) / 2.);
				pwr = (rMid != 0) ? Math.floor(Math.log(rMid) / Math.log(10)) : 0;
				pwr -= 1;

				// normals values
				double tmpVal = Math.pow(10, pwr);
				rMin -= tmpVal;
				rMax += tmpVal;
				rSmall = true;
			}

			// compute the unit values
			if (Double.isNaN(unitVal))
			{
				// compute the unit value and resets the min and max
				range = rMax - rMin;
				if (rFixed)
				{
					// A fixed range is split exactly into maxNumGrids - 1 intervals, so its ends
					// stay where they were set.
					unitVal = range / (maxNumGrids - 1);
				}
				else
				{
					if (rSmall)
					{
						unitVal = range / 2.;
					}
					else
					{
						// compute the power
						double pwr = Math.floor(Math.log(range) / Math.log(10));
						pwr -= 1;
						unitVal = Math.pow(10, pwr);
					}
				}
			}

			// reset rounded min and rounded max values
			long indxMin = (rFixed || rSmall) ? 0 : (long) Math.floor(rMin / unitVal);
			rMin = (rFixed || rSmall) ? rMin : indxMin * unitVal;

			long indxMax = (rFixed || rSmall) ? (long) (range / unitVal) : (long) Math.ceil(rMax / unitVal);
			rMax = (rFixed || rSmall) ? rMax : indxMax * unitVal;

			// compute the preferred number of grids and offset values
			int numPrefGrids = (int) (indxMax - indxMin + 1);
			// When the caller forces the grid count, the one-mark-per-unit layout is skipped even
			// if every unit would fit.
			if (numPrefGrids <= maxNumGrids && !maxNumPrefGridsUsed)
			{
				// use a grid mark for every unit value
				gOffsets = new double[numPrefGrids];
				for (int i = 0; i < numPrefGrids; i++)
				{
					gOffsets[i] = i * unitVal;
				}
			}
			else
			{
				// populate a cluster of grid mark indexes instead
				double selectionRate = (numPrefGrids - 1) / ((double) (maxNumGrids - 1));
				// Widens the index range one step at a time, alternating below (even count) and
				// above (odd count), until the intervals divide evenly among the grid marks. With
				// 26 marks and at most 10: 27 marks give 26/9, 28 give 27/9 = 3. So indxMin drops
				// by one, indxMax rises by one, and every third unit gets a mark.
				while (!UserMath.isInteger(selectionRate))
				{
					// widen the index range until an integer number of
					// intervals is selected for the grid marks
					numPrefGrids++;
					if ((numPrefGrids % 2) == 0)
					{
						indxMin--;
					}
					else
					{
						indxMax++;
			}
					selectionRate = (numPrefGrids - 1) / ((double) (maxNumGrids - 1));
				}

				gOffsets = new double[maxNumGrids];
				for (int i = 0; i < maxNumGrids; i++)
				{
					gOffsets[i] = i * selectionRate * unitVal;
				}
			}

			// make sure the minimums are zero based after all the numerical computations
			double tmpVal = rMin;
			// Rebases rMin and rMax on the final index range so that gOffsets, which are measured
			// from rMin, line up with the data. Continuing with unit 10, rMin becomes -10 and rMax
			// 260. That range of 270 equals the last offset, 9 * 3 * 10.
			rMin = (rFixed || rSmall) ? tmpVal + indxMin * unitVal : indxMin * unitVal;
			rMax = (rFixed || rSmall) ? tmpVal + indxMax * unitVal : indxMax * unitVal;
			range = rMax - rMin;

			// compute the relative factor
			rFact = scaledRange / range;
	}
}
}
