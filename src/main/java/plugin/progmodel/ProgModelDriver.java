/*
 * Declares an empty public class with no fields and no behaviour.
 */
package plugin.progmodel;

public class ProgModelDriver {

	/**
	 * The constructor has an empty body and does no work.
	 */
	public ProgModelDriver() {
	}

}
