/*
 * Tests the ORACLE data store against ScriptedOracleDb, a fake connection that records each
 * statement sent and answers queries through the script set to answer(). answer() builds result
 * rows from the recorded inserts, so a read sees what an earlier write sent. stored() saves the
 * fixture project through the store. The tests then check the inserted rows, the compressed
 * project configuration, listing and reloading the project, calibration data, and fault events.
 */
package plugin.dstore.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MState;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.ProjectStore;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.embedded.datastore.ProjectStores;
import com.solralia.embedded.project.EProject;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Phase;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.InflaterInputStream;

import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ORACLE data store driven by a scripted Oracle connection that keeps what was inserted. */
class OracleStoreScriptedTest {

    @TempDir
    Path dir;

    /**
     * The statements recorded here serve as the tables: each query answer and each assertion reads
     * them.
     */
    final ScriptedOracleDb db = new ScriptedOracleDb();
    /**
     * Holds the configuration bytes the store writes; answer() hands it back for config queries,
     * and the first test inflates it.
     */
    final ScriptedOracleDb.MemBlob blob = new ScriptedOracleDb.MemBlob();

    /** Answers the store's queries from the rows inserted before. */
    private List<Object[]> answer(ScriptedOracleDb.Sent s) {
        if (s.sql.contains("PHM_EVENTS.GET_FAULT_EVENTS")) {
            // Fault event rows are kept when their columns 1 and 2 equal binds 1 and 2, compared
            // as doubles. Each row is reduced to its time and the two state columns 4 and 5.
            List<Object[]> rows = faultEvents().stream().filter(r -> num(r.get(1)) == num(s.binds.get(1))
                    && num(r.get(2)) == num(s.binds.get(2))).map(r -> new Object[] {time(r.get(3)), r.get(4), r.get(5)})
                    .collect(Collectors.toList());
            if (s.sql.startsWith("SELECT COUNT(*)")) {
                return List.<Object[]>of(new Object[] {rows.size()});
            }
            // Binds 5 and 6 are treated as a 1-based first and last row number. For example, with
            // two rows and binds 2 and 2, subList(1, 2) returns only the second row. The upper end
            // is capped at the row count.
            return s.sql.contains("ROW_NUM") ? rows.subList((int) s.binds.get(5) - 1, Math.min((int) s.binds.get(6), rows.size())) : rows;
        }
        // Group 2 is the table name, and group 1 tells which column order the query expects.
        Matcher m = Pattern.compile("SELECT (NAME, ID|ID, NAME, PHASE_ID) FROM (\\w+)").matcher(s.sql);
        if (s.sql.contains("MAX(MUID)")) {
            // The answer is null while the blob has no bytes, and the fixed value 100 once it has
            // some.
            return List.<Object[]>of(new Object[] {blob.bytes.length == 0 ? null : 100L});
        } else if (s.sql.contains("SELECT PROJ_CONFIG")) {
            // The same blob object is returned, so loading reads back exactly the bytes the save
            // wrote.
            return List.<Object[]>of(new Object[] {blob});
        } else if (s.sql.contains("COUNT(*) FROM TBL_PROJECT_HISTORY")) {
            return List.<Object[]>of(new Object[] {db.inserted("TBL_PROJECT_HISTORY").size()});
        } else if (s.sql.contains("DISTINCT NAME")) {
            return db.inserted("TBL_PROJECT_HISTORY").stream().map(r -> new Object[] {r.get(1)}).collect(Collectors.toList());
        } else if (m.find()) {
            boolean nameFirst = m.group(1).startsWith("NAME");
            // Inserted rows hold the id in column 0 and the name in column 1. NAME, ID queries get
            // the two swapped, and ID, NAME, PHASE_ID queries also get column 2 as a double.
            return db.inserted(m.group(2)).stream().map(r -> nameFirst ? new Object[] {r.get(1), r.get(0)}
                    : new Object[] {r.get(0), r.get(1), num(r.get(2))}).collect(Collectors.toList());
        } else if (s.sql.contains("FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?")) {
            // Training rows are matched on column 2 against bind 2, and each gives its time and
            // value columns.
            List<Object[]> rows = db.inserted("TBL_NUM_TRAIN_DATA").stream().filter(r -> num(r.get(2)) == num(s.binds.get(2)))
                    .map(r -> new Object[] {time(r.get(3)), num(r.get(4))}).collect(Collectors.toList());
            return s.sql.startsWith("SELECT COUNT(*)") ? List.<Object[]>of(new Object[] {rows.size()}) : rows;
        }
        // Any query not matched above gets an empty result.
        return List.of();
    }

    /** The fault event rows in the table: those inserted since the last delete. */
    private List<Map<Integer, Object>> faultEvents() {
        List<Map<Integer, Object>> rows = new ArrayList<>();
        for (ScriptedOracleDb.Sent s : db.sent) {
            // Only a DELETE that has recorded updates clears the list. Replaying the statements in
            // order therefore leaves the rows inserted after the last such delete.
            if (s.sql.startsWith("DELETE FROM TBL_FD_EVENTS") && !s.updates.isEmpty()) {
                rows.clear();
            } else if (s.sql.startsWith("INSERT INTO TBL_FD_EVENTS(")) {
                rows.addAll(s.updates);
            }
        }
        return rows;
    }

    private static java.sql.Timestamp time(Object v) {
        try {
            // The Oracle TIMESTAMP is unwrapped, and its checked exception becomes an
            // IllegalStateException.
            return ((TIMESTAMP) v).timestampValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double num(Object v) {
        try {
            // Both Oracle NUMBER values and plain Numbers become doubles, so stored values and
            // bind values can be compared with ==.
            return v instanceof NUMBER ? ((NUMBER) v).doubleValue() : ((Number) v).doubleValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A project stored through the scripted store, as EProject.save() stores it. */
    private EProject stored() throws Exception {
        // user.home points at the temporary folder before initFromStore, so application options
        // are handled under it.
        System.setProperty("user.home", dir.toString());
        ApplicOptions.initFromStore();
        // The script is set before the store instance is created, so any query the store sends
        // from then on is answered from the recorded inserts.
        db.script = this::answer;
        ProjectStore store = ProjectStores.getConfiguredProjectStoreInstance("ORACLE", new ArrayList<>(List.of(db.connection)));
        EProject p = EProject.loadProject(EmbeddedProjectFixture.save(dir.toFile(), "OraDemo").toURI().toURL());
        p.getProject().setDataStore((DataStore) store);
        ((DataStore) store).setParent(p.getProject());

        // The save sends the inserts and the blob write that the assertions and answer() read
        // afterwards.
        p.save();
        return p;
    }

    @Test
    void storesListsAndLoadsProjectThenWritesAndReadsCalibrationData() throws Exception {
        EProject p = stored();
        ProjectStore store = (ProjectStore) p.getProject().getDataStore();
        assertEquals("OraDemo", db.inserted("TBL_PROJECT_HISTORY").get(0).get(1));
        // The stored configuration must inflate to XML text.
        assertTrue(new String(new InflaterInputStream(new ByteArrayInputStream(blob.bytes)).readAllBytes()).startsWith("<?xml"));
        assertEquals("CM", db.inserted("TBL_CORR_MODEL").get(0).get(1));
        assertEquals(List.of("OraDemo"), store.getStoredProjects());
        // Reloading by name goes through the MAX(MUID) and PROJ_CONFIG answers and reads the model
        // back from the blob.
        assertEquals("CM", EProject.loadProject("OraDemo", store).getProject().getCorrModelManager().getElements().get(0).getName());

        Phase phase = p.getProject().getCorrModelManager().getElements().get(0).getPhaseManager().getElements().get(0);
        CalibrationDataStorage cal = phase.newCalibrationDataStorage();
        // The two values match the two signal names used in the read below.
        DataPoint pt = new DataPoint(2);
        pt.setTime(5000L);
        pt.setVal(1.5, 0);
        pt.setVal(2.5, 1);
        cal.startWritingGoodBadData();
        cal.storeGoodBadData(pt, true);
        cal.stopWritingGoodBadData();
        List<Map<Integer, Object>> rows = db.inserted("TBL_NUM_TRAIN_DATA");
        // The single two-value point is stored as two training rows.
        assertEquals(2, rows.size());
        assertEquals(0, num(rows.get(0).get(1)));
        cal.startReadingGoodData(new ArrayList<>(List.of("CM.Pressure", "CM.Flow")));
        DataBlock b = cal.getGoodDataBlock(0, 0);
        assertEquals(5000L, b.getPt(0).getTime());
        assertArrayEquals(new Object[] {1.5, 2.5}, b.getPt(0).getVals());
    }

    /** An offline run's fault events go to TBL_FD_EVENTS, are counted, read one by one and by block. */
    @Test
    void writesFaultEventsOfAnOfflineRunAndReadsThemBack() throws Exception {
        EProject p = stored();
        Phase phase = p.getProject().getCorrModelManager().getElements().get(0).getPhaseManager().getElements().get(0);
        FaultDetector fd = phase.getFaultDetManager().getElements().get(0);
        OfflineDataSet test = p.getProject().getOfflineDataSetManager().getElements().stream()
                .filter(d -> d.getName().equals("test")).findFirst().get();
        FaultEventStorage events = phase.getFaultDetManager().newFaultEventStorage(test);
        events.startWritingEvents();
        for (long t : new long[] {1000L, 2000L}) {
            FaultEvent e = new FaultEvent();
            e.setSource(fd);
            e.setTime(t);
            e.setPrevState(new MState(t == 1000L ? "NORMAL" : "HIGH"));
            e.setCurrState(new MState(t == 1000L ? "HIGH" : "NORMAL"));
            events.storeEvent(e);
        }
        events.stopWritingEvents();
        events.close();

        Map<Integer, Object> row = faultEvents().get(0);
        // Ids are taken from column 0 of the inserted rows, found by the name in column 1.
        long dsId = (long) db.inserted("TBL_DATA_SET").stream().filter(r -> "test".equals(r.get(1))).findFirst().get().get(0);
        long fdId = (long) db.inserted("TBL_CM_FAULT_DET").stream().filter(r -> fd.getName().equals(r.get(1))).findFirst().get().get(0);
        // The ids are compared as doubles because num() turns every stored value into a double.
        assertEquals(List.of((double) dsId, (double) fdId, "HIGH", "NORMAL"), List.of(num(row.get(1)), num(row.get(2)), row.get(4), row.get(5)));
        assertEquals(2, events.getNumEvents(fd.getName()));
        events.startReadingEvents(fd.getName());
        FaultEvent first = events.getNextEvent();
        assertEquals(1000L, first.getTime());
        assertEquals("HIGH", first.getCurrState().getName());
        assertSame(fd, first.getSource());
        // Block (1, 1) holds only the second event, the one at 2000.
        assertEquals(2000L, events.getEventBlock(1, 1).get(0).getTime());
        events.stopReadingEvents();
    }
}
