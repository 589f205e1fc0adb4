package plugin.progmodel.pace;

import com.solralia.core.util;

/**
 * plugin.progmodel.pace.TriangularMembershipFunction defines a triangular membership function, which described by the three parameters, a, b,
 * and c. The parameters are in terms of the universe in which the membership function is defined and should, in fact, be numbers between the 
 * minimum and maximum values of that universe.
 *
 */
public class TriangularMembershipFunction extends MembershipFunction {

    /**
     * Constructs a triangular membership function from the universe and three parameters
     * @param uod universe in which membership function is defined
     * @param p array of three parameters [a b c] <b>Parameters should be in the range 
     * of the UOD and should be a &le; b &le; c </b>
     * @throws Exception -- Parameters do not match membership function model
     */
    public TriangularMembershipFunction(UniverseOfDiscourse uod, double[] p) throws Exception {
        super(uod, p);
    }

    /**
     * Constructs a triangular membership function from the universe and three parameters
     * @param uod universe in which membership function is defined
     * @param a parameter a <b>Parameters should be in the range of the UOD and should be a &le; b &le; c </b>
     * @param b parameter b <b>Parameters should be in the range of the UOD and should be a &le; b &le; c </b>
     * @param c parameter c <b>Parameters should be in the range of the UOD and should be a &le; b &le; c </b>
     * @throws Exception -- Parameters do not match membership function model
     */    
    public TriangularMembershipFunction(UniverseOfDiscourse uod, double a, double b, double c) throws Exception {
        super(uod, new double[] {a, b, c});
    }

    /**
     * Returns the membership value of x in the fuzzy set described by the triangular membership function
     * @param x value to determine membership of
     * @return the membership value of x in the MembershipFunction (fuzzy set)
     */
    @Override
    public double getMembership(double x) {
        // Rising edge: membership goes from 0 at a to 1 at b, and x exactly at b gets 1. With a=0,
        // b=2, c=4, x=1 gives 0.5.
        if (x >= myParameters[0] && x <= myParameters[1]) {
            return util.lininterp(myParameters[0], 0.0, myParameters[1], 1.0, x);
        } else if (x >= myParameters[1] && x <= myParameters[2]) {
            // Falling edge: membership goes from 1 at b to 0 at c. With a=0, b=2, c=4, x=3 gives
            // 0.5.
            return util.lininterp(myParameters[1], 1.0, myParameters[2], 0.0, x);
        } else {
            // Below a or above c. A NaN x also ends here, because every comparison with NaN is
            // false.
            return 0.0;
        }
    }

    /**
     * Sets the cached parameters of the membership function. For triangular membership functions,
     * the membership parameters are (a,b,c); exactly three are required
     * @param p parameters
     * @throws Exception -- Parameters not consistent with membership function model
     */
    @Override
    public void setParameters(double[] p) throws Exception {
        // This override checks only the count. A null array throws NullPointerException on
        // p.length.
        if (p.length != 3) {
            throw new Exception("plugin.progmodel.pace.TriangularMembershipFunction: 3 membership function parameters are required");
        }
        super.setParameters(p);
    }

    /**
     * Returns a formatted member string
     * @return formatted string
     */
    @Override
    public String toString() {
        // Reads indexes 0 to 2. setParameters here admits exactly three values.
        String output = "plugin.progmodel.pace.TriangularMembershipFunction: "
                + "UOD = [" + super.myUod.getMin() + "," + super.myUod.getMax() + "] | "
                + "[A,B,C] = [" + super.myParameters[0] + "," + super.myParameters[1] + "," + super.myParameters[2] + "]";
        return output;
    }
}
