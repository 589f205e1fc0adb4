/*
 * Replaces any Oracle JDBC driver with a proxy that hands out the scripted connection in db, then
 * reads blocks through the OS_OFFLINE, DBFTE_OFFLINE and ASH_OFFLINE readers. Each test makes a
 * fresh ScriptedOracleDb and sets its script, which maps each sent statement to result rows. The
 * tests then check values in the returned block, and the SQL text and binds the reader sent.
 */
package plugin.reader.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.Selectable;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.project.daccess.OfflineDataSet;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.dstore.oracle.ScriptedOracleDb;
import plugin.reader.ash_offline.ASH_OFFLINE;

/** The management database readers, driven by a scripted Oracle connection. */
class JdbcReadersScriptedTest {

    /**
     * Each test sets this before its reader connects, and the proxy driver reads it on each
     * connect.
     */
    static ScriptedOracleDb db;

    @BeforeAll
    static void scriptedDriver() throws Exception {
        // Loading the Oracle driver class lets it register itself. Every oracle.* driver is then
        // removed, so only the proxy answers Oracle URLs.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        for (Driver d : Collections.list(DriverManager.getDrivers())) {
            if (d.getClass().getName().startsWith("oracle.")) {
                DriverManager.deregisterDriver(d);
            }
        }
        DriverManager.registerDriver((Driver) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                new Class<?>[] {Driver.class}, (p, m, a) -> {
                    // Only jdbc:oracle: and jdbc:scripted: URLs are handled. connect returns the
                    // scripted connection for them and null otherwise, acceptsURL reports whether
                    // the URL matches, int methods such as the version numbers return 0, and other
                    // methods return null.
                    boolean ours = a != null && a[0] instanceof String && ((String) a[0]).matches("jdbc:(oracle|scripted):.*");
                    return m.getName().equals("connect") ? (ours ? db.connection : null)
                            : m.getName().equals("acceptsURL") ? ours : m.getReturnType() == int.class ? 0 : null;
                }));
        // Readers that take their URL from this property reach the proxy as well.
        System.setProperty("cha.jdbc.url", "jdbc:scripted:mgmtdb");
    }

    /** Rows of n points with time t0 + i s; column 2 + k of row i holds i * 100 + k. */
    private static List<Object[]> rows(int n, int cols, long t0) {
        List<Object[]> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Object[] r = new Object[cols + 1];
            // Row i is at t0 + 1000 i ms, and stream k reads column k + 1. For example, rows(2,
            // 61, 5000) puts row 1 at 6000 with stream 3 = 103.0.
            r[0] = new Timestamp(t0 + i * 1000);
            for (int k = 0; k < cols; k++) {
                r[k + 1] = i * 100.0 + k;
            }
            l.add(r);
        }
        return l;
    }

    private static DataBlock readBlock(OfflineDataReader r, int... selected) throws Exception {
        ArrayList<DataStream> all = r.getDataStreams();
        ArrayList<DataStream> sel = new ArrayList<>();
        // The selection keeps the order of the indices passed, so the block's values follow that
        // order.
        for (int i : selected) {
            sel.add(all.get(i));
        }
        r.setSelectedStreams(sel);
        return r.getDataBlock(0, 1);
    }

    @Test
    void osOfflineCountsAndReadsABlockOfTheNodeFromThinConnection() throws Exception {
        db = new ScriptedOracleDb();
        // Count statements get one row holding 2; every other statement gets two rows of 61 value
        // columns.
        db.script = s -> s.sql.startsWith("select count") ? List.<Object[]>of(new Object[] {2}) : rows(2, 61, 5000);
        OfflineDataReader r = OfflineDataSet.newInstance("OS_OFFLINE");
        r.setConfigs(new ArrayList<>(Arrays.asList("u", "pw", "sid", "127.0.0.1", "1521", false, "node1", false)));
        assertEquals(2, r.getNumDataPts());
        // Selecting streams 3 and 0 in that order gives row 1 the values 103.0 then 100.0.
        DataBlock b = readBlock(r, 3, 0);

        assertEquals(2, b.getNumPts());
        assertEquals(6000L, b.getPt(1).getTime());
        assertArrayEquals(new Object[] {103.0, 100.0}, b.getPt(1).getVals());
        // The second statement naming the table must filter on node1 and bind Timestamp(0) as its
        // second parameter.
        ScriptedOracleDb.Sent q = db.sent("CHM.CHMOS_SYSTEM_DATA").get(1);
        assertTrue(q.sql.contains("hostname in ('node1')"), q.sql);
        assertEquals(new Timestamp(0), q.binds.get(1));
    }

    @Test
    void dbFteReadsOsAndDatabaseSignalsThroughTheClusterConnection(@TempDir Path dir) throws Exception {
        // The file names one extra signal, log file sync. It must be set before DBFTE_Signals is
        // made so that n counts it, and it is cleared in finally.
        System.setProperty("cha.clsch.file", Files.writeString(dir.resolve("w.csv"), "log file sync\n1\n").toString());
        db = new ScriptedOracleDb();
        try {
            OSFTE_Signals sig = new DBFTE_Signals();
            int n = sig.getDataStreamNames().size();
            db.script = s -> rows(2, n, 7000);
            OfflineDataReader r = OfflineDataSet.newInstance("DBFTE_OFFLINE");
            // The connection fields are left empty, yet the reader still reaches the scripted
            // database.
            r.setConfigs(new ArrayList<>(Arrays.asList("", "", "", "", "", false, "db1", 0)));
            // The last stream, at index n - 1, is the file's signal, so row 1 holds 100 + (n - 1).
            DataBlock b = readBlock(r, n - 1);

            assertEquals("log file sync", r.getDataStreams().get(n - 1).getName());
            assertArrayEquals(new Object[] {100.0 + n - 1}, b.getPt(1).getVals());
            ScriptedOracleDb.Sent q = db.sent("cha_query_cal.input_data").get(0);
            assertTrue(q.sql.contains("'db1','DB'") && q.sql.contains("signal_name = 'log file sync'"), q.sql);
            // The query for the signal must name db1 as a DB target and name the signal, with five
            // bind values.
            assertEquals(5, q.binds.size());
        } finally {
            System.clearProperty("cha.clsch.file");
        }
    }

    @Test
    void ashOfflineReadsABlockOfOneRepositoryTestOnItsInstances() throws Exception {
        db = new ScriptedOracleDb();
        int n = new AshSignals().getDataStreamNames().size();
        db.script = s -> rows(2, n, 9000);
        // The data source is a selection list taken from a fresh ASH_OFFLINE, set to index 2 and
        // passed as a config; the query checked below reads sys.ashdumps.
        Selectable<String> src = new ASH_OFFLINE().getDataSrc();
        src.setSelectedIndex(2);
        OfflineDataReader r = OfflineDataSet.newInstance("ASH_OFFLINE");
        r.setConfigs(new ArrayList<>(Arrays.asList("u", "pw", "sid", "127.0.0.1", "1521", false, "inst1", "t1", src, "0", "")));
        // Stream 1 is log file sync_CNT and reads column 2, so row 1 gives 101.0.
        DataBlock b = readBlock(r, 1);

        assertEquals("log file sync_CNT", r.getDataStreams().get(1).getName());
        assertArrayEquals(new Object[] {101.0}, b.getPt(1).getVals());
        // The first statement that groups by sample_time must filter on test t1 and join the
        // instances to inst1.
        ScriptedOracleDb.Sent q = db.sent("group by sample_time").get(0);
        assertTrue(q.sql.contains("from sys.ashdumps") && q.sql.contains("testName like '%t1%'")
                && q.sql.contains("a.instid = i.inst_id and i.instance_name in ('inst1')"), q.sql);
    }
}
