/*
 * Stand-in for the vendor wrapper's missing learner class (Learner): only the learning-method
 * constants that Environ sends to the library's type check. Learning is not supported by the
 * stand-in library (NETICA).
 */
package norvavel.netica;

public class Learner {
	public static final int COUNTING_LEARNING = 1;
	public static final int EM_LEARNING = 3;
	public static final int GRADIENT_DESCENT_LEARNING = 4;
}
