/*
 * Writes a two-column wait-event CSV to a temporary folder and points the SMR_ONLINE reader at it
 * through a system property. It then runs the reader's open on a second thread while the test
 * polls the queue that open fills. The first two points are checked for their values, whole-second
 * timestamps and one-second spacing.
 */
package plugin.reader.smr_online;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.project.daccess.OnlineDataSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmrOnlineReaderTest {

    /** Each sample of the wait-event file becomes a point; negative values become the missing value. */
    @Test
    void deliversTheSamplesOfItsFile(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("waits.csv"), "db file sequential read,log file sync\n1.5,2\n3,-1\n");
        System.setProperty("cha.clsch.file", f.toString());
        SMR_ONLINE r = (SMR_ONLINE) OnlineDataSet.newInstance("SMR_ONLINE");
        r.setSampleSec(1);
        r.setMissingValue(-5.0);
        ArrayList<DataStream> streams = r.getDataStreams();
        assertEquals("log file sync", streams.get(1).getName());
        r.setSelectedStreams(streams);
        BlockingQueue<DataPoint> q = new LinkedBlockingQueue<>();
        // open gets its own thread because the test must poll the queue while open is still
        // running. An exception inside open is rethrown only on that thread, so the assertions
        // below are what reveal a failure.
        Thread t = new Thread(() -> {
            try {
                r.open(q);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        DataPoint p1 = q.poll(10, TimeUnit.SECONDS);
        DataPoint p2 = q.poll(10, TimeUnit.SECONDS);
        // The reader is stopped and the property cleared before any assertion, so a failed check
        // leaves no running thread or leftover property behind.
        r.close();
        t.join(5000);
        System.clearProperty("cha.clsch.file");
        assertNotNull(p2);
        // The integer 2 in the file comes back as the Double 2.0, since assertArrayEquals compares
        // the boxed values with equals.
        assertArrayEquals(new Object[] {1.5, 2.0}, p1.getVals());
        assertArrayEquals(new Object[] {3.0, -5.0}, p2.getVals());
        assertEquals(0, p1.getTime() % 1000);
        assertEquals(1000, p2.getTime() - p1.getTime());
    }
}
