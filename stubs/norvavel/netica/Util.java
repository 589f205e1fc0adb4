/*
 * Stand-in for the vendor wrapper's missing debug-log helper of norvavel.netica (Util); messages go
 * to java.util.logging at FINE.
 */
package norvavel.netica;

import java.util.logging.Level;
import java.util.logging.Logger;

class Util {
	static boolean devel = false;

	static void log(String message) {
		Logger.getLogger("norvavel.netica").log(Level.FINE, message);
	}
}
