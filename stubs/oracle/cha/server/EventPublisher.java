// Stand-in for the monitoring host's event publisher, which hands diagnosis belief events to the
// host's clients (host API, not served). It logs each event and keeps the last 1000.
package oracle.cha.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class EventPublisher {

    private static final Logger LOG = Logger.getLogger(EventPublisher.class.getName());
    private static final int MAX_KEPT = 1000;
    private static final LinkedList<Object> EVENTS = new LinkedList<>();

    public static void putEventRequest(Object event) {
        LOG.info("Event published: " + event);
        synchronized (EVENTS) {
            EVENTS.add(event);
            if (EVENTS.size() > MAX_KEPT) {
                EVENTS.removeFirst();
            }
        }
    }

    /** @return a copy of the events kept, oldest first */
    public static List<Object> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
