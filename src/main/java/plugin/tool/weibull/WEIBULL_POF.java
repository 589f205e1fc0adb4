package plugin.tool.weibull;

/**
 * The <code>WEIBULL_POF</class> describes Weibull "Probability of
 * Failure (POF)" (i.e. PDF: Probability Density Function) and
 *  "cumulative" POF functions for the given age, i.e. "u".<br>
 *    (Weibull POF is according with Weibull reliability figure)<br>
 *    "Cumulative" Weibull POF is simply complementary to reliability.<br>
 *
 */

public class WEIBULL_POF {

    /**
     * Retrieves the Weibull probability value for the given parameters.
     * 
     * @param eta shape
     * @param beta scale
     * @param gamma location
     * @param u age
     * @return Probability of failure (POF) value for the given age "u".
     */
    public double getWeibullPOF(double eta,double beta,double gamma, double u){
        //Check.
        if(eta<0 || beta<0 || u<0){
            return Double.NaN;
        }

        if(u<gamma){
            return 0;
        }
        //> Computation.
        double t=(u-gamma)/beta;
        u=Math.pow(t,eta-1);
        if((u==Double.NaN)
        || (u==Double.NEGATIVE_INFINITY)
        || (u==Double.POSITIVE_INFINITY)){
            return Double.NaN;
        }
        double v=Math.exp(-Math.pow(
                            t,
                            eta));
        if((v==Double.NaN)
        || (v==Double.NEGATIVE_INFINITY)
        || (v==Double.POSITIVE_INFINITY)){
            return Double.NaN;
        }
        u=(eta/beta)*u*v;
        if(u==Double.NaN
        || u==Double.NEGATIVE_INFINITY
        || u==Double.POSITIVE_INFINITY){
            return Double.NaN;
        }
        // Any result outside [0,1] is reported as NaN, even where the density formula gives more
        // than 1.
        if(u<0 || u>1){
            return Double.NaN;
        }
        return u;
    }

    /**
     * Retrieves "Cumulative" Weibull POF according with "u" age value.
     * 
     * @param eta shape
     * @param beta scale
     * @param gamma location
     * @param u age
     * @return "Cumulative" Weibull POF according with "u" age value.
     */
    public double getWeibullCumPOF(double eta,double beta,double gamma,
                                    double u){
        //Check.
        if(eta<0 || beta<0 || u<0){
            return Double.NaN;
        }

        if(u<gamma){
            return 0;
        }
        //"Cumulative" pof is the complement of reliability.
        u=Math.exp(-Math.pow(
                    (u-gamma)/beta,
                    eta));
        if((u==Double.NaN)
        || (u==Double.NEGATIVE_INFINITY)
        || (u==Double.POSITIVE_INFINITY)){
            return Double.NaN;
        }
        u=1-u;
        if(u<0 || u>1){
            return Double.NaN;
        }
        return u;
    }
}//end class declaration
