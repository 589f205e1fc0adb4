package plugin.progmodel.pace;

import com.solralia.core.util;

/**
 * Universe of discourse class that defines the region within which the element is defined
 */
public final class UniverseOfDiscourse {
    
    // properties
    protected double max;   // max value
    protected double min;   // min value
    
    /**
     * Creates a universe of discourse with minimum and maximum values
     * @param min  minimum value of UOD
     * @param max maximum value of UOD
     */
    public UniverseOfDiscourse(double min, double max)
    {
        // Neither setter compares min with max, so a reversed pair is stored as given.
        setMin(min);
        setMax(max);
    }
    
    /**
     * Return the maximum of the UOD
     * @return double maximum
     */
    public double getMax() {
        return max;
    }
    /**
     * Return the minimum of the UOD
     * @return double minimum
     */
    public double getMin() {
        return min;
    }
    /**
     * Set the maximum of the UOD
     * @param max double maximum
     */
    public void setMax(double max) {
        this.max = max;
    }
    /**
     * Set the minimum of the UOD
     * @param min double minimum
     */
    public void setMin(double min) {
        this.min = min;
    }
    
    /**
     * Returns the UOD as an array
     * @return flattened array representation of the UOD
     */
    public double[] toArray()
    {
        // construct an array using the common array length
        double s = (this.getMax()-this.getMin())/(Options.getArrayLength()-1);
        // The step spreads the common array length over the span with both ends counted. For
        // example, min 0, max 10 and length 11 give a step of 1.
        return toArray(s);
    }
    
    /**
     * Returns the UOD as an array with n entries
     * @param n number of entries in returned array
     * @return flattened array representation of the UOD
     */
    public double[] toArray(int n)
    {
        // n must be at least 2. With n = 1 the double division makes the step infinite, or NaN
        // when min equals max. For example, min 0, max 10 and n = 5 give a step of 2.5.
        double s = (this.getMax()-this.getMin())/(n-1);
        return toArray(s);
    }
    
    /**
     * Returns the UOD as an array with increments of s
     * @param s increment size
     * @return flattened array representation of the UOD
     */
    public double[] toArray(double s)
    {
        return util.range(this.getMin(), s, this.getMax());
    }
    
    /**
     * Return a formatted string of the UOD min and max
     * @return UOD min and max
     */
    @Override
    public String toString() {
        return "plugin.progmodel.pace.UniverseOfDiscourse: min = " + this.getMin() + " | " + "max = " + this.getMax();
    }
}
