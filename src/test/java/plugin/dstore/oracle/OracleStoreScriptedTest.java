package plugin.dstore.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.ProjectStore;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.embedded.datastore.ProjectStores;
import com.solralia.embedded.project.EProject;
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

    final ScriptedOracleDb db = new ScriptedOracleDb();
    final ScriptedOracleDb.MemBlob blob = new ScriptedOracleDb.MemBlob();

    /** Answers the store's queries from the rows inserted before. */
    private List<Object[]> answer(ScriptedOracleDb.Sent s) {
        Matcher m = Pattern.compile("SELECT (NAME, ID|ID, NAME, PHASE_ID) FROM (\\w+)").matcher(s.sql);
        if (s.sql.contains("MAX(MUID)")) {
            return List.<Object[]>of(new Object[] {blob.bytes.length == 0 ? null : 100L});
        } else if (s.sql.contains("SELECT PROJ_CONFIG")) {
            return List.<Object[]>of(new Object[] {blob});
        } else if (s.sql.contains("COUNT(*) FROM TBL_PROJECT_HISTORY")) {
            return List.<Object[]>of(new Object[] {db.inserted("TBL_PROJECT_HISTORY").size()});
        } else if (s.sql.contains("DISTINCT NAME")) {
            return db.inserted("TBL_PROJECT_HISTORY").stream().map(r -> new Object[] {r.get(1)}).collect(Collectors.toList());
        } else if (m.find()) {
            boolean nameFirst = m.group(1).startsWith("NAME");
            return db.inserted(m.group(2)).stream().map(r -> nameFirst ? new Object[] {r.get(1), r.get(0)}
                    : new Object[] {r.get(0), r.get(1), num(r.get(2))}).collect(Collectors.toList());
        } else if (s.sql.contains("FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?")) {
            List<Object[]> rows = db.inserted("TBL_NUM_TRAIN_DATA").stream().filter(r -> num(r.get(2)) == num(s.binds.get(2)))
                    .map(r -> new Object[] {time(r.get(3)), num(r.get(4))}).collect(Collectors.toList());
            return s.sql.startsWith("SELECT COUNT(*)") ? List.<Object[]>of(new Object[] {rows.size()}) : rows;
        }
        return List.of();
    }

    private static java.sql.Timestamp time(Object v) {
        try {
            return ((TIMESTAMP) v).timestampValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double num(Object v) {
        try {
            return v instanceof NUMBER ? ((NUMBER) v).doubleValue() : ((Number) v).doubleValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void storesListsAndLoadsProjectThenWritesAndReadsCalibrationData() throws Exception {
        System.setProperty("user.home", dir.toString());
        ApplicOptions.initFromStore();
        db.script = this::answer;
        ProjectStore store = ProjectStores.getConfiguredProjectStoreInstance("ORACLE", new ArrayList<>(List.of(db.connection)));
        EProject p = EProject.loadProject(EmbeddedProjectFixture.save(dir.toFile(), "OraDemo").toURI().toURL());
        p.getProject().setDataStore((DataStore) store);
        ((DataStore) store).setParent(p.getProject());

        p.save();
        assertEquals("OraDemo", db.inserted("TBL_PROJECT_HISTORY").get(0).get(1));
        assertTrue(new String(new InflaterInputStream(new ByteArrayInputStream(blob.bytes)).readAllBytes()).startsWith("<?xml"));
        assertEquals("CM", db.inserted("TBL_CORR_MODEL").get(0).get(1));
        assertEquals(List.of("OraDemo"), store.getStoredProjects());
        assertEquals("CM", EProject.loadProject("OraDemo", store).getProject().getCorrModelManager().getElements().get(0).getName());

        Phase phase = p.getProject().getCorrModelManager().getElements().get(0).getPhaseManager().getElements().get(0);
        CalibrationDataStorage cal = phase.newCalibrationDataStorage();
        DataPoint pt = new DataPoint(2);
        pt.setTime(5000L);
        pt.setVal(1.5, 0);
        pt.setVal(2.5, 1);
        cal.startWritingGoodBadData();
        cal.storeGoodBadData(pt, true);
        cal.stopWritingGoodBadData();
        List<Map<Integer, Object>> rows = db.inserted("TBL_NUM_TRAIN_DATA");
        assertEquals(2, rows.size());
        assertEquals(0, num(rows.get(0).get(1)));
        cal.startReadingGoodData(new ArrayList<>(List.of("CM.Pressure", "CM.Flow")));
        DataBlock b = cal.getGoodDataBlock(0, 0);
        assertEquals(5000L, b.getPt(0).getTime());
        assertArrayEquals(new Object[] {1.5, 2.5}, b.getPt(0).getVals());
    }
}
