package com.solralia.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.embedded.project.EProject;
import com.solralia.project.model.ApplicOptions;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import oracle.cha.example.HostExample;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddedApiTest {

    @TempDir
    Path dir;

    /** The host's four calls; calibration ends in EProject.save(), whose file must load again. */
    @Test
    void hostCalibratesMonitorsAndSavedProjectLoadsAgain() throws Throwable {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            ApplicOptions.initFromStore();
            File svm = EmbeddedProjectFixture.save(dir.toFile(), "HostDemo");
            List<String> reports = HostExample.run(new String[] {svm.getPath(), "train", "test", "online", "5"});
            assertEquals(2, reports.size());
            for (String r : reports) {
                assertTrue(new File(r).isFile(), r);
            }
            assertTrue(EProject.loadProject(svm.toURI().toURL()).getProject().isCalibrated());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
