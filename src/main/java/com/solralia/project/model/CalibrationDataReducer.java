/*
 * Builds a time-sorted calibration set by running a DataReducer twice, first over old data and
 * then over new data, with the total block size split between them by the old and new portions.
 * Each pass must be driven in the same order: start, reduce for every point, then stop. The
 * old-data passes all run before the new-data passes. reducedDataPoints carries the old result
 * from stopOldReduction into startNewReduction and stopNewReduction, where it is merged with the
 * new result. The static methods create reducers by type name and list the usable type names,
 * applying trialware license checks.
 */
package com.solralia.project.model;

import com.solralia.core.DataReducer;
import com.solralia.core.Parentable;
import com.solralia.core.Pluggable;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Calibration data reducer
 * 
 */
public class CalibrationDataReducer implements Treeable, Parentable {

    /**
     * When false, getNumPasses returns 0, so no pass index ever matches the last-pass check and no
     * reduced points are collected.
     */
    private boolean enabled = true;

    /**
     * Weight of old data in the split. With the defaults 1 and 3, old data gets one quarter of the
     * calibration block.
     */
    private int oldPortion = 1;

    private int newPortion = 3;

    /**
     * Total number of reduced points wanted across old and new data together.
     */
    private int calibrationBlockSize = 25000;

    private Object parent;

    private DataReducer dataReducer;

    /**
     * Holds only the old-data result between stopOldReduction and startNewReduction, then the
     * merged and sorted result.
     */
    private transient DataPoint[] reducedDataPoints;

    private transient DefaultMutableTreeNode currTNode;

    /**
     * Registers this object as the reducer's parent so the reducer can reach the enclosing Project
     * through the parent chain.
     */
    public CalibrationDataReducer(Object parentIn, DataReducer dataReducerIn) {
        parent = parentIn;
        dataReducer = dataReducerIn;
        if (dataReducer != null)
            dataReducer.setParent(this);
    }

    @Override
    public void setParent(Object parentIn) {
        this.parent = parentIn;
    }

    @Override
    public Object getParent() {
        return parent;
    }

    public void setEnabled(boolean enabledIn) {
        enabled = enabledIn;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setOldPortion(int oldPortionIn) {
        oldPortion = oldPortionIn;
    }

    public int getOldPortion() {
        return oldPortion;
    }

    public void setNewPortion(int newPortionIn) {
        newPortion = newPortionIn;
    }

    public int getNewPortion() {
        return newPortion;
    }

    /**
     * Besides storing the value, pushes it to the reducer as its target size, and sets the
     * reducer's block size from the enclosing Project's settings.
     */
    public void setCalibrationBlockSize(int calibrationBlockSizeIn) {
        calibrationBlockSize = calibrationBlockSizeIn;
        if (dataReducer != null) {
            dataReducer.setTargetSize(calibrationBlockSize);
            dataReducer.setBlockSize(UserToolkit.getParent(Project.class, this).getProjectSettings()
                    .getMaxNumDataBlockPoints());
        }
    }

    public int getCalibrationBlockSize() {
        return calibrationBlockSize;
    }

    public void setDataReducer(DataReducer dataReducerIn) {
        // Detaches the outgoing reducer before the new one is adopted and configured the same way
        // as in setCalibrationBlockSize.
        if (dataReducer != null)
            dataReducer.setParent(null);
        dataReducer = dataReducerIn;
        if (dataReducer != null) {
            dataReducer.setParent(this);
            dataReducer.setTargetSize(calibrationBlockSize);
            dataReducer.setBlockSize(UserToolkit.getParent(Project.class, this).getProjectSettings()
                    .getMaxNumDataBlockPoints());
        }
    }

    public DataReducer getDataReducer() {
        return dataReducer;
    }

    @Override
    public String toString() {
        return "Calibration Data Reducer";
    }

    @Override
    public MutableTreeNode getMutableTreeNode() {
        // Reuses one tree node and rebuilds its single child, so repeated calls do not pile up
        // stale reducer nodes.
        if (currTNode == null)
            currTNode = new DefaultMutableTreeNode(this);
        else
            currTNode.removeAllChildren();
        currTNode.add(new DefaultMutableTreeNode(dataReducer));
        return currTNode;
    }

    /**
     * Gets the number of reduction passes
     * 
     * @return the number of reduction passes
     */
    public int getNumPasses() {
        return (isEnabled() ? dataReducer.getNumReductionPasses() : 0);
    }

    /**
     * Loads the old data into reducer
     * 
     * @param passIndex the processing pass index
     */
    public void startOldReduction(int passIndex) throws Exception {
        if (passIndex < 0)
            return;

        if (passIndex == 0) {
            // Target size is the old share of the block. With 25000, 1 and 3 it is 25000 * 1 / 4 =
            // 6250, truncated to an int.
            dataReducer.setTargetSize((int) (getCalibrationBlockSize() * (((double) getOldPortion()) / (getOldPortion() + getNewPortion()))));
            dataReducer.setBlockSize(UserToolkit.getParent(Project.class, this).getProjectSettings()
                    .getMaxNumDataBlockPoints());
            // Clears any earlier result so a fresh old-data run does not get merged with stale
            // points.
            reducedDataPoints = null;
        }

        dataReducer.startReduction(passIndex);

    }

    /**
     * Reduces the data point
     * 
     * @param passIndex the processing pass index
     * @param dataPoint the data point
     */
    public void reduce(int passIndex, DataPoint dataPoint) throws Exception {
        if (passIndex < 0)
            return;

        dataReducer.reduce(passIndex, dataPoint);
    }

    /**
     * Retrieves old data reduced data
     * 
     * @param passIndex the processing pass index
     */
    public void stopOldReduction(int passIndex) throws Exception {
        if (passIndex < 0)
            return;

        dataReducer.stopReduction(passIndex);
        // Only the final pass yields the reduced points. Earlier passes only advance the reducer.
        if (passIndex == getNumPasses() - 1) {
            reducedDataPoints = dataReducer.getReducedDataPoints();
            if (reducedDataPoints != null)
                sort(reducedDataPoints);
        }
    }

    /**
     * Loads the new data into reducer
     * 
     * @param passIndex the processing pass index
     */
    public void startNewReduction(int passIndex) throws Exception {
        if (passIndex < 0)
            return;

        if (passIndex == 0) {
            // New data gets whatever the old result left over. If old reduction produced 6250
            // points, the new target is 25000 - 6250 = 18750. If it produced nothing, the new data
            // gets the whole block.
            if (reducedDataPoints != null)
                dataReducer.setTargetSize(getCalibrationBlockSize() - reducedDataPoints.length);
            else
                dataReducer.setTargetSize(getCalibrationBlockSize());

            dataReducer.setBlockSize(UserToolkit.getParent(Project.class, this).getProjectSettings()
                    .getMaxNumDataBlockPoints());
        }

        dataReducer.startReduction(passIndex);

    }

    /**
     * Retrieves new data reduced data. Also, adds to old data.
     * 
     * @param passIndex the processing pass index
     */
    public void stopNewReduction(int passIndex) throws Exception {
        if (passIndex < 0)
            return;

        dataReducer.stopReduction(passIndex);
        if (passIndex == getNumPasses() - 1) {
            // Keeps the old result aside before the reducer's new output is read, so both can be
            // copied into one array.
            DataPoint[] oldReducedDataPoints = reducedDataPoints;
            DataPoint[] newReducedDataPoints = dataReducer.getReducedDataPoints();

            // The merged array is sized from both arrays, treating a null array as length 0.
            reducedDataPoints = new DataPoint[(oldReducedDataPoints != null ? oldReducedDataPoints.length : 0) + (newReducedDataPoints != null ? newReducedDataPoints.length : 0)];
            int indx = 0;

            if (oldReducedDataPoints != null) {
                for (DataPoint dPt : oldReducedDataPoints) {
                    reducedDataPoints[indx] = dPt;
                    ++indx;
                }
            }
            if (newReducedDataPoints != null) {
                for (DataPoint dPt : newReducedDataPoints) {
                    reducedDataPoints[indx] = dPt;
                    ++indx;
                }
            }

            // If neither side produced points, the result is null rather than an empty array,
            // which matches what stopOldReduction leaves.
            if (indx < 1)
                reducedDataPoints = null;

            if (reducedDataPoints != null)
                sort(reducedDataPoints);
        }
    }

    /**
     * Gets the reducer data points
     * 
     * @return the reduced dataspoints
     */
    public DataPoint[] getReducedDataPoints() {
        return reducedDataPoints;
    }

    /**
     * Resets the reduced data points
     */
    public void resetReducedDataPoints() {
        this.reducedDataPoints = null;
    }

    /**
     * Sorts the data points in ascending order
     * 
     * @param dataPoints the data points to sort
     */
    private void sort(DataPoint[] dataPoints) {
        // Orders points by ascending time. Arrays.sort on objects is stable, so points with equal
        // times keep their merged order, with old before new.
        Arrays.sort(dataPoints, new Comparator<DataPoint>() {
            @Override
            public int compare(DataPoint e1, DataPoint e2) {
                if (e1.getTime() < e2.getTime())
                    return -1;
                else if (e1.getTime() > e2.getTime())
                    return 1;
                else
                    return 0;
            }
        });
    }

    public static DataReducer newInstance(String typeName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, LicensingException {
        // Trialware licenses validate the requested name against the built-in reducer types before
        // any class is loaded.
        if (LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            LicenseUtil.validatePluginForTrialware(typeName, Pluggable.getInbuiltTypes(Pluggable.PLUGINS.DATAREDUCER), true);
        }
        // The type name is upper-cased and resolved within the DataReducer package, then
        // instantiated reflectively through its no-argument constructor.
        Class<?> clas = UserToolkit.getClass(DataReducer.PACKAGE, typeName.toUpperCase());
        DataReducer dReducer = (DataReducer) (clas.newInstance());
        return dReducer;
    }

    /**
     * Retrieves DataReducer type names.
     * 
     * @return an array list of the DataReducer type names.
     */
    public static ArrayList<String> getTypeNames() {
        // Directory-discovered names are upper-cased so they match built-in names when checking
        // for duplicates. They are added only for non-trialware licenses.
        ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(DataReducer.DIRECTORY));
        ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.DATAREDUCER);

        if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            for (String name : typeNames) {
                if (!inBuiltTypeNames.contains(name)) {
                    inBuiltTypeNames.add(name);
                }
            }
        }

        // Filter out those that are not valid
        for (Iterator<String> iter = inBuiltTypeNames.iterator(); iter.hasNext();) {
            String typeName = iter.next();
            // Any name that cannot be instantiated, for any Throwable including licensing
            // failures, is removed from the returned list.
            try {
                DataReducer dReducer = newInstance(typeName);// Check instantition works
                if (dReducer == null)
                    throw new Exception();
            } catch (Throwable t) {
                iter.remove();
            }
        }
        return inBuiltTypeNames;
    }

}
