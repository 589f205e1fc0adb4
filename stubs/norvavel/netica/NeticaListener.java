/*
 * Stand-in for the vendor wrapper's missing listener interface for library events (NeticaListener).
 * The stand-in library (NETICA) fires no events.
 */
package norvavel.netica;

public interface NeticaListener {
	void eventOccurred(NeticaEvent event);
}
