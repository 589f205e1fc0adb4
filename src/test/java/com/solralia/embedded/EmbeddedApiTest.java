package com.solralia.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.embedded.project.EProject;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.model.HTMLReporter;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Project;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.cha.example.HostExample;
import plugin.progmodel.pace.PACE;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddedApiTest {

    @TempDir
    Path dir;

    String home;

    /** The program's folders go under the test's own home. */
    @BeforeEach
    void home() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        ApplicOptions.initFromStore();
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    /**
     * The host's four calls on a project with prognostic models; calibration ends in
     * EProject.save(), whose file must load again with the correlation and prognostic models
     * calibrated, PACE holding one path per calibration data set, and the prognostic calibration
     * report holds PACE's results.
     */
    @Test
    void hostCalibratesMonitorsAndSavedProjectLoadsAgain() throws Throwable {
        File svm = EmbeddedProjectFixture.save(dir.toFile(), "HostDemo", true);
        List<String> reports = HostExample.run(new String[] {svm.getPath(), "train", "test", "online", "5"});
        assertEquals(2, reports.size());
        for (String r : reports) {
            assertTrue(new File(r).isFile(), r);
        }
        Project p = EProject.loadProject(svm.toURI().toURL()).getProject();
        assertTrue(p.isCalibrated(), p.getReasonNotCalibrated());
        // one degradation path per prognostic calibration data set
        assertEquals(List.of("test", "train"), ((PACE) p.getProgModelManager().getElement("PACE")).getExpectedPathNames());
        String prog = Files.readString(Path.of(HTMLReporter.getReportPath(p, HTMLReporter.REPORT_DATASET.PROG_TRAINING),
                "Prognostic_Model_Calibration.html"));
        assertTrue(prog.contains(HTMLHelper.getH2("PACE")) && !prog.contains("N/A"), prog);
    }

    /**
     * The host calibrates on "test" (60 points, too few alone) and "train" together, in a folder
     * whose name has a space; the calibrated project is saved to its file.
     */
    @Test
    void calibrationOnTwoDataSetsIsSavedInFolderWithSpace() throws Throwable {
        File folder = dir.resolve("my projects").toFile();
        folder.mkdir();
        File svm = EmbeddedProjectFixture.save(folder, "TwoSets");
        String before = Files.readString(svm.toPath());
        HostExample.run(new String[] {svm.getPath(), "test,train", "test", "online", "1"});
        // EProject.save() at the end of calibration writes the calibrated models into the file
        assertTrue(!before.equals(Files.readString(svm.toPath())), "project file not written");
    }

    /**
     * Two host handles on one project file in the same program: the first takes the file lock,
     * the second is refused it (tryLock gives false) instead of failing.
     */
    @Test
    void secondHandleOnALockedProjectIsRefusedTheLock() throws Throwable {
        File svm = EmbeddedProjectFixture.save(dir.toFile(), "Locked");
        EProject first = EProject.loadProject(svm.toURI().toURL());
        EProject second = EProject.loadProject(svm.toURI().toURL());
        assertTrue(first.tryLock());
        try {
            assertFalse(second.tryLock());
        } finally {
            first.releaseLock();
        }
    }
}
