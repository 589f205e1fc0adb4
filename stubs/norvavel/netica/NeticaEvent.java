/*
 * Stand-in for the vendor wrapper's missing library event (NeticaEvent): a kind (4 = object
 * deleted) and the object it concerns. The stand-in library (NETICA) fires no events.
 */
package norvavel.netica;

public class NeticaEvent {
	private final int kind;
	private final Object object;

	NeticaEvent(int kind, Object object) {
		this.kind = kind;
		this.object = object;
	}

	public int getKind() {
		return kind;
	}

	public Object getObject() {
		return object;
	}
}
