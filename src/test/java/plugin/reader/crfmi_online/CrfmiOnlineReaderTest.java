/*
 * Opens two CRFMI_ONLINE readers on rule set 5, each on its own thread feeding its own queue,
 * takes the first point from each and closes both. The two points must share time and values, and
 * the time must be near now. The memory and CPU streams must hold plausible values, and the point
 * must carry a node detail.
 */
package plugin.reader.crfmi_online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.project.daccess.OnlineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CrfmiOnlineReaderTest {

    /** The first reader of a rule set samples this machine; a second one gets its samples over the crossbar. */
    @Test
    void masterSamplesThisMachineAndSecondReaderReceivesThem() throws Exception {
        // The property is set before either reader is made.
        System.setProperty("cha.crfmi.interval.msec", "1000");
        CRFMI_ONLINE master = (CRFMI_ONLINE) OnlineDataSet.newInstance("CRFMI_ONLINE");
        CRFMI_ONLINE second = (CRFMI_ONLINE) OnlineDataSet.newInstance("CRFMI_ONLINE");
        master.setRuleSet(5);
        second.setRuleSet(5);
        // The master's stream list serves as the index map in value(). This also holds for the
        // second reader's point, because the test asserts that both points have equal values.
        ArrayList<DataStream> streams = new ArrayList<>(master.getDataStreams());
        assertEquals(streams.size(), second.getDataStreams().size());
        master.setSelectedStreams(streams);
        second.setSelectedStreams(new ArrayList<>(second.getDataStreams()));

        BlockingQueue<DataPoint> q1 = new LinkedBlockingQueue<>();
        BlockingQueue<DataPoint> q2 = new LinkedBlockingQueue<>();
        // Each open runs on its own thread, and points arrive in the queue passed to it.
        Thread t1 = new Thread(() -> open(master, q1));
        Thread t2 = new Thread(() -> open(second, q2));
        t1.start();
        t2.start();
        // Waits up to 20 s for each reader's first point.
        DataPoint p1 = q1.poll(20, TimeUnit.SECONDS);
        DataPoint p2 = q2.poll(20, TimeUnit.SECONDS);
        // The second reader is closed before the master, and then each thread gets 10 s to end.
        second.close();
        master.close();
        t1.join(10000);
        t2.join(10000);

        assertNotNull(p1);
        assertNotNull(p2);
        assertTrue(Math.abs(p1.getTime() - System.currentTimeMillis()) < 10000);
        assertEquals(p1.getTime(), p2.getTime());
        assertEquals(Arrays.asList(p1.getVals()), Arrays.asList(p2.getVals()));
        double total = value(p1, streams, "physmem_total");
        double avail = value(p1, streams, "physmem_available");
        // Available memory must be positive and no greater than the total.
        assertTrue(avail > 0 && avail <= total, avail + " of " + total);
        assertTrue(value(p1, streams, "num_cpus") >= 1);
        assertTrue(p1.getDetailStore().allDetails().containsKey("node"));
    }

    private static double value(DataPoint p, ArrayList<DataStream> streams, String name) {
        for (int i = 0; i < streams.size(); i++) {
            if (streams.get(i).getName().equals(name)) {
                return (Double) p.getVal(i);
            }
        }
        throw new AssertionError("no stream " + name);
    }

    private static void open(CRFMI_ONLINE r, BlockingQueue<DataPoint> q) {
        try {
            r.open(q);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
