package plugin.tool.weibull;

/**
 * The <code>WEIBULL_MRL</class> describes Weibull
 * "Mean Residual Lifetime" (MRL or "Expected Lifetime") functions.<br>
 *    Mean Residual Lifetime is the time that
 * remains until the next failure (assuming the failure is correctly
 * approximated by Weibull distribution) when changing over a
 * cumulative time "u".<br>
 *    Obviously MRL is "mean" because it is statistically
 * computed; "residual" because after time "u" (the cumulative time
 * elapsed since initialization) a sure event will happen; obviously
 * it will be a <code>failure</code>, in the time period that "remains"
 * till the next failure.
 * 
 */

public class WEIBULL_MRL {
    /**
    * Iteration limit, convergence tolerance and smallest magnitude
    * used by the incomplete gamma evaluations.
    */
    private final static double ITMAX = 200;
    private final static double EPS = 1.0e-15;
    private final static double FPMIN = 1.0e-300;
    /**
    * Retrieves the Weibull MRL value for the given parameters.
    * 
    * @param eta shape
    * @param beta scale
    * @param gamma location
    * @param u age
    * @return MRL value for the given age "u".
    */
    public double getWeibullMRL(double eta,double beta,double gamma, double u){
        //Check.
        if(eta<=0 || beta<=0 || u<0){
            // The parameter check looks at the raw age, before gamma is subtracted below.
            return Double.NaN;
        }
        // Specifics for Weibull distribution.
        if(eta==1){
            // With eta equal to 1 the distribution is exponential and memoryless, so the MRL is
            // beta for every age u and every gamma.
            return beta;
        } else {
            //> Computation.
            // Normalize time "u"
            u=u-gamma;
            if(u<0){
                return Double.NaN;
            }
            // Compute helper.
            double h=beta;
            // j is (u/beta)^eta.
            double j=Math.pow(u/beta,eta);
            if(j==Double.NaN
            || j==Double.NEGATIVE_INFINITY || j==Double.POSITIVE_INFINITY){
                return Double.NaN;
            }
            // Compute helper 2
            j=Math.exp(j);
            if(j==Double.NaN
            || j==Double.NEGATIVE_INFINITY || j==Double.POSITIVE_INFINITY){
                return Double.NaN;
            }
            // Compute gamma
            double g=getUpperCompIncompGamma(1+1/eta,
                                    Math.pow(u/beta,eta));
            if(g==Double.NaN
            || g==Double.NEGATIVE_INFINITY || g==Double.POSITIVE_INFINITY){
                return Double.NaN;
            }
            // Compute MRL.
            g=h * j * g - u;
            if(g==Double.NaN
            || g==Double.NEGATIVE_INFINITY || g==Double.POSITIVE_INFINITY){
                return Double.NaN;
            }
            return g;
        }
    }
    /**
    * Retrieves the Weibull residual life bound for the given
    * reliability "w".
    * 
    * @param eta shape
    * @param beta scale
    * @param gamma location
    * @param u age
    * @param w reliability
    * @return the residual life bound, or <code>Double.NaN</code> if the
    * arguments are invalid or the computation does not give a finite value.
    */
    public double getWeibullRRLBound(double eta,double beta,double gamma,
                                    double u,double w){
        //Check.
        if(eta<=0 || beta<=0 || u<0 || w<0 || w>1){
            return Double.NaN;
        }
        // Normalize time "u"
        u=u-gamma;
        // Compute bound
        w=Math.pow(u,eta)-Math.pow(beta,eta)*Math.log(w);
        if(w==Double.NaN
        || w==Double.NEGATIVE_INFINITY || w==Double.POSITIVE_INFINITY){
            return Double.NaN;
        }
        // Example: eta=1, beta=10, u=0, w=0.5 gives 10*ln2, so the bound is about 6.93.
        w=Math.pow(w,1/eta);
        if(w==Double.NaN
        || w==Double.NEGATIVE_INFINITY || w==Double.POSITIVE_INFINITY){
            return Double.NaN;
        }
        return w - u;
    }
    /**
    * Retrieves the natural log of gamma for the given value of
    * "alpha" of incomplete gamma function.
    * 
    * @param alpha alpha of incomplete gamma function.
    * @return the natural log of gamma for the given value of
    * "alpha" of incomplete gamma function.
    * 
    */
    private double getLnGamma(double alpha){
        //Check.
        if(alpha<=0){
            return Double.NaN;
        }
        //Logarithm of complete gamma function(returns the value
        // ln[gamma(xx)] for xx>0)
        double x,y,tmp,ser;
        double[] cof={76.18009172947146,-86.50532032941678,24.01409824083091,
                        -1.231739572450155,0.1208650973866179e-2,
                        -0.5395239384953e-5};
        int j;

        y=x=alpha;
        tmp=x+5.5;
        tmp -= (x+0.5) * Math.log(tmp);
        ser=1.000000000190015;
        for(j=0;j<6;j++) ser += cof[j]/(++y);
        // The final log needs a positive argument.
        if(ser<=0){
            return Double.NaN;
        }
        // The result is the natural log of the complete gamma function, which is about 0 for
        // alpha=1.
        return -tmp+Math.log(2.5066282746310007*ser/x);
    }
    /**
    * Retrieves the upper complementary incomplete gamma function of
    * alpha end A parameters.
    * 
    * @param alpha alpha parameter.
    * @param A A parameter.
    * @return the gamma function of alpha end A parameters.
    */
    private double getUpperCompIncompGamma(double alpha,double A){
        //Check.
        if(alpha<=0 || A<0){
            return Double.NaN;
        }
        //Check.
        double g=getLnGamma(alpha);
        if(g==Double.NaN
        ||g==Double.POSITIVE_INFINITY
        ||g==Double.NEGATIVE_INFINITY){
            return Double.NaN;
        }
        // Complement of the series, or the continued fraction directly.
        double q;
        // The series is used below alpha+1 and gives the regularized lower function P, so 1-P is
        // taken. Otherwise the continued fraction gives the regularized upper Q directly.
        if(A<(alpha + 1.0)){
            q=getSeriesIncompGamma(alpha,A,g);
            if(q==Double.NaN
            ||q==Double.POSITIVE_INFINITY
            ||q==Double.NEGATIVE_INFINITY){
                return Double.NaN;
            }
            q=1.0-q;
        } else {
            q=getContFracCmpIncompGamma(alpha,A,g);
            if(q==Double.NaN
            ||q==Double.POSITIVE_INFINITY
            ||q==Double.NEGATIVE_INFINITY){
                return Double.NaN;
            }
        }
        // Scales Q by gamma(alpha) through logs, which returns the unregularized upper incomplete
        // gamma. A q of 0 gives log -infinity and a result of 0.
        return Math.exp(g+Math.log(q));
    }
    /**
    * Retrieves the incomplete gamma function of alpha end A parameters by
    * series representation.
    * 
    * @param alpha alpha parameter.
    * @param A A parameter.
    * @param g log of the gamma function of alpha parameter.
    * @return the gamma function of alpha and A parameters.
    */
    private double getSeriesIncompGamma(double alpha,double A,double g){
        int n;
        double sum,del,ap;
        // Returns early for A=0, because log(A) below is undefined at 0.
        if(A==0) return 0.0;
        ap=alpha;
        del=sum=(1.0/alpha);
        // Terms are x^n/(alpha(alpha+1)...(alpha+n)). The loop stops once a term is below EPS
        // relative to the sum, and gives NaN after ITMAX terms without that.
        for(n=1;n<=ITMAX;n++){
            ap += 1.0;
            del *= A/ap;
            sum += del;
            double abs1=Math.abs(sum);
            if(Math.abs(del) < abs1*EPS){
                return sum*Math.exp(-A+alpha*Math.log(A)-g);
            }
        }
        return Double.NaN;
    }
    /**
     * Retrieves the complementary incomplete gamma function of alpha end A
     * parameters by continued fraction representation.
     * 
     * @param alpha alpha parameter.
     * @param A A parameter.
     * @param g log of the gamma function of alpha parameter.
     * @return the gamma function of alpha and A parameters.
     */
    private double getContFracCmpIncompGamma(double alpha,double A,double g){
        /* Used if A>= alpha+1; Set up for evaluating continued fraction*/
        int i;
        double an,b,c,d,del,h;

        b=A+1.0-alpha;
        // With b equal to 0 the first denominator 1/b would be undefined.
        if(b==0) return Double.NaN;
        c=1.0/FPMIN;
        d=1.0/b;
        h=d;
        for(i=1;i<=ITMAX;i++){
            an = -i*(i-alpha);
            b += 2.0;
            d=an*d+b;
            // Near-zero denominators are replaced by FPMIN so that 1/d and an/c stay finite.
            if(Math.abs(d)<FPMIN) d=FPMIN;
            c=b+an/c;
            if(Math.abs(c)<FPMIN) c=FPMIN;
            d=1.0/d;
            del=d*c;
            h *= del;
            if(Math.abs(del-1.0)<EPS) break;
        }
        // i exceeds ITMAX only when the loop ran out without reaching EPS.
        if(i>ITMAX){
            return Double.NaN;
        }
        return Math.exp(-A+alpha*Math.log(A)-g)*h;
    }
}//end class declaration
