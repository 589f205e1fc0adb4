/*
 * Stand-in for the vendor wrapper's missing gui interface DataDisplayer: a component that shows
 * data of the net and can refresh it.
 */
package norvavel.netica.gui;

import norvavel.netica.NeticaException;

public interface DataDisplayer {
	void refreshDataDisplayed() throws NeticaException;
}
