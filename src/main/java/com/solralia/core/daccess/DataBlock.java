package com.solralia.core.daccess;

import com.solralia.core.SDKException;

/** 
 * 
 * The DataBlock captures the way that batches of data points
 * are transfered from one location to another.
 *
 */

public class DataBlock {

    /**
     * The number of data points in the block. (0 if no data points)
     */
    private int numPts;

    /**
     * The block of data points.
     */
    private DataPoint[] ptBlock;

    /**
     * Default constructor for a data block.
     * No point storage is allocated; use setPtBlock to supply one.
     */
    public DataBlock() {
        // no-op
    }
    
    /**
     * Constructor for the data block that places a limit on the 
     * maximum number of points in the block
     * 
     * @param maxNumPts the maximum number of points in the block.
     */
    public DataBlock(int maxNumPts) {
        // A negative maxNumPts throws NegativeArraySizeException. A zero makes a block that
        // rejects every addPt.
        this.numPts = 0;
        this.ptBlock = new DataPoint[maxNumPts];
    }

    /**
     * Resets the number of points in the block to the number specified.
     * 
     * @param numPtsIn the number of pts in the block.
     * This can be set to zero if no points exist and points need to be added.
     */
    public void setNumPts(int numPtsIn) {
        // The count is not checked against the array length. A count larger than the storage makes
        // getPts throw once it passes the last slot.
        this.numPts = numPtsIn;
    }

    /**
     * Returns the number of points in the block.
     * 
     * @return the number of points in the block.
     */
    public int getNumPts() {
        return this.numPts;
    }

    /**
     * Resets the data block of points to the block specified. This method
     * does not update the number of points in the block.
     * 
     * @param ptBlockIn a block of points.
     */
    public void setPtBlock(DataPoint[] ptBlockIn) {
        this.ptBlock = ptBlockIn;
    }

    /**
     * Returns the block of points.
     * 
     * @return the block of points.
     */
    public DataPoint[] getPtBlock() {
        return this.ptBlock;
    }

    /**
     * Returns the maximum number of points that can be stored in block.
     * 
     * @return the maximum number of points that can be stored in block.
     * 0 if no point storage is allocated.
     */
    public int getMaxNumPts() {
        return (this.ptBlock == null) ? 0 : this.ptBlock.length;
    }
    
    /**
     * Adds a data point to the block, if the block's maximum number limit 
     * is not reached.
     * 
     * @param pt a data point.
     * @return true when the point was added.
     * @exception SDKException if block size limit is reached.
     */
    public boolean addPt(DataPoint pt) throws SDKException {
        // A negative count is treated as full, so the store below never uses a negative index.
        if (this.numPts < 0 || this.getMaxNumPts() <= this.numPts) {
            throw new SDKException(this, "Data block is full");
        }
        this.ptBlock[this.numPts] = pt;
        // Always true: the count was at least 0 and below the array length before the increment,
        // so it cannot overflow.
        return (++this.numPts > 0);
    }
    
    /**
     * Returns the data point at the index specified in the block.
     * 
     * @param indx the index of the data point in the block.
     * @return a data point.
     * @exception IndexOutOfBoundsException if index is either negative 
     * or not less than the maximum number of points in the block.
     */
    public DataPoint getPt(int indx) throws IndexOutOfBoundsException {
        // The bound is the storage length, not the point count, so slots past the count return
        // null or whatever was stored there.
        if (indx < 0 || this.getMaxNumPts() <= indx) {
            throw new IndexOutOfBoundsException("Index out of block bounds");
        }
        return this.ptBlock[indx];
    }
    
    /**
     * Returns the block as an array of points.
     * 
     * @return an array of points in the block.
     */
    public DataPoint[] getPts() {
        // The copy holds only the first getNumPts() slots; any further stored slots are left out.
        final DataPoint[] pts = new DataPoint[this.getNumPts()];
        for (int i = 0; i < this.getNumPts(); i++) pts[i] = this.getPt(i);
        return pts;
    }

}
