/*
 * Stand-in for the vendor wrapper's missing gui interface RecursingEventListener: a component that
 * passes a listener on to all its sub-components.
 */
package norvavel.netica.gui;

import java.util.EventListener;

public interface RecursingEventListener {
	void addListenerToAllComponents(EventListener eventListener);

	void removeListenerFromAllComponents(EventListener eventListener);
}
