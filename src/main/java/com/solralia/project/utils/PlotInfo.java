/*
 * Holds the settings of one plot: plot-wide attributes such as font, label color, legend and axis
 * labels, and a list of per-trace TraceSpec objects addressed by trace index. Most accessors take
 * a trace index tIndx, a parameter index pIndx, or both. tIndx selects an element of traceSpecs,
 * and pIndx is switched on Plot.INDEP or Plot.DEP to reach the independent or dependent form of a
 * setting; setters ignore any other value and getters answer it with a fixed fallback. Traces are
 * created by addTraces, which clones the last existing spec and picks a color, or are appended by
 * addTrace after a duplicate check. A separate counter, maxNumTraces, is kept beside the list and
 * bounds the trace loop in clonePlotInfo, which rebuilds a copy through the public setters, while
 * copyTraceSpecs overwrites this object's specs from another one of equal size.
 */
package com.solralia.project.utils;

import com.solralia.gui.utils.UIConstants;
import com.solralia.model.Plot;
import com.solralia.plot.PlotSpec;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

/**
 * Stores preference, state, and presentation information for a plot window.
 */
public class PlotInfo {

    /**
     * Default for labelFont, so every new PlotInfo starts with a plain 14-point Serif font.
     */
    public static final Font PREF_FONT = new Font("Serif", Font.PLAIN, 14);

    //generic plot attributes
    private Font labelFont = PREF_FONT;
    /**
     * Returned by both getPlotLabelColor and getLabelColor; setPlotLabelColor ignores null while
     * setLabelColor stores any value.
     */
    private Color labelColor = Color.black;

    //trace specs, up to maxNumTraces
    private int maxNumTraces;
    /**
     * Also the upper bound of the pIndx loops in clonePlotInfo; the no-argument constructor sets
     * it to 2.
     */
    private int maxNumParams; //maximum number of parameters accepted by a trace
    /**
     * Per-trace settings indexed by tIndx; maxNumTraces follows its size only through
     * addTraces(int) and removeTrace, since addTrace and setTraceSpecs leave the counter
     * unchanged.
     */
    private ArrayList<TraceSpec> traceSpecs = new ArrayList<>();

    //Param-specific attributes. 0 is independent variable, 1 is dependent variable.
    private boolean depParamCombined = true;
    /**
     * These flags and grid counts are chosen by pIndx in setParamAttribCombined and
     * setParamAttribNumGrids and live on this object, so one value applies to every trace instead
     * of being stored per TraceSpec.
     */
    private boolean indepParamCombined = true;
    private int depParamNumGrids = 0;
    private int indepParamNumGrids = 0;

    //other attributes
    private boolean plotAttribLegendShowed = true;
    private boolean plotAttribSymbolUsed = true;
    private boolean plotAttribLabelAuto = true;
    /**
     * Empty strings rather than null, so getPlotAttribPlotLabel and getPlotAttribXLabel return a
     * non-null String until a setter stores null.
     */
    private String plotAttribPlotLabel = "";
    private String depAxisLabel = "";
    private String indepAxisLabel = "";

    /**
     * Starts with no traces and two parameters; the traceSpecs list itself already exists from its
     * field initializer.
     */
    public PlotInfo() {
        maxNumParams = 2;
        maxNumTraces = 0;
    }

    /**
     * Calls this() first for the defaults, then overrides maxNumParams and lets addTraces raise
     * maxNumTraces from 0 to maxNumTracesIn. The list is empty at that point, so every created
     * spec is a fresh TraceSpec: (3, 2) gives three traces colored blue, red and the palette color
     * picked by the scan in addTraces.
     */
    public PlotInfo(int maxNumTracesIn, int maxNumParamsIn) {
        this();
        maxNumParams = maxNumParamsIn;
        this.addTraces(maxNumTracesIn);
    }

    //removes a trace from the specs. does not care if the plot is showing a trace
    public void removeTrace(int n) {

        // An index outside 0..size-1 is ignored, so the counter drops only when a spec was really
        // removed; specs after n shift down by one index.
        int numTraces = traceSpecs.size();

        if (n >= 0 && n < numTraces) {
            traceSpecs.remove(n);
            maxNumTraces--;
        }
    }

    //n represents how many new traces to add to the plot
    //does not care if a trace is showing on a plot
    public void addTraces(int n) {

        // A zero or negative n changes the counter by n and adds no specs, because the loop below
        // does not run.
        maxNumTraces += n;

        //duplicate the previous trace values
        TraceSpec spec = null;
        TraceSpec copySpec = null;
        // Palette for the third and later traces; cIndx walks it and keeps its position across
        // passes of the loop below, so traces added in one call continue the same walk.
        Color[] colors = UIConstants.UserColor.colors();
        int cIndx = 0;

        // The template is taken once, before the loop, so all n new specs clone the same last
        // pre-existing spec rather than each other; with an empty list there is no template.
        if (traceSpecs.size() > 0)
            copySpec = traceSpecs.get(traceSpecs.size() - 1);

        for (int i = 0; i < n; i++) {

            // Reset each pass so that a failed clone falls through to a fresh TraceSpec instead of
            // reusing the object from the previous pass.
            spec = null;
            if (copySpec != null) {
                try {
                    // The clone inherits the template's settings, but its color is overwritten
                    // below, so only the non-color attributes carry over.
                    spec = (TraceSpec) copySpec.clone();
                } catch (CloneNotSupportedException ignore) {
                    spec = null;
                }
            }

            // Covers both an empty starting list and a clone that threw
            // CloneNotSupportedException.
            if (spec == null) {
                spec = new TraceSpec();
            }

            // The spec is added before its color is chosen, so sIndx is its own position and the
            // scan below reads only the colors of the traces before it.
            traceSpecs.add(spec);

            int sIndx = traceSpecs.size() - 1;

            //set the default colors
            if (sIndx == 0)
                spec.setColor(Color.BLUE);
            else if (sIndx == 1)
                spec.setColor(Color.RED);
            else {
                // Single pass over the earlier traces: whenever trace j already has the current
                // palette color, cIndx moves one step, wrapping with the modulo. Example: traces 0
                // and 1 are blue and red and trace 2 has colors[0]; if neither blue nor red equals
                // colors[0], adding trace 3 hits a match at j == 2, moves cIndx to 1 and uses
                // colors[1].
                for (int j = 0; j < sIndx; j++) {
                    if (this.getTraceAttribTraceColor(j).equals(colors[cIndx])) {
                        cIndx = (cIndx + 1) % colors.length;
                    }
                }
                spec.setColor(colors[cIndx]);
            }
        }
    }

    /**
     * Adds each trace through addTrace and returns true only if every one was accepted. Because &&
     * short-circuits, once one trace is refused (null or a duplicate) the remaining ones are not
     * attempted at all. An empty list returns true.
     */
    public boolean addTraces(ArrayList<TraceSpec> traces) {
        boolean added = true;
        for (TraceSpec trace : traces) {
            added = added && this.addTrace(trace);
        }
        return added;
    }

    /**
     * Appends the caller's own object and leaves maxNumTraces unchanged; it returns false, with
     * the list untouched, for null or when isSameTrace matches any existing spec.
     */
    public boolean addTrace(TraceSpec trace) {

        if (trace != null) {

            //verify that the specifications do not correspond to an existing trace
            for (TraceSpec spec : traceSpecs) {
                if (spec.isSameTrace(trace))
                    return false;
            }

            //its ok---add it in.
            traceSpecs.add(trace);
            return true;
        } else {
            return false;
        }
    }

    //************************************************************
    //************************************************************ /Functions and Methods
    //************************************************************
    public int getMaxNumTraces() {
        // Counter kept by addTraces(int), removeTrace and setMaxNumTraces; after addTrace or
        // setTraceSpecs it can differ from getTraceSpecs().size().
        return maxNumTraces;
    }

    public int getMaxNumParams() {
        return maxNumParams;
    }

    //************************************************************ /Trace Properties
    public void setTraceDataSet(Object val, int tIndx
    ) throws IndexOutOfBoundsException {
        // Trace-only accessors pass tIndx straight to ArrayList.get, so an index outside 0..size-1
        // throws the declared IndexOutOfBoundsException.
        traceSpecs.get(tIndx).setDataSet(val);
    }

    public Object getTraceDataSet(int tIndx
    ) throws IndexOutOfBoundsException {
        return traceSpecs.get(tIndx).getDataSet();
    }

    /**
     * Pattern shared by the tIndx/pIndx setters: the switch picks the independent or dependent
     * setter on the chosen TraceSpec. Any other pIndx lands in default and does nothing, and
     * because get(tIndx) sits inside the cases, tIndx is not checked at all in that case.
     */
    public void setTraceDataCorrModel(Object val, int tIndx, int pIndx)
            throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepCorrModel(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepCorrModel(val);
                break;
            default:
                break;
        }
    }

    /**
     * Getters of this form return a fixed fallback for any pIndx other than Plot.INDEP or
     * Plot.DEP: null here and for phase and param, false for the flags, NaN for min and max, and 4
     * for decimal digits.
     */
    public Object getTraceDataCorrModel(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).getIndepCorrModel();
            case Plot.DEP:
                return traceSpecs.get(tIndx).getDepCorrModel();
            default:
                return null;
        }
    }

    public void setTraceDataPhase(Object val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepPhase(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepPhase(val);
                break;
            default:
                break;
        }
    }

    public Object getTraceDataPhase(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).getIndepPhase();
            case Plot.DEP:
                return traceSpecs.get(tIndx).getDepPhase();
            default:
                return null;
        }
    }

    public void setTraceDataParam(Object val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepParam(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepParam(val);
                break;
            default:
                break;
        }
    }

    public Object getTraceDataParam(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).getIndepParam();
            case Plot.DEP:
                return traceSpecs.get(tIndx).getDepParam();
            default:
                return null;
        }
    }

    /**
     * Unlike the per-trace settings, this writes a field of this object, and an unknown pIndx
     * leaves both flags as they were.
     */
    public void setParamAttribCombined(boolean val, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                indepParamCombined = val;
                break;
            case Plot.DEP:
                depParamCombined = val;
                break;
            default:
                break;
        }
    }

    public boolean isParamAttribCombined(int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return indepParamCombined;
            case Plot.DEP:
                return depParamCombined;
            default:
                return false;
        }
    }

    public void setParamAttribNumGrids(int val, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                indepParamNumGrids = val;
                break;
            case Plot.DEP:
                depParamNumGrids = val;
                break;
            default:
                break;
        }
    }

    /**
     * Falls back to 0 for an unknown pIndx, the same value both grid fields start with.
     */
    public int getParamAttribNumGrids(int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return indepParamNumGrids;
            case Plot.DEP:
                return depParamNumGrids;
            default:
                return 0;
        }
    }

    public void setParamAttribScaleAuto(boolean val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepParamScaleAuto(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepParamScaleAuto(val);
                break;
            default:
                break;
        }
    }

    public boolean isParamAttribScaleAuto(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).isIndepParamScaleAuto();
            case Plot.DEP:
                return traceSpecs.get(tIndx).isDepParamScaleAuto();
            default:
                return false;
        }
    }

    /**
     * Min and max are stored as given; nothing here checks that min does not exceed max.
     */
    public void setParamAttribMin(double val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepParamMin(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepParamMin(val);
                break;
            default:
                break;
        }
    }

    /**
     * NaN for an unknown pIndx, so any comparison with the result is false instead of matching a
     * real bound.
     */
    public double getParamAttribMin(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).getIndepParamMin();
            case Plot.DEP:
                return traceSpecs.get(tIndx).getDepParamMin();
            default:
                return Double.NaN;
        }
    }

    public void setParamAttribMax(double val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepParamMax(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepParamMax(val);
                break;
            default:
                break;
        }
    }

    public double getParamAttribMax(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).getIndepParamMax();
            case Plot.DEP:
                return traceSpecs.get(tIndx).getDepParamMax();
            default:
                return Double.NaN;
        }
    }

    public void setTraceAttribAuxLineShowed(boolean val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepParamAuxLinesShowed(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepParamAuxLinesShowed(val);
                break;
            default:
                break;
        }
    }

    public boolean isTraceAttribAuxLineShowed(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).isIndepParamAuxLinesShowed();
            case Plot.DEP:
                return traceSpecs.get(tIndx).isDepParamAuxLinesShowed();
            default:
                return false;
        }
    }

    public void setTraceAttribDivLineShowed(boolean val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepParamDivLinesShowed(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepParamDivLinesShowed(val);
                break;
            default:
                break;
        }
    }

    public boolean isTraceAttribDivLineShowed(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).isIndepParamDivLinesShowed();
            case Plot.DEP:
                return traceSpecs.get(tIndx).isDepParamDivLinesShowed();
            default:
                return false;
        }
    }

    public void setTraceNumDecimalDigits(int val, int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                traceSpecs.get(tIndx).setIndepNumDecimalDigits(val);
                break;
            case Plot.DEP:
                traceSpecs.get(tIndx).setDepNumDecimalDigits(val);
                break;
            default:
                break;
        }
    }

    public int getTraceNumDecimalDigits(int tIndx, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                return traceSpecs.get(tIndx).getIndepNumDecimalDigits();
            case Plot.DEP:
                return traceSpecs.get(tIndx).getDepNumDecimalDigits();
            default:
                return 4;
        }
    }

    /**
     * Label, style and color settings are per trace with no pIndx, and go straight to the spec at
     * tIndx.
     */
    public void setTraceAttribLabelAuto(boolean val, int tIndx
    ) throws IndexOutOfBoundsException {
        traceSpecs.get(tIndx).setAutoLabel(val);
    }

    public boolean isTraceAttribLabelAuto(int tIndx
    ) throws IndexOutOfBoundsException {
        return traceSpecs.get(tIndx).isAutoLabel();
    }

    public void setTraceAttribLegendLabel(String val, int tIndx
    ) throws IndexOutOfBoundsException {
        traceSpecs.get(tIndx).setLegendLabel(val);
    }

    public String getTraceAttribLegendLabel(int tIndx
    ) throws IndexOutOfBoundsException {
        return traceSpecs.get(tIndx).getLegendLabel();
    }

    public void setTraceAttribTraceStyle(PlotSpec.Style val, int tIndx
    ) throws IndexOutOfBoundsException {
        traceSpecs.get(tIndx).setStyle(val);
    }

    public PlotSpec.Style getTraceAttribTraceStyle(int tIndx
    ) throws IndexOutOfBoundsException {
        return traceSpecs.get(tIndx).getStyle();
    }

    public void setTraceAttribTraceColor(Color val, int tIndx
    ) throws IndexOutOfBoundsException {
        traceSpecs.get(tIndx).setColor(val);
    }

    public Color getTraceAttribTraceColor(int tIndx
    ) throws IndexOutOfBoundsException {
        // Read by addTraces(int) while it picks palette colors, so changing a trace color here
        // affects which color a later added trace receives.
        return traceSpecs.get(tIndx).getColor();
    }

    //************************************************************ /Plot Properties
    public void setPlotAttribLegendShowed(boolean val) {
        plotAttribLegendShowed = val;
    }

    public boolean isPlotAttribLegendShowed() {
        return plotAttribLegendShowed;
    }

    public void setPlotAttribSymbolUsed(boolean val) {
        plotAttribSymbolUsed = val;
    }

    public boolean isPlotAttribSymbolUsed() {
        return plotAttribSymbolUsed;
    }

    public void setPlotAttribLabelAuto(boolean val) {
        plotAttribLabelAuto = val;
    }

    public boolean isPlotAttribLabelAuto() {
        return plotAttribLabelAuto;
    }

    public void setPlotAttribPlotLabel(String val) {
        plotAttribPlotLabel = val;
    }

    public String getPlotAttribPlotLabel() {
        return plotAttribPlotLabel;
    }

    /**
     * Writes indepAxisLabel for Plot.INDEP and depAxisLabel for Plot.DEP, the same fields set by
     * setIndepAxisLabel and setDepAxisLabel; an unknown pIndx changes neither.
     */
    public void setPlotAttribXLabel(String val, int pIndx
    ) throws IndexOutOfBoundsException {
        switch (pIndx) {
            case Plot.INDEP:
                indepAxisLabel = val;
                break;
            case Plot.DEP:
                depAxisLabel = val;
                break;
            default:
                break;
        }
    }

    /**
     * Returns "" for an unknown pIndx, so callers get a String unless null was stored.
     */
    public String getPlotAttribXLabel(int pIndx) {
        switch (pIndx) {
            case Plot.INDEP:
                return indepAxisLabel;
            case Plot.DEP:
                return depAxisLabel;
            default:
                return "";
        }
    }

    /**
     * Same field as getLabelFont, so both getters always see one value.
     */
    public Font getPlotFont() {
        return labelFont;
    }

    /**
     * Ignores null and keeps the previous font; setLabelFont writes the same field without this
     * check.
     */
    public void setPlotFont(Font f) {
        if (f != null) {
            labelFont = f;
        }
    }

    public Color getPlotLabelColor() {
        return labelColor;
    }

    public void setPlotLabelColor(Color c) {
        if (c != null) {
            labelColor = c;
        }
    }

    /**
     * Copies plot-wide settings and clones of the other object's trace specs into this one, but
     * only when both hold the same number of specs; otherwise nothing changes and false is
     * returned. Font and label color are not copied. The slot at excludeTrace keeps its current
     * spec, and an index outside the list, such as -1, excludes nothing: with three specs each and
     * excludeTrace 1, slots 0 and 2 are replaced and slot 1 is kept.
     */
    public boolean copyTraceSpecs(PlotInfo pInfo, int excludeTrace) {

        if (pInfo.traceSpecs.size() == traceSpecs.size()) {

            this.setParamAttribCombined(pInfo.isParamAttribCombined(Plot.DEP), Plot.DEP);
            this.setParamAttribCombined(pInfo.isParamAttribCombined(Plot.INDEP), Plot.INDEP);
            this.setParamAttribNumGrids(pInfo.getParamAttribNumGrids(Plot.DEP), Plot.DEP);
            this.setParamAttribNumGrids(pInfo.getParamAttribNumGrids(Plot.INDEP), Plot.INDEP);
            this.setPlotAttribLabelAuto(pInfo.isPlotAttribLabelAuto());
            this.setPlotAttribLegendShowed(pInfo.isPlotAttribLegendShowed());
            this.setPlotAttribPlotLabel(pInfo.getPlotAttribPlotLabel());
            this.setPlotAttribSymbolUsed(pInfo.isPlotAttribSymbolUsed());
            this.setPlotAttribXLabel(pInfo.getPlotAttribXLabel(Plot.DEP), Plot.DEP);
            this.setPlotAttribXLabel(pInfo.getPlotAttribXLabel(Plot.INDEP), Plot.INDEP);

            for (int i = 0; i < pInfo.traceSpecs.size(); i++) {
                if (i != excludeTrace) {
                    try {
                        // Each slot gets its own clone rather than the other object's instance; if
                        // cloning fails the old spec at that slot stays, and the method still
                        // returns true.
                        traceSpecs.set(i, (TraceSpec) pInfo.traceSpecs.get(i).clone());
                    } catch (CloneNotSupportedException e) {
                        ;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public Font getLabelFont() {
        return labelFont;
    }

    /**
     * Unlike setPlotFont, this stores null as given.
     */
    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
    }

    /**
     * Returns the live list, not a copy; adding or removing through it bypasses both maxNumTraces
     * and the duplicate check in addTrace.
     */
    public ArrayList<TraceSpec> getTraceSpecs() {
        return traceSpecs;
    }

    /**
     * Keeps the caller's list as this object's own; maxNumTraces is not recomputed here.
     */
    public void setTraceSpecs(ArrayList<TraceSpec> traceSpecs) {
        this.traceSpecs = traceSpecs;
    }

    public boolean isIndepParamCombined() {
        return indepParamCombined;
    }

    public void setIndepParamCombined(boolean indepParamCombined) {
        this.indepParamCombined = indepParamCombined;
    }

    public int getDepParamNumGrids() {
        return depParamNumGrids;
    }

    public void setDepParamNumGrids(int depParamNumGrids) {
        this.depParamNumGrids = depParamNumGrids;
    }

    public int getIndepParamNumGrids() {
        return indepParamNumGrids;
    }

    public void setIndepParamNumGrids(int indepParamNumGrids) {
        this.indepParamNumGrids = indepParamNumGrids;
    }

    public String getDepAxisLabel() {
        return depAxisLabel;
    }

    public void setDepAxisLabel(String depAxisLabel) {
        this.depAxisLabel = depAxisLabel;
    }

    public String getIndepAxisLabel() {
        return indepAxisLabel;
    }

    public void setIndepAxisLabel(String indepAxisLabel) {
        this.indepAxisLabel = indepAxisLabel;
    }

    public boolean isDepParamCombined() {
        return depParamCombined;
    }

    public void setDepParamCombined(boolean depParamCombined) {
        this.depParamCombined = depParamCombined;
    }

    /**
     * Changes only the counter and adds or removes no specs, yet clonePlotInfo reads this many
     * traces from traceSpecs.
     */
    public void setMaxNumTraces(int maxNumTraces) {
        this.maxNumTraces = maxNumTraces;
    }

    public void setMaxNumParams(int maxNumParams) {
        this.maxNumParams = maxNumParams;
    }

    //clone plot info - no deep copying of datapoints
    public PlotInfo clonePlotInfo() {
        //Clone trace data sets
        PlotInfo orig = this;//shorter naming
        // The constructor already builds maxNumTraces fresh specs in the clone, so the setters
        // below have a slot for every index the loop reaches; the original must hold at least that
        // many specs or its getters throw.
        PlotInfo clone = new PlotInfo(orig.getMaxNumTraces(), orig.getMaxNumParams());

        //Generic ones that are not parameter dependent or trace dependent
        clone.setPlotAttribLabelAuto(orig.isPlotAttribLabelAuto());
        clone.setPlotAttribLegendShowed(orig.isPlotAttribLegendShowed());
        clone.setPlotAttribPlotLabel(orig.getPlotAttribPlotLabel());
        clone.setPlotAttribSymbolUsed(orig.isPlotAttribSymbolUsed());
        // setPlotFont/setPlotLabelColor and setLabelColor/setLabelFont write the same two fields,
        // so the later Label* calls decide the result and copy null too.
        clone.setPlotFont(orig.getPlotFont());
        clone.setPlotLabelColor(orig.getPlotLabelColor());
        clone.setLabelColor(orig.getLabelColor());
        clone.setLabelFont(orig.getLabelFont());
        clone.setDepAxisLabel(orig.getDepAxisLabel());
        clone.setDepParamCombined(orig.isDepParamCombined());
        clone.setDepParamNumGrids(orig.getDepParamNumGrids());
        clone.setIndepAxisLabel(orig.getIndepAxisLabel());
        clone.setIndepParamNumGrids(orig.getIndepParamNumGrids());
        clone.setIndepParamCombined(orig.isIndepParamCombined());

        //Parameter and trace specific information
        for (int tIndx = 0; tIndx < orig.getMaxNumTraces(); tIndx++) {
            //assumes that there are only two factors....
            clone.setTraceDataSet(orig.getTraceDataSet(tIndx), tIndx);
            clone.setTraceAttribLabelAuto(orig.isTraceAttribLabelAuto(tIndx), tIndx);
            clone.setTraceAttribLegendLabel(orig.getTraceAttribLegendLabel(tIndx), tIndx);
            clone.setTraceAttribTraceColor(orig.getTraceAttribTraceColor(tIndx), tIndx);
            clone.setTraceAttribTraceStyle(orig.getTraceAttribTraceStyle(tIndx), tIndx);

            // pIndx runs 0..maxNumParams-1 and each value passes through the Plot.INDEP/Plot.DEP
            // switch, so an index matching neither copies nothing on that pass.
            for (int pIndx = 0; pIndx < orig.getMaxNumParams(); pIndx++) {
                clone.setParamAttribMax(orig.getParamAttribMax(tIndx, pIndx), tIndx, pIndx);
                clone.setParamAttribMin(orig.getParamAttribMin(tIndx, pIndx), tIndx, pIndx);
                clone.setParamAttribScaleAuto(orig.isParamAttribScaleAuto(tIndx, pIndx), tIndx, pIndx);
                clone.setTraceAttribAuxLineShowed(orig.isTraceAttribAuxLineShowed(tIndx, pIndx), tIndx, pIndx);
                clone.setTraceAttribDivLineShowed(orig.isTraceAttribDivLineShowed(tIndx, pIndx), tIndx, pIndx);
                // Correlation model, phase and param are Object references handed over as they
                // are, so the clone shares those objects with the original, as it shares the data
                // set.
                clone.setTraceDataCorrModel(orig.getTraceDataCorrModel(tIndx, pIndx), tIndx, pIndx);
                clone.setTraceDataPhase(orig.getTraceDataPhase(tIndx, pIndx), tIndx, pIndx);
                clone.setTraceDataParam(orig.getTraceDataParam(tIndx, pIndx), tIndx, pIndx);
                clone.setTraceNumDecimalDigits(orig.getTraceNumDecimalDigits(tIndx, pIndx), tIndx, pIndx);
            }
        }
        // Re-applies the shared per-parameter flags, grid counts and axis labels through the
        // pIndx-based setters; for Plot.INDEP and Plot.DEP these are the same fields already
        // copied above.
        for (int pIndx = 0; pIndx < orig.getMaxNumParams(); pIndx++) {
            clone.setParamAttribCombined(orig.isParamAttribCombined(pIndx), pIndx);
            clone.setParamAttribNumGrids(orig.getParamAttribNumGrids(pIndx), pIndx);
            clone.setPlotAttribXLabel(orig.getPlotAttribXLabel(pIndx), pIndx);
        }

        return clone;
    }
}
