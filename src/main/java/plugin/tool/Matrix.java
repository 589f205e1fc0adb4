/*
 * Implements a dense matrix of doubles stored row-major in one flat array whose row stride is the
 * capacity column count, so the logical size can be smaller than the allocation, and growing past
 * it reallocates. Instance methods read and write elements and rows, swap and scale rows or
 * columns, and build new, exactly sized matrices for sums, products, transposes and joins. Static
 * routines run Gaussian elimination, LU, Gram-Schmidt QR, L*L^T and L*D*L^T factorizations, and
 * solve linear systems from their results, mostly by changing the matrices passed in. determinant
 * eliminates on a private copy, and invert hands a compact copy to the javax.vecmath GMatrix
 * class.
 */
package plugin.tool;

import com.solralia.core.FixableException;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.vecmath.GMatrix;

/**
 * Element (r,c) lives at index r*maxMatrixCols + c; cells past the logical row or column count but
 * inside the capacity are padding, which several methods still read or clear.
 */
public class Matrix
{
     /**
      * Logical row count used by the arithmetic loops; it may be less than maxMatrixRows.
      */
     private int matrixRows = 0;
     private int matrixCols = 0;
     /**
      * Allocated row capacity; maxMatrixCols is also the stride between rows in matrixData, so
      * changing it without reallocating changes how every index is mapped.
      */
     private int maxMatrixRows = 0;
     private int maxMatrixCols = 0;

     /**
      * Holds maxMatrixRows*maxMatrixCols values row-major; it stays null after the no-argument
      * constructor until setMatrixData or assignTo supplies an array.
      */
     private double matrixData[];

     /**
      * Spare rows or columns added beyond the requested size when addRows or addCols must
      * reallocate, so later growth by up to 40 more fits in place.
      */
     private static final int INCREMENT=40;
     /**
      * Tolerance below which an absolute value counts as zero for pivot choice, rank, independence
      * and solvability checks; determinant compares with exact 0.0 instead.
      */
     private static final double ZERO = 1e-12;

     /**
      * Leaves all sizes 0 and matrixData null, so methods that touch the array throw
      * NullPointerException until data is assigned.
      */
     public Matrix()
     {
        // do nothing
     }
     /**
      * Copies the logical size and the capacity and allocates a fresh array of the full capacity,
      * so the copy shares no storage with mat. The source array must hold at least maxRows*maxCols
      * values; a null source array leaves the copy zero-filled.
      */
     public Matrix(Matrix mat)
     {
        this.matrixRows = mat.getNumRow();
        this.matrixCols = mat.getNumCol();

        this.maxMatrixRows = mat.getMaxRows();
        this.maxMatrixCols = mat.getMaxCols();

        this.matrixData = new double[this.maxMatrixRows*this.maxMatrixCols];
        double[] vals = mat.getMatrixData();
        if (vals != null)
        {
            System.arraycopy(vals,0,this.matrixData,0,this.matrixData.length);
        }
     }
     public Matrix(int nRow, int nCol)
     {
        this.matrixRows = nRow;
        this.matrixCols = nCol;
        this.maxMatrixRows = this.matrixRows;
        this.maxMatrixCols = this.matrixCols;
        this.matrixData = new double[this.maxMatrixRows*this.maxMatrixCols];
     }
     /**
      * vals is read row-major with stride nCol; a shorter array fills only a prefix and a longer
      * one is cut at nRow*nCol. For a 2x2 matrix and {1,2,3} the rows become [1,2] and [3,0].
      */
     public Matrix(int nRow, int nCol, double vals[])
     {
        this.matrixRows = nRow;
        this.matrixCols = nCol;
        this.maxMatrixRows = this.matrixRows;
        this.maxMatrixCols = this.matrixCols;
        this.matrixData = new double[this.maxMatrixRows*this.maxMatrixCols];
        if (vals.length <= this.matrixData.length)
        {
          System.arraycopy(vals,0,this.matrixData,0,vals.length);
        }
        else
          System.arraycopy(vals,0,this.matrixData,0,this.matrixData.length);
     }

     public int getMatrixRows ()
     {
         return matrixRows;
     }
     public void setMatrixRows(int r)
     {
         matrixRows = r;
     }
     public int getMatrixCols()
     {
         return matrixCols;
     }
     public void setMatrixCols(int c)
     {
         matrixCols = c;
     }
     public int getMaxMatrixRows ()
     {
         return maxMatrixRows;
     }
     /**
      * Only the recorded number changes; matrixData is not resized.
      */
     public void setMaxMatrixRows(int r)
     {
         maxMatrixRows = r;
     }
     public int getMaxMatrixCols()
     {
         return maxMatrixCols;
     }
     public void setMaxMatrixCols(int c)
     {
         maxMatrixCols = c;
     }

     /**
      * Returns the internal array itself, so writes through it change this matrix; callers must
      * index it with stride maxMatrixCols, not matrixCols.
      */
     public double[] getMatrixData()
     {
         return matrixData;
     }

     /**
      * Stores the reference as given, without checking its length against the capacity fields.
      */
     public void setMatrixData(double d[])
     {
         matrixData = d;
     }

    /**
     * Builds the copy through the copy constructor, so the storage is independent and this body
     * throws no CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return new Matrix(this);
    }

    /**
     * Takes over mat's sizes and a clone of its array, so later changes to either matrix do not
     * reach the other; whatever this matrix held before is discarded.
     */
    public void assignTo(Matrix mat) throws Exception
    {
         matrixRows = mat.getNumRow();
         this.maxMatrixRows = mat.getMaxRows();
         matrixCols = mat.getNumCol();
         this.maxMatrixCols = mat.getMaxCols();
         this.matrixData = mat.getMatrixData().clone();
    }

    /**
     * Copies a flat row-major prefix into the existing array without resizing; null is ignored and
     * values beyond the array length are dropped.
     */
    public void setData(double[] vals)
    {
        if (vals == null)
            return;

        if (vals.length <= matrixData.length)
          System.arraycopy(vals,0,matrixData,0,vals.length);
        else
          System.arraycopy(vals,0,matrixData,0,matrixData.length);
    }

    /**
     * These getters and setters share fields with the getMatrix and setMatrix accessors above; the
     * routines in this class use these names.
     */
    public int getNumRow()
    {
        return this.matrixRows;
    }

    public void setNumRow(int row)
    {
        this.matrixRows = row;
        return;
    }

    public int getMaxRows()
    {
        return this.maxMatrixRows;
    }

    public void setMaxRows(int row)
    {
        this.maxMatrixRows = row;
        return;
    }

    public int getNumCol()
    {
        return this.matrixCols;
    }

    public void setNumCol(int col)
    {
        this.matrixCols = col;
        return;
    }

    public int getMaxCols()
    {
        return this.maxMatrixCols;
    }

    public void setMaxCols(int col)
    {
        this.maxMatrixCols = col;
        return;
    }

    /**
     * Indexes the raw storage, padding included; an index outside the array yields NaN rather than
     * an exception.
     */
    public double get(int i)
    {
         if (i < 0 || i >= matrixData.length)
          return Double.NaN;

         return matrixData[i];
    }

    /**
     * Bounds are checked against capacity, not logical size, so padding cells return their stored
     * value and only indices outside the capacity give NaN. The arithmetic methods read their
     * second operand through this, so an operand with smaller capacity contributes NaN entries.
     */
    public double getElement(int r,int c)
    {
        if (r < 0 || r >= maxMatrixRows || c < 0 || c >= maxMatrixCols)
          return Double.NaN;

        return matrixData[r*maxMatrixCols + c];
    }

    /**
     * Copies vals.length entries of row r, starting at column beginAt, into vals. Rows are checked
     * against the logical count and columns against capacity; any failed check returns with vals
     * untouched.
     */
    public void getRowData(int r, int beginAt, double vals[])
    {
        if (r < 0 || r >= matrixRows ||
            beginAt < 0 || beginAt >= maxMatrixCols ||
            vals == null || (vals.length + beginAt) > maxMatrixCols)
          return;

        System.arraycopy(matrixData,(r*maxMatrixCols) + beginAt,vals,0,vals.length);
    }

    /**
     * Mirror of getRowData for writing; invalid arguments return silently with nothing written.
     */
    public void setRowData(int r, int beginAt, double vals[])
    {
        if (r < 0 || r >= matrixRows ||
            beginAt < 0 || beginAt >= maxMatrixCols ||
            vals == null || (vals.length + beginAt) > maxMatrixCols)
          return;

        System.arraycopy(vals,0,matrixData,(r*maxMatrixCols) + beginAt,vals.length);
        return;
    }

    /**
     * Writes outside the capacity are ignored without any signal, so an output matrix too small
     * for a factorization simply loses those entries.
     */
    public void setElement(int r,int c,double d)
    {
        if (r < 0 || r >= maxMatrixRows || c < 0 || c >= maxMatrixCols)
          return;

        this.matrixData[r*this.maxMatrixCols + c] = d;
    }

    /**
     * Clears the whole capacity, padding included.
     */
    public void setZero()
    {
        int r=0, c=0;

        for (r=0 ; r< maxMatrixRows ; r++)
        {
          for (c=0 ; c<maxMatrixCols ; c++)
            {
                this.matrixData[r*this.maxMatrixCols + c] = 0.0;
            }
        }
    }

    /**
     * Touches only the logical region, so padding keeps its values. A 2x3 matrix becomes [1 0 0; 0
     * 1 0].
     */
    public void setIdentity()
    {
        int r=0, c=0;

        for (r=0 ; r< matrixRows ; r++)
        {
          for (c=0 ; c<matrixCols ; c++)
            {
                if (r == c)
                  this.matrixData[r*this.maxMatrixCols + c] = 1.0;
                else
                  this.matrixData[r*this.maxMatrixCols + c] = 0.0;
            }
        }
    }

    /**
     * Sums the squares of column 0 over the logical rows and returns that sum without a square
     * root or any change to the data; a column [3,4] gives 25.
     */
    public double normalize2()
    {
        double n2 =0.0;

        for (int r=0 ; r<matrixRows ; r++)
            n2 = n2 + matrixData[r*maxMatrixCols]*matrixData[r*maxMatrixCols];

        return n2;
    }

    /**
     * If either requested dimension exceeds capacity, the logical size becomes the full capacity
     * instead; data is never moved. With a 3x3 capacity, resetSize(4,2) yields 3x3 and
     * resetSize(2,2) yields 2x2.
     */
    public void resetSize(int nRow, int nCol)
    {
         if (nRow > maxMatrixRows || nCol > maxMatrixCols)
         {
             this.matrixRows = maxMatrixRows;
             this.matrixCols = maxMatrixCols;
         }
         else
         {
             this.matrixRows = nRow;
             this.matrixCols = nCol;
         }
    }

    /**
     * The result is compact, so it is indexed with stride matrixCols while this matrix uses
     * maxMatrixCols. Sizes are not compared; mat supplies its element at each (r,c) of this
     * matrix's logical range.
     */
    public Matrix add(Matrix mat)
    {
        Matrix ret = new Matrix(matrixRows,matrixCols);
        double[] vals = ret.getMatrixData();
        int r=0,c=0;

        for (r=0;r<matrixRows;r++)
        {
            for (c=0;c<matrixCols;c++)
            {
                vals[r*matrixCols + c] = matrixData[r*maxMatrixCols + c] + mat.getElement(r,c);
            }
        }
        return ret;
    }

    /**
     * Same layout rules as add, with mat's elements subtracted.
     */
    public Matrix sub(Matrix mat)
    {
        Matrix ret = new Matrix(matrixRows,matrixCols);
        double[] vals = ret.getMatrixData();
        int r=0,c=0;

        for (r=0;r<matrixRows;r++)
        {
            for (c=0;c<matrixCols;c++)
            {
                vals[r*matrixCols + c] = matrixData[r*maxMatrixCols + c] - mat.getElement(r,c);
            }
        }
        return ret;
    }

    /**
     * A 2x3 times a 3x1 gives a 2x1; when this column count differs from mat's row count the
     * method returns null instead of throwing.
     */
    public Matrix multiply(Matrix mat)
    {
        // multiply this with mat, current matrix is on the left side.
        if (matrixCols != mat.getNumRow())
          return null;
        // ret is sized from logical counts only, so padding never enters the product.
        Matrix ret = new Matrix(matrixRows,mat.getNumCol());
        ret.setZero();
        double sum=0.0;
        int r=0,c=0,i = 0;

        for (r=0;r<matrixRows;r++)
        {
            for (c=0;c<mat.getNumCol();c++)
            {
               sum = 0.0;
               for (i=0;i<matrixCols;i++)
                   sum = sum + matrixData[r * maxMatrixCols + i]*mat.getElement(i,c);

               // calculate one element of ret
               ret.setElement(r,c,sum);
            }
        }
        return ret;
     }

    /**
     * Returns a new compact matrix; scale(1.0) is also how invert obtains a copy whose array has
     * no padding.
     */
    public Matrix scale(double s)
    {
        Matrix ret = new Matrix(matrixRows,matrixCols);
        double[] vals = ret.getMatrixData();
        int r=0,c=0;

        for (r=0;r<matrixRows;r++)
        {
            for (c=0;c<matrixCols;c++)
            {
                vals[r*matrixCols + c] = s*matrixData[r*maxMatrixCols + c];
            }
        }
        return ret;
     }

    /**
     * Writes element (c,r) of this matrix to position (r,c) of a compact matrix with stride
     * matrixRows; a 2x3 becomes a 3x2.
     */
    public Matrix transpose()
    {
        Matrix ret = new Matrix(matrixCols,matrixRows);
        double[] vals = ret.getMatrixData();
        int r=0,c=0;


        for (r=0;r<matrixCols;r++)
        {
            for (c=0;c<matrixRows;c++)
            {
                vals[r*matrixRows + c] = matrixData[c*maxMatrixCols + r];
            }
        }
        return ret;
    }

    /**
     * Forms the product of this matrix transposed with mat by reading this matrix column-wise,
     * without building the transpose; a 3x2 with a 3x4 gives 2x4, and differing row counts return
     * null.
     */
    public Matrix innerProduct(Matrix mat)
    {
        // Computes transpose(this) * mat
        int r=0,c=0,i = 0;
        int row = 0, col = 0;

        row = matrixCols;
        col = mat.getNumCol();

        if (matrixRows != mat.getNumRow())
          return null;

        Matrix ret = new Matrix(row,col);
        ret.setZero();
        double sum=0.0;

        for (r=0;r<row;r++)
        {
            for (c=0;c<col;c++)
            {
               sum = 0.0;
               for (i=0;i<matrixRows;i++)
                   sum = sum + matrixData[i*maxMatrixCols + r] * mat.getElement(i,c);

               // Note the order on left side. Consistent with
               // transpose.
               ret.setElement(r,c,sum);
            }
        }
        return ret;
    }

    /**
     * Growing within capacity only raises the row count, and those rows keep whatever the storage
     * held. Otherwise a new array of row+INCREMENT rows is allocated; the column stride is
     * unchanged, so one straight copy keeps every element in place and the new rows are zero. A
     * 3x3 with exact capacity gets 5 logical rows in a 45-row allocation from addRows(2).
     */
    public boolean addRows(int numRows)
    {
        int row = matrixRows + numRows;

        if(row <= maxMatrixRows) // sufficient rows
        {
          matrixRows = row;
          return true;
        }
        // Need to add more rows.
        double vals[] = null;
        try
        {
            vals = new double[(row+INCREMENT)*maxMatrixCols];
        }
        catch (OutOfMemoryError err)
        {
            // On allocation failure the matrix is left as it was and false is returned.
            return false;
        }

        System.arraycopy(matrixData,0,vals,0,matrixData.length);
        matrixData = null;

        // assign new memory to matrix.
        matrixData = vals;
        maxMatrixRows = row+INCREMENT;
        matrixRows = row;
        return true;
    }

    /**
     * Within capacity only the column count changes. Otherwise the stride grows to col+INCREMENT,
     * so each logical row is copied separately to its new offset; rows past matrixRows in the old
     * capacity are not copied and read as zero afterwards. For a 2x3 matrix with exact capacity,
     * addCols(1) sets the stride to 44, so row 1 starts at index 44.
     */
    public boolean addCols(int numCols)
    {
        int col = matrixCols + numCols;

        if(col <= maxMatrixCols) // sufficient cols
        {
          matrixCols = col;
          return true;
        }
        // Need to add more cols.
        double vals[] = null;
        try
        {
            vals = new double[(col+INCREMENT)*maxMatrixRows];
        }
        catch (OutOfMemoryError err)
        {
            return false;
        }

        // Each copy moves a full old row, padding columns included, so old values keep their
        // column index.
        for (int r=0;r<matrixRows;r++)
          System.arraycopy(matrixData,r*maxMatrixCols,vals,
                            r*(col+INCREMENT),maxMatrixCols);

        matrixData = null;

        // assign new memory to matrix.
        matrixData = vals;
        maxMatrixCols = col+INCREMENT;
        matrixCols = col;
        return true;
    }

    /**
     * Shifts every capacity row below rowIndx up by one, then reduces the logical count; rowIndx
     * is not range-checked. With 4 capacity rows, deleting row 1 moves rows 2 and 3 to 1 and 2,
     * and the last capacity row keeps its old values.
     */
    public void deleteRow(int rowIndx)
    {
        if (matrixRows == 0)
          return;

        // When rowIndx is the last capacity row or only one row remains, no data moves and only
        // the count drops.
        if (rowIndx < (maxMatrixRows -1) && this.matrixRows != 1)
          System.arraycopy(matrixData,(rowIndx+1)*maxMatrixCols,
                                     matrixData,rowIndx*maxMatrixCols,
                                     (maxMatrixRows - rowIndx - 1)*maxMatrixCols);

        matrixRows--;

    }

    /**
     * Works like deleteRow within each capacity row: the columns right of colIndx move left by
     * one, and the last capacity column keeps its old value.
     */
    public void deleteCol(int colIndx)
    {
        if (matrixCols == 0)
          return;

        if (colIndx < (maxMatrixCols -1) && this.matrixCols != 1)
        {
          for (int r=0;r<maxMatrixRows;r++)
            System.arraycopy(matrixData,r*maxMatrixCols + colIndx + 1,
                                     matrixData,r*maxMatrixCols + colIndx,
                                     maxMatrixCols - colIndx - 1);
        }
        matrixCols--;

    }

    public void rowExg(int indx1, int indx2)
    {
        rowExg(indx1, indx2, 0);
    }
    /**
     * Swaps only columns beginAt through matrixCols-1; indices are checked against capacity, and
     * bad ones return silently. GEliminate and LUFact pass the pivot column, so the columns to its
     * left are not exchanged in the matrix being reduced.
     */
    public void rowExg(int indx1, int indx2, int beginAt)
    {
        double temp = 0.0;

        if (indx1 < 0 || indx1 >= this.maxMatrixRows ||
            indx2 < 0 || indx2 >= this.maxMatrixRows )
          return;

        for (int c = beginAt; c < this.matrixCols; c++)
        {
            temp = this.matrixData[indx1*this.maxMatrixCols + c];
            this.matrixData[indx1*this.maxMatrixCols + c] =
                this.matrixData[indx2*this.maxMatrixCols + c];
            this.matrixData[indx2*this.maxMatrixCols + c] = temp;
        }
    }

    public void colExg(int indx1, int indx2)
    {
        colExg(indx1, indx2, 0);
    }
    /**
     * Swaps the entries of two columns from row beginAt down; LUFact calls it on L so that L times
     * the reduced matrix still equals the input.
     */
    public void colExg(int indx1, int indx2, int beginAt)
    {
        double temp = 0.0;

        if (indx1 < 0 || indx1 >= this.maxMatrixCols ||
            indx2 < 0 || indx2 >= this.maxMatrixCols )
          return;

        for (int r = beginAt; r < this.matrixRows; r++)
        {
            temp = this.matrixData[r*this.maxMatrixCols + indx1];
            this.matrixData[r*this.maxMatrixCols + indx1] =
                this.matrixData[r*this.maxMatrixCols + indx2];
            this.matrixData[r*this.maxMatrixCols + indx2] = temp;
        }
    }

    public void rowMultiply(int indx, double val)
    {
        rowMultiply(indx, val, 0);
    }
    /**
     * Multiplies the logical columns of row indx from beginAt onward by val; indx is not checked.
     */
    public void rowMultiply(int indx, double val, int beginAt)
    {
        for (int c = beginAt; c < this.matrixCols; c++)
        {
            this.matrixData[indx*this.maxMatrixCols + c] =
                this.matrixData[indx*this.maxMatrixCols + c]*val;
        }
    }

    public void colMultiply(int indx, double val)
    {
        colMultiply(indx, val, 0);
    }
    /**
     * Column counterpart of rowMultiply, starting at row beginAt.
     */
    public void colMultiply(int indx, double val, int beginAt)
    {
        for (int r = beginAt; r < this.matrixRows; r++)
        {
            this.matrixData[r*this.maxMatrixCols + indx] =
                this.matrixData[r*this.maxMatrixCols + indx]*val;
        }
    }

    /**
     * Replaces each logical entry with mat's entry when that one is larger; a NaN from mat fails
     * the comparison, so the current value is kept.
     */
    public void maxVector(Matrix mat)
    {
        // This funtion will compare the matrix with another
        // matrix, and then set the vector with larger scalor value.
        int r=0,c=0;
        double val1=0.0,val2=0.0;

        for (r=0;r<matrixRows;r++)
        {
            for (c=0;c<matrixCols;c++)
            {
               val1 = this.matrixData[r*this.maxMatrixCols + c];
               val2 = mat.getElement(r,c);

               if (val1 < val2)
                   this.matrixData[r*this.maxMatrixCols + c] = val2;
            }
        }
     }

    public void multiplyVector(Matrix mat)
    {
        // This funtion will multiply the elements with
        // another matrix.
        int r=0,c=0;

        for (r=0;r<matrixRows;r++)
        {
            for (c=0;c<matrixCols;c++)
            {
               this.matrixData[r*this.maxMatrixCols + c] *= mat.getElement(r,c);
            }
        }
     }

    /**
     * Divides pairwise in place; a zero divisor yields infinity or NaN under Java double
     * arithmetic, not an exception.
     */
    public void divideVector(Matrix mat)
    {
        // This funtion will divide the elements with
        // another matrix.
        int r=0,c=0;

        for (r=0;r<matrixRows;r++)
        {
            for (c=0;c<matrixCols;c++)
            {
               this.matrixData[r*this.maxMatrixCols + c] /= mat.getElement(r,c);
            }
        }
     }

    /**
     * Prints a leading newline, then each logical row as values each followed by a space, ending
     * with a newline; padding is not printed. Each print call has its own catch, so a runtime
     * exception from the writer drops only that piece.
     */
    public void printMatrix(PrintWriter pwr)
    {
        int r=0,c=0;

        try
        {
          pwr.print("\n");
        }
        catch (Exception e)
        {
        }

        for (r=0;r<matrixRows;r++)
        {
          for (c=0;c<matrixCols;c++)
           {
              try
              {

                  pwr.print(this.matrixData[r*this.maxMatrixCols + c] + " ");

              }
              catch (Exception e)
              {
              }
           }
           try
           {
                  pwr.print("\n");
           }
           catch (Exception e)
           {
           }
        }
    }

    /**
     * Without transposeJoin the result is [A B] with A's row count; with it the result is
     * [transpose(A) transpose(B)], with as many rows as A has columns. A 2x2 joined with a 2x1
     * gives 2x3 in the first mode, and a 2x3 joined with a 1x3 gives 3x3 in the second.
     */
    public static Matrix join(Matrix matA, Matrix matB, boolean transposeJoin)
    {
      Matrix matC = null;
      int row = 0, col = 0, c=0, col0=0, r = 0;
      double vals[] = null;

      if(!transposeJoin)
      {
        row = matA.getNumRow();
        col = matA.getNumCol()+matB.getNumCol();
        col0 = matA.getNumCol();

        matC = new Matrix(row,col);
        vals = matC.getMatrixData();

        for(r=0;r<row;r++)
        {
          for(c=0;c<col0;c++)
          {
            vals[r*col+c] = matA.getElement(r,c);
          }
          for(c=col0;c<col;c++)
          {
            vals[r*col+c] = matB.getElement(r,c-col0);
          }
        }
      }
      else
      {
        row = matA.getNumCol();
        col = matA.getNumRow()+matB.getNumRow();
        col0 = matA.getNumRow();

        matC = new Matrix(row,col);
        vals = matC.getMatrixData();

        for(r=0;r<row;r++)
        {
          for(c=0;c<col0;c++)
          {
            vals[r*col+c] = matA.getElement(c,r);
          }
          for(c=col0;c<col;c++)
          {
            vals[r*col+c] = matB.getElement(c-col0,r);
          }
        }
      }

      return matC;
    }

    /**
     * Reduces M in place to row echelon form with every pivot scaled to 1, applying the same row
     * operations to P after resetting P's logical region to identity, so P times the original M
     * equals the result. i is the next pivot row, k the column tried for it, and the final i is
     * the number of pivots. For M = [[0,2],[0,4]], column 0 has no usable entry, row 0 takes pivot
     * 2 in column 1 and becomes [0,1], row 1 becomes [0,0], and 1 is returned.
     */
    public static int GEliminate(Matrix matM, Matrix matP)
    {
      // Gaussian Elimination of matrix M. Matrix P stores the
      // transformation to the left that convert M to echelon form.
      // Note: This function is destructive to both matrix M and P.
      int row = matM.getNumRow();
      int col = matM.getNumCol();
      int h=0,j=0,k=0,i=0,colp = 0;
      double dbv = 0.0;
      boolean rowExg = false;

      // P is addressed by M's row indices, so it needs at least as many rows as M.
      colp = matP.getNumCol();
      matP.setIdentity();

      // find the first non-zero element, this will be
      // the pivot for row 0.
      while(i< row)
      {
        // Once every column has been tried, the loop ends even if rows remain unprocessed.
        if (k < col)
        {
          // A pivot below ZERO is replaced by swapping in the first row below whose entry in
          // column k is usable.
          if (Math.abs(matM.getElement(i,k)) < ZERO)
          {
            // Since this element is 0, we need
            // to find a new pivot. Find the first non-zero element
            // to replace the current 0 element.
            rowExg = false;

            for (j=i+1;j<row;j++)
            {
              if (Math.abs(matM.getElement(j,k)) >= ZERO)
              {
                matM.rowExg(i,j,k);
                // P swaps whole rows, not from column k, because its columns do not follow M's
                // echelon structure.
                matP.rowExg(i,j);
                rowExg = true;
                break;
              }
            }
            // rowExg is used to state if we have found
            // a replacing non-zero element.
            if (rowExg) //Found a non-zero element
            {
              //Normalize pivot point
              dbv = 1.0/matM.getElement(i,k);

              // Scaling by the reciprocal makes the pivot 1, so the elimination factor for row j
              // is just minus its entry in column k.
              matM.rowMultiply(i,dbv,k);
              matP.rowMultiply(i,dbv);

              // since we have found a non-zero element, we can
              // now normalized the pivot row by scaling the current row.

              // then eliminate the non-zero element (replace with zero)
              for (j=i+1;j<row;j++)
              {
                if (Math.abs(matM.getElement(j,k)) >= ZERO)
                {
                  // Row j gets row i times minus its column-k entry, which clears that entry; M is
                  // updated from column k only, P across all its columns. Rows whose entry is
                  // already below ZERO are skipped.
                  dbv=-1.0*matM.getElement(j,k);
                  //Modify matrix
                  for (h=k;h<col;h++)
                  {
                    matM.setElement(j,h,matM.getElement(j,h)+
                                        matM.getElement(i,h)*dbv);
                  }
                  //Modify transformation
                  for (h=0;h<colp;h++)
                  { matP.setElement(j,h,matP.getElement(j,h)+
                                        matP.getElement(i,h)*dbv);
                  }
                }
              }
            }
            else
            {
              // Cancels the increment below, so the same row i is tried against the next column;
              // this is how all-zero columns are passed over without counting a pivot.
              i=i-1;
              //If no non-zero element, no need to elimination.
            }
          }
          else //Non-zero pivot
          {
             //Normalize pivot point
             dbv = 1.0/matM.getElement(i,k);

             // Same scaling and elimination as in the swap branch, done on the row already in
             // place.
             matM.rowMultiply(i,dbv,k);
             matP.rowMultiply(i,dbv);

             // since we have found a non-zero element, we can
             // now normalized this pivot row.

             // then eliminate the non-zero element (replace with zero)
             for (j=i+1;j<row;j++)
             {
               if (Math.abs(matM.getElement(j,k)) >= ZERO)
               {
                 dbv=-1.0*matM.getElement(j,k);
                 //Modify matrix
                 for (h=k;h<col;h++)
                 {
                   matM.setElement(j,h,matM.getElement(j,h)+
                                       matM.getElement(i,h)*dbv);
                 }
                 //Modify transformation
                 for (h=0;h<colp;h++)
                 { matP.setElement(j,h,matP.getElement(j,h)+
                                       matP.getElement(i,h)*dbv);
                 }
               }
             }
          }
          // Both indices advance together after each pivot, so a pivot never sits left of or above
          // an earlier one.
          i=i+1;
          k=k+1;
        }
        else // All columns considered; Ends here.
          break;
      }
      // Return the rank of this matrix.
      return i;
    }

    /**
     * Eliminates M in place to upper form U without scaling pivots, and builds L so that L times
     * the current M equals the original M after every step. U receives a copy of the reduced M,
     * and the pivot count is returned as in GEliminate. For [[2,1],[4,3]] the multiplier is -2,
     * giving U = [[2,1],[0,1]] and L = [[1,0],[2,1]].
     */
    public static int LUFact(Matrix matM, Matrix matU, Matrix matL)
                             throws Exception
    {
      // LU Factorization of matrix M. Matrix matU stores the
      // upper triangular matrix after transformation. Matrix matL
      // stores the lower triangular factor.

      int row = matM.getNumRow();
      int col = matM.getNumCol();
      int h=0,j=0,k=0,i=0;
      double dbv = 0.0, dbv2 = 0.0;
      boolean rowExg = false;
      ArrayList<String> fixes = null;

      // A non-square M, or an L whose logical size differs from M's, is rejected before anything
      // is changed, each with a FixableException carrying a one-entry list of fix text.
      if (row != col)
      {
        fixes = new ArrayList<String>();
        fixes.add("Please ensure the matrix is a square matrix");
        fixes.trimToSize();
        throw new FixableException(
          "Invalid Matrix passed for LU decomposition",
            null,fixes);
      }
      else if (row != matL.getNumRow() || col != matL.getNumCol())
      {
        fixes = new ArrayList<String>();
        fixes.add("Please ensure the matrix L has the same number of rows "
                   +"or columns as matrix M.");
        fixes.trimToSize();
        throw new FixableException(
          "Invalid Matrix L passed to LU decomposition",
            null,fixes);
      }

      // L starts as identity; U is not checked and takes M's sizes at the end through assignTo.
      matL.setIdentity();

      // find the first non-zero element, this will be
      // the pivot for row 0.
      while(i< row)
      {
        if (k < col)
        {
          if (Math.abs(matM.getElement(i,k)) < ZERO)
          {
            // Since this element is 0, we need
            // to find a new pivot. Find the first non-zero element
            // to replace the current 0 element.
            rowExg = false;
            for (j=i+1;j<row;j++)
            {
              if (Math.abs(matM.getElement(j,k)) >= ZERO)
              {
                // A swap of rows in M is matched by swapping the same columns of L; otherwise L
                // times M would no longer equal the input.
                matM.rowExg(i,j,k);

                // Must column exchange L
                matL.colExg(i,j);
                rowExg = true;
                break;
              }
            }
            // rowExg is used to state if we have found
            // a replacing non-zero element.
            if (rowExg) //Found a non-zero element
            {
              // Reciprocal of the pivot
              dbv2 = 1.0/matM.getElement(i,k);

               // then eliminate the non-zero element (replace with zero)
              for (j=i+1;j<row;j++)
                 {
                   if (Math.abs(matM.getElement(j,k)) >= ZERO)
                   {
                     dbv=-1.0*matM.getElement(j,k);

                     //Modify matrix
                     for (h=k;h<col;h++)
                     {
                       // The multiplier dbv*dbv2 is minus M(j,k)/M(i,k), so column k of row j
                       // becomes zero while the pivot row keeps its scale.
                       matM.setElement(j,h,matM.getElement(j,h)+(
                                           matM.getElement(i,h)*dbv*dbv2));
                     }

                     //Modify transformation
                     for (h=0;h<row;h++)
                     {
                       // Adding c times row i to row j of M is undone on the left by subtracting c
                       // times column j of L from column i of L, which keeps the product L*M
                       // unchanged.
                       matL.setElement(h,i,matL.getElement(h,i)+(
                                           matL.getElement(h,j)*(-1.0)*dbv*dbv2));
                     }
                   }
                 }
              } // End non-zero elements elimination
            else
            {
              // As in GEliminate, keeps row i for the next column.
              i=i-1;
              //If no non-zero element, no need to elimination.
            }
          }
          else //Non-zero pivot
          {
             // Reciprocal of the pivot
             dbv2 = 1.0/matM.getElement(i,k);

              // then eliminate the non-zero element (replace with zero)
             for (j=i+1;j<row;j++)
             {
               if (Math.abs(matM.getElement(j,k)) >= ZERO)
               {
                 dbv=-1.0*matM.getElement(j,k);

                 //Modify matrix
                 for (h=k;h<col;h++)
                 {
                   matM.setElement(j,h,matM.getElement(j,h)+(
                                       matM.getElement(i,h)*dbv*dbv2));
                 }

                 //Modify transformation
                 for (h=0;h<row;h++)
                 {
                   matL.setElement(h,i,matL.getElement(h,i)+(
                                       matL.getElement(h,j)*(-1.0)*dbv*dbv2));
                 }
               }
             }
          } // End Non-zero pivot handling
          i=i+1;
          k=k+1;
        }
        else // All columns considered; Ends here.
          break;
      }

      // U is the reduced matrix M.
      matU.assignTo(matM);

      // Return the rank of this matrix.
      return i;
    }

    /**
     * Classical Gram-Schmidt: each column of M, minus its projections onto the earlier columns of
     * Q with coefficients taken from the original M column, is normalized into column i of Q; R is
     * then Q transposed times M. Q must already have room for numrow x numcol, and M is only read.
     * For the single column [3,4], Q = [0.6,0.8] and R = [5].
     */
    public static void QRFact(Matrix matM, Matrix matQ, Matrix matR)
                              throws Exception
    {
        // Use Gram-Schmidt orthogonalization to performing
        // QR Factorization
        double temp;
        double val2;
        int numrow, numcol;
        int i, j, k;

        numrow = matM.getNumRow();
        numcol = matM.getNumCol();
        for (i = 0; i < numcol; i++)
        {
            for (j = 0; j < numrow; j++)
               matQ.setElement(j, i, matM.getElement(j, i));

            for (j = 0; j < i; j++)
            {
               temp = 0.0;
               // Projection onto column j
               for(k = 0; k < numrow; k++)
                  temp = temp + matM.getElement(k, i)*matQ.getElement(k, j);
               for(k = 0; k < numrow; k++)
                  matQ.setElement(k, i, matQ.getElement(k, i)-temp*
                                        matQ.getElement(k, j));
            }
            val2 = 0.0;
            for (k = 0; k < numrow; k++)
                 val2 += matQ.getElement(k, i)*matQ.getElement(k, i);
            // A residual norm below ZERO means column i lies in the span of the earlier ones, so
            // the method throws; Q keeps the columns already computed.
            if (Math.sqrt(val2) < ZERO)
            {
               throw new Exception("The columns of matM " +
                 "are not independent. This is necessary for " +
                 "QR Factorization.");
            }
            val2 = Math.sqrt(val2);
            for (k = 0; k < numrow; k++)
              matQ.setElement(k, i, matQ.getElement(k, i)/val2);
        }

        // Since Q and M are known, find R by inner product operation
        matR.assignTo(matQ.transpose().multiply(matM));
    }

    /**
     * Same Gram-Schmidt pass as the three-argument QRFact, filling only Q.
     */
    public static void QRFact(Matrix matM, Matrix matQ) throws Exception
    {
        // Use Gram-Schmidt orthogonalization to performing
        // QR Factorization
        double temp;
        double val2;
        int numrow, numcol;
        int i, j, k;

        numrow = matM.getNumRow();
        numcol = matM.getNumCol();
        for (i = 0; i < numcol; i++)
        {
            for (j = 0; j < numrow; j++)
               matQ.setElement(j, i, matM.getElement(j, i));

            for (j = 0; j < i; j++)
            {
               temp = 0.0;
               // Projection onto column j
               for(k = 0; k < numrow; k++)
                  temp = temp + matM.getElement(k, i)*matQ.getElement(k, j);
               for(k = 0; k < numrow; k++)
                  matQ.setElement(k, i, matQ.getElement(k, i)-temp*
                                        matQ.getElement(k, j));
            }
            val2 = 0.0;
            for (k = 0; k < numrow; k++)
                 val2 += matQ.getElement(k, i)*matQ.getElement(k, i);
            if (Math.sqrt(val2) < ZERO)
            {
               throw new Exception("The columns of M " +
                 "are not independent. This is required for " +
                 "QR factorization.");
            }
            val2 = Math.sqrt(val2);
            for (k = 0; k < numrow; k++)
              matQ.setElement(k, i, matQ.getElement(k, i)/val2);
        }
    }

    /**
     * Builds lower triangular L with L times its transpose equal to M, column by column: the
     * diagonal is the square root of M(i,i) minus the squares already in row i, and each entry
     * below divides the rest of M(j,i) by that root. Only the lower triangle of M is read. For M =
     * [[4,2],[2,5]] this gives L = [[2,0],[1,2]].
     */
    public static void LLFact(Matrix matM, Matrix matL) throws Exception
    {
        double val;
        int num;

        num = matM.getNumRow();
        // L is cleared before the square check, so a rejected call still leaves L zeroed.
        matL.setZero();
        if (num != matM.getNumCol())
        {
            throw new Exception("Matrix is not a square matrix. " +
                                "This is required for LL factorization.");
        }
        for (int i = 0; i < num; i++)
        {
            val = 0.0;
            for (int k = 0; k < i; k++)
                val += matL.getElement(i, k)*matL.getElement(i, k);
            val = matM.getElement(i, i) - val;
            // A non-positive remainder means M is not positive definite, and its square root could
            // not be taken.
            if (val <= 0.0)
            {
                throw new Exception("Matrix is not positive definite. " +
                                    "This is required for LL factorization.");
            }
            double pivot = Math.sqrt(val);
            matL.setElement(i, i, pivot);
            for (int j = i + 1; j < num; j++)
            {
                val = 0.0;
                for (int k = 0; k < i; k++)
                    val += matL.getElement(i, k)*matL.getElement(j, k);
                matL.setElement(j, i, (matM.getElement(j, i)-val)/pivot);
            }
        }
    }

    /**
     * Builds unit lower triangular L and diagonal D with L*D*L^T equal to M, storing D in column 0
     * of B. The first result is 0 when all pivots are positive; 1 is added when any pivot's
     * magnitude is below ZERO, and 2 when none is positive but some are negative, so 1, 2 and 3
     * also occur; 4 means pivots of both signs. The second is the row of the most negative pivot,
     * or -1. For [[4,2],[2,-1]] the pivots are 4 and -2, giving {4,1}.
     */
    public static int [] LBLFact(Matrix matM, Matrix matL, Matrix matB)
                                  throws Exception
    {
        /* Returned result iret[0]... =0, Positive Definite */
        /*                        =1,  Positive Semidef*/
        /*                        =2,  Negative Def*/
        /*                        =4,  Indefinite */
        double val;
        int num;
        int iret[]=new int[2];
        num = matM.getNumRow();
        matL.setZero();
        // Only column 0 of B is written afterwards; the identity fill sets its other logical
        // entries.
        matB.setIdentity();
        iret[0]=0;
        int pv=0, nv=0;
        // p starts at 1.0, so the first negative pivot always replaces it, and later ones only
        // when smaller.
        double p=1.0;
        iret[1]=-1;
        if (num != matM.getNumCol())
        {
            throw new Exception("Matrix is not a square matrix. " +
                                "This is required for LBL factorization.");
        }
        for (int i = 0; i < num; i++)
        {
            val = 0.0;
            matL.setElement(i, i, 1.0);
            for (int k = 0; k < i; k++)
                val += matL.getElement(i, k)*matL.getElement(i, k)*
                       matB.getElement(k, 0);
            val = matM.getElement(i, i) - val;
            // A near-zero pivot is stored as 0, and the entries of L below it are set to 1.0
            // rather than divided by it; the rest of the row's work is then skipped.
            if(Math.abs(val) < ZERO)
            {
                matB.setElement(i, 0, 0.0);
                for (int j = i + 1; j < num; j++)
                  matL.setElement(j, i, 1.0);
                iret[0]=1;
                continue;
            }
            matB.setElement(i, 0, val);
            if(val <0.0)
            {
              nv=1;
              if(val < p)
              {
                  p = val;
                  iret[1] = i;
              }
            }
            else
              pv=1;
            for (int j = i + 1; j < num; j++)
            {
                val = 0.0;
                for (int k = 0; k < i; k++)
                    val += matL.getElement(i, k)*matL.getElement(j, k)*
                           matB.getElement(k, 0);

                // Divides by the pivot stored in B, which the check above keeps away from
                // near-zero values.
                matL.setElement(j, i, (matM.getElement(j, i)-val)/matB.getElement(i, 0));
            }
        }
        // pv*nv is nonzero only when pivots of both signs occurred.
        if(pv*nv==0)
        {
          if(nv >0)
             iret[0]=iret[0]+2;
        }
        else
          iret[0]=4;

        return iret;
    }

    /**
     * Solves A X = b by reducing A in place with GEliminate and applying the recorded row
     * operations to b, so A and X change but the caller's b does not. Returns -1 when b is nonzero
     * in a row that elimination emptied, 0 for a unique solution in column 0 of X, and otherwise
     * the number of free unknowns. With reduced A = [[1,2],[0,1]] and transformed b = [5,2], back
     * substitution gives x1 = 2 and x0 = 5 - 2*2 = 1.
     */
    public static int LinearSys(Matrix matA, Matrix matB, Matrix matX)
    {
       // Solve for unknown X in equation b = AX.
       // We solve thru finding RREF for
       // Matrix A and B.
       int numeq=0,numuk=0,rank=0,h=0,i=0,j=0,k=0;
       double val=0.0;
       Matrix matP = null; // For transformation

       numeq = matA.getNumRow();
       numuk = matA.getNumCol();

       matP = new Matrix(numeq,numeq);
       matP.setIdentity();

       rank = GEliminate(matA,matP);
       // matB now refers to the new product P*b; the caller's matrix is left as it was.
       matB = matP.multiply(matB);
       matP = null;
       matX.setZero();

       // Check for non-zero solution on the b vector
       for (i=rank;i<numeq;i++)
       {
         // Rows from rank down are zero in the reduced A, so a nonzero right side in any of them
         // makes the system inconsistent.
         if (Math.abs(matB.getElement(i,0)) > ZERO)
         {
           return -1; // no solution.
         }
       }
       // result is unique (only one solution)
       if(rank == numuk)
       {
         // With rank equal to the unknown count no column was skipped, so pivot i sits at (i,i)
         // and equals 1, and back substitution needs no division.
         for(i=numuk-1;i>=0;i--)
         {
            val=0.0;
            for(j=i+1;j<numuk;j++)
               val=val+(matA.getElement(i,j)*matX.getElement(j,0));

            matX.setElement(i,0,matB.getElement(i,0) - val);
         }
       }
       else
       {
         // Infinite number of solutions
         int colb=1;
         // colb starts at the last column of X; each free unknown found right of a pivot takes the
         // next column down.
         colb = numuk-rank;
         int col;

         // Let Xi for i>rank equal to 1.0
         for (i=rank-1,col=numuk;i>=0;i--)
         {
           // The first entry above ZERO from column i onward in row i is that row's pivot j; col
           // then drops to j, so the next row up searches only left of it.
           for (j=i;j<col;j++)
             if (Math.abs(matA.getElement(i,j)) > ZERO)
             {
               // Let the columns after "j" be free
               for(h=col-1;h>j;h--)
               {
                 // Free unknown h is set to 1 in its own column of X and left at 0 in column 0.
                 matX.setElement(h,colb,1.0);
                 colb--;
               }
               // assign to the main Matrix X
               for(h=0;h<=numuk-rank;h++)
               {
                 // Every column h of X gets unknown j solved from row i with right side b(i), so
                 // column 0 holds the solution with every free unknown at 0, and a column that
                 // received a 1 above holds one with that free unknown at 1; X needs numuk-rank+1
                 // columns.
                 val = 0.0;
                 for (k=j+1;k<numuk;k++)
                 {
                   val = val + matA.getElement(i,k)*matX.getElement(k,h);
                 }
                 matX.setElement(j,h,matB.getElement(i,0) - val);
               }
               col=j;
             }
         }
         return (numuk-rank);
       }

     return 0;
   }

    /**
     * Solves L*L^T x = b for the L from LLFact: forward substitution solves L y = b into X, then
     * backward substitution solves L^T x = y by reading L transposed. B is overwritten with
     * intermediate values, and the unknown count comes from X. For L = [[2,0],[1,2]] and b =
     * [4,7], y = [2,2.5] and x = [0.375,1.25].
     */
    public static void LinearSysLT(Matrix matL, Matrix matB, Matrix matX)
                                   throws Exception
    {
       int numuk;

       numuk = matX.getNumRow();
       // Forward substitution
       for (int i = 0; i < numuk; i++)
       {
           // A diagonal entry below ZERO makes L singular, so the method throws before dividing;
           // entries of X above row i are already written.
           if (Math.abs(matL.getElement(i, i)) < ZERO)
           {
               throw new Exception("Cannot solve the set of equations. " +
                                   "Matrix is singular.");
           }
           else
           {
               for (int j = 0; j < i; j++)
                   matB.setElement(i, 0, matB.getElement(i, 0)-matL.getElement(i, j)*matX.getElement(j, 0));
               matX.setElement(i, 0, matB.getElement(i, 0)/matL.getElement(i, i));
           }
       }
       // Backward substitution
       matB.assignTo(matX);
       // B now holds a copy of y as the right side for the backward pass, while X is overwritten
       // in place from the last row up.
       for (int i = numuk - 1; i >= 0; i--)
       {
           // No need to check if singular. This was done before.
           for (int j = i+1; j < numuk; j++)
               matB.setElement(i, 0, matB.getElement(i, 0)-matL.getElement(j, i)*matX.getElement(j, 0));
           matX.setElement(i, 0, matB.getElement(i, 0)/matL.getElement(i, i));
       }
    }

    /**
     * Solves L*D*L^T x = b using L and the diagonal in column 0 of matB as produced by LBLFact,
     * with b supplied in matB2, which is overwritten. The forward pass solves L y = b, the middle
     * step divides y by D, and the backward pass solves L^T x = D^-1 y with L read transposed.
     */
    public static void LinearSysLBL(Matrix matL, Matrix matB, Matrix matB2, Matrix matX)
                                    throws Exception
    {
       int numuk;
       double val,val2;

       numuk = matL.getNumRow();
       // Forward substitution
       for (int i = 0; i < numuk; i++)
       {
           for (int j = 0; j < i; j++)
               matB2.setElement(i, 0, matB2.getElement(i, 0)
                     -(matL.getElement(i, j)*matX.getElement(j, 0)));
           // Divides by L's diagonal, which LBLFact sets to 1.
           matX.setElement(i, 0, (matB2.getElement(i, 0))/matL.getElement(i, i));
       }
       // Calculate B3 = invB*X

       matB2.assignTo(matX);
       for (int i = 0; i < numuk; i++)
       {
           val=matB.getElement(i, 0);
           val2=matB2.getElement(i, 0);
           // A zero entry of D admits a solution only if the matching y entry is also near zero;
           // that component is then set to 0, and otherwise the method throws.
           if (Math.abs(val) < ZERO)
           {
             if(Math.abs(val2) > ZERO )
               throw new Exception("No solution exists for the set of equations." );
             val2 = 0.0;
           }
           else
             val2=val2/val;

           // matB2 now holds D^-1 y, the right side for the backward pass.
           matB2.setElement(i, 0, val2);
       }

       // Backward substitution
       for (int i = numuk-1; i >= 0; i--)
       {
           for (int j = i+1; j < numuk; j++)
               matB2.setElement(i, 0, matB2.getElement(i, 0)
                     -(matL.getElement(j, i)*matX.getElement(j, 0)));
           matX.setElement(i, 0, (matB2.getElement(i, 0))/matL.getElement(i, i));
       }
    }

    /**
     * Wraps a padding-free copy from scale(1.0) in a GMatrix, which reads the array row-major with
     * stride matrixCols, inverts it there and copies the rows back into a new compact matrix; this
     * matrix is unchanged.
     */
    public Matrix invert()
    {
        GMatrix mat = new GMatrix(this.matrixRows,this.matrixCols,this.scale(1.0).getMatrixData());
        mat.invert();

        Matrix m = new Matrix(this.matrixRows,this.matrixCols);
        double [] row = new double[this.matrixCols];
        for(int i=0;i<this.matrixRows;i++)
        {
          mat.getRow(i,row);
          // The row buffer holds exactly matrixCols values, matching the new matrix's stride, so
          // setRowData accepts it.
          m.setRowData(i,0, row);
        }
        return m;
    }

    /**
     * Logical squareness is required; otherwise NaN is returned instead of an exception.
     */
    public double determinant()
    {
      if(this.matrixRows != this.matrixCols)
        return Double.NaN;
      return determinantG(this);
    }

    /**
     * Runs Gaussian elimination on a clone, so m is untouched. A zero pivot is replaced by the
     * first row below with a nonzero entry in that column, flipping the sign, and the determinant
     * is the signed product of the diagonal. Comparisons use exact 0.0, not ZERO. For
     * [[0,2],[3,4]] the rows swap to [[3,4],[0,2]], giving -1*3*2 = -6.
     */
    private double determinantG(Matrix m)
    {
        Matrix new_a = null;
        try
        {
          new_a = (Matrix)m.clone();
        }
        catch (Exception e)
        {
          // clone declares a checked exception, so it is wrapped in an Error; the copy constructor
          // it calls throws none itself.
          throw new Error(e);
        }

        int i,j,k,dim;
        double temp;
        double det = 1.0;


        // dim is the logical row count, so only the logical square is eliminated.
        dim = m.getNumRow();

        for (i=0;i<dim-1;i++)
        {
            // pivot.
            if(new_a.getElement(i,i) == 0.0)
            {
              for(j=i+1;j<dim;j++)
              {
                if (new_a.getElement(j,i) != 0.0)
                {
                  // The swap covers all columns so the rows stay whole, and swapping two rows
                  // negates the determinant.
                  for (k=0;k<dim;k++)
                  {
                    temp=new_a.getElement(i,k);
                    new_a.setElement(i,k,new_a.getElement(j,k));
                    new_a.setElement(j,k,temp);
                  }
                  det=-det;
                  break;
                }
              }
            }

            // If no row below has a nonzero entry, the column is all zero from the diagonal down,
            // so the determinant is 0.
            if(new_a.getElement(i,i) == 0.0)
            {
              // If still an singular, Then 0
              return 0.0;
            }
            for (j=i+1;j<dim;j++)
            {
                if(new_a.getElement(j,i) != 0.0)
                {
                    double factor =  (new_a.getElement(j,i)* 1.0)/new_a.getElement(i,i);
                    // Columns left of i are not used by the remaining steps, so the update starts
                    // at column i.
                    for (k = i;k<dim;k++) // start from i
                    {
                      new_a.setElement(j,k,
                        (new_a.getElement(j,k) - factor*new_a.getElement(i,k)));
                    }
                }
            }
        }

        // product of the diagnal elements.
        for (i=0;i<dim;i++)
        {
          det = det * new_a.getElement(i,i);
        }

    return det;
    }
}
