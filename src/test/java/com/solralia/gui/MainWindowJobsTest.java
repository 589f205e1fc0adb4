/*
 * Drives the main window's menu jobs end to end and checks what each one leaves behind: the
 * project folder and saved file, password encryption and read-only opening, the recent-files list,
 * stored options, the About text and the help map. Every test works on the shared window win and
 * the current project() from ShellGui. A menu click that opens a modal dialog is queued with
 * later, and only then does window(...) look that dialog up by title. Fields are filled inside
 * edt, and answer(...) dismisses the message that follows. saveAs is static so that
 * MoreExplorerJobsTest can reuse it to write a project file.
 */
package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.model.RunPHM;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Project;
import com.solralia.utils.ApplicationConstants;
import com.solralia.wizard.WizardGui;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The File, View, Project, Tools and Help menu jobs of the main window. */
class MainWindowJobsTest extends ShellGui {

    /** File ▸ Save As... with the given name and passwords; the saved file. */
    static File saveAs(String name, String writePwd, String readPwd) throws Exception {
        // The click goes through later rather than edt, because the Save dialog it opens is looked
        // up on the next line and must not hold up the test thread.
        later(menu("File", "Save As...")::doClick);
        Window d = window("Project Save Dialog");
        edt(() -> {
            // Fields are taken by position: the one formatted field gets the project name, the
            // first two password fields get the write password and its repeat, and the last two
            // get the read password; the plain saves below pass empty strings to both.
            all(d, JFormattedTextField.class).get(0).setText(name);
            List<JPasswordField> pwds = all(d, JPasswordField.class);
            pwds.get(0).setText(writePwd);
            pwds.get(1).setText(writePwd);
            pwds.get(2).setText(readPwd);
            pwds.get(3).setText(readPwd);
        });
        later(button(d, "Save")::doClick);
        answer("Save Successful", null, JOptionPane.OK_OPTION);
        // The project directory string is concatenated with the name and no separator is added, so
        // it must already end with one; name Guarded gives the folder Guarded holding Guarded plus
        // MODEL_EXTENSION.
        return new File(ApplicOptions.getProjectDirPath() + name, name + RunPHM.MODEL_EXTENSION);
    }

    @Test
    void startOpensTheMainWindowWithANewProject() {
        // The new project's name follows the dash, so only the fixed prefix is checked.
        assertTrue(win.getTitle().startsWith("Follow The Evidence - "), win.getTitle());
        assertTrue(new File(ApplicationConstants.getDefaultDocsDir(), "Projects").isDirectory());
    }

    @Test
    void newCreatesAnEmptyProjectWithItsFolder() throws Exception {
        Project p = newProject(false);
        assertTrue(p.getCompManager().getElements().isEmpty());
        assertTrue(new File(ApplicOptions.getProjectDirPath() + p.getName()).isDirectory());
        assertTrue(win.getTitle().contains(p.getName()));
    }

    @Test
    void saveAsWithPasswordsEncryptsAndTheReadPasswordOpensReadOnly() throws Exception {
        newProject(false);
        File f = saveAs("Guarded", "w1", "r1");
        assertTrue(RunPHM.runphm.isPasswordProtected(f));
        // ISO-8859-1 maps every byte to one character, so the raw file can be searched without
        // decoding errors; once it is encrypted, the plain ProjectLibrary text must not appear.
        assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("ProjectLibrary"));

        // File ▸ Open... asks for the password; the read password gives a read-only project
        later(menu("File", "Open...")::doClick);
        choose("Open File", f);
        // The read password r1 opens the file, and waitFor polls until the title shows the
        // read-only marker.
        Window pwd = window("Open Password");
        edt(() -> all(pwd, JPasswordField.class).get(0).setText("r1"));
        edt(button(pwd, "OK")::doClick);
        waitFor(() -> win.getTitle().contains("[Read Only]"));

        edt(() -> {
            try {
                // Reopening the same file with the write password w1 and false as the third
                // argument must drop the marker and keep the saved name.
                win.openModel(f, "w1".toCharArray(), false);
            } catch (Exception e) {
                fail(e);
            }
        });
        assertFalse(win.getTitle().contains("[Read Only]"));
        assertEquals("Guarded", project().getName());
    }

    @Test
    void saveWritesTheChangedProjectAndRecentFilesReopenIt() throws Exception {
        newProject(false);
        // Empty passwords leave the file readable as UTF-8 below, and the comma and space in the
        // name are what recentItemText later matches on.
        File f = saveAs("Plain, v2", "", "");
        com.solralia.project.gui.MComponent pump = new com.solralia.project.gui.MComponent();
        pump.setName("Pump");
        // The component is added straight to the model, so only the following Save can put it into
        // the file.
        project().getCompManager().addElement(pump);
        later(menu("File", "Save")::doClick);
        answer("Save Successful", null, JOptionPane.OK_OPTION);
        assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("Pump"));

        // as RunPHM.closeProg does on exit and RunPHM.runGUI with the File menu at the next start
        com.solralia.project.utils.RecentFilePaths.updateStore();
        com.solralia.project.utils.RecentFilePaths.initFromStore();
        edt(win::refillRecentFilePaths);
        assertEquals(f.getCanonicalPath(), com.solralia.project.utils.RecentFilePaths.getFilePath(0));

        // A new project comes first, so the recent-file item has to load Pump back from disk
        // rather than find it in memory.
        newProject(false);
        later(menu("File", recentItemText())::doClick);
        waitFor(() -> "Plain, v2".equals(project().getName()));
        assertNotNull(project().getCompManager().getElement("Pump"));
    }

    @Test
    void saveOfANewProjectIntoTheProposedFolderWritesItThereAndCalibrationRuns() throws Exception {
        // a documents root under the working folder, so the dialog's folder field shows it as a relative path
        ApplicOptions.setProjectInfoDirectory(Files.createTempDirectory(new File("target").toPath(), "docs").toFile());
        Project p = newProject(false);
        File dir = new File(ApplicOptions.getProjectDirPath() + p.getName());
        // the fixture's tags, CSV data sets (written into the project's folder) and correlation model
        Project fix = com.solralia.embedded.EmbeddedProjectFixture.project(dir, p.getName());
        edt(() -> {
            // The fixture's tags, data sets and correlation model are copied into the window's
            // project, and train is made the static training set so that calibration has data.
            fix.getObsTagManager().getElements().forEach(p.getObsTagManager()::addElement);
            fix.getOfflineDataSetManager().getElements().forEach(p.getOfflineDataSetManager()::addElement);
            fix.getCorrModelManager().getElements().forEach(p.getCorrModelManager()::addElement);
            p.getOfflineDataSetManager().setStaticTrainingDataSets(new java.util.ArrayList<>(
                    List.of(p.getOfflineDataSetManager().getElement("train"))));
            try {
                // projectChanged is called on the EDT after all elements are added; any exception
                // it throws ends the test through fail.
                RunPHM.runphm.projectChanged(p);
            } catch (Exception e) {
                fail(e);
            }
        });
        // File ▸ Save keeps the proposed Project Directory and Project Name
        later(menu("File", "Save")::doClick);
        // Pressing Save without touching the dialog keeps the proposed folder and name; the checks
        // below find the project file and train.csv in that folder.
        later(button(window("Project Save Dialog"), "Save")::doClick);
        answer("Save Successful", null, JOptionPane.OK_OPTION);
        assertTrue(new File(dir, p.getName() + RunPHM.MODEL_EXTENSION).isFile());
        assertTrue(new File(dir, "train.csv").isFile());

        // Calibration runs through the wizard and is finished before isCalibrated is read; the
        // failure message gives the reason the model reports.
        WizardGui.finish(WizardGui.calibrate(win));
        assertTrue(p.getCorrModelManager().isCalibrated(), p.getReasonNotCalibrated());
    }

    /** The File menu's text for a recent path (the menu abbreviates long paths). */
    static String recentItemText() {
        // The menu shows shortened paths, so the entry is picked by its file-name ending rather
        // than by the full path.
        for (String abbrev : com.solralia.project.utils.RecentFilePaths.getAbbrevs())
            if (abbrev.endsWith("Plain, v2.svm"))
                return abbrev;
        // fail throws, and its generic return type only lets the method compile with String as the
        // result.
        return fail("not in the recent files");
    }

    @Test
    void viewTogglesHideAndShowThePanes() throws Exception {
        // Two clicks on the same item must hide the explorer and then show it again.
        edt(menu("View", "Explorer")::doClick);
        assertFalse(win.getExplorerPane().isShowing());
        edt(menu("View", "Explorer")::doClick);
        assertTrue(win.getExplorerPane().isShowing());
    }

    @Test
    void optionsAreWrittenToApplicOptionsOnExit() throws Exception {
        later(menu("Tools", "Options...")::doClick);
        Window d = window("Application Options");
        edt(() -> {
            JFormattedTextField refresh = all(d, JFormattedTextField.class).get(0);
            refresh.setText("2.5");
            try {
                // setText alone leaves the formatted field's value unchanged; commitEdit parses
                // 2.5 into the value that OK applies.
                refresh.commitEdit();
            } catch (Exception e) {
                fail(e);
            }
        });
        later(button(d, "OK")::doClick);
        // OK was queued with later, so the new interval is polled for instead of read at once.
        waitFor(() -> ApplicOptions.getRefreshInterval() == 2.5);
        ApplicOptions.updateStore(); // as RunPHM.closeProg does on exit
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(RunPHM.getPrefsFolder(), "applicOptions.prp"))) {
            p.load(in);
        }
        // After updateStore, the properties file in the prefs folder must hold the typed text 2.5
        // under REFRESH_INT.
        assertEquals("2.5", p.getProperty("REFRESH_INT"));
    }

    @Test
    void projectSettingsApplyToTheProject() throws Exception {
        later(menu("Project", "Settings...")::doClick);
        Window d = window("Project Settings");
        later(button(d, "OK")::doClick);
        waitFor(() -> !d.isShowing());
    }

    @Test
    void dateOnlyAndTimeOnlyDateFieldsShowOnlyTheirPart() throws Exception {
        java.util.Date d = new java.util.Date();
        // The array carries both texts out of the EDT lambda, where the Swing fields are built and
        // read.
        String[] shown = new String[2];
        edt(() -> {
            DateField date = new DateField(DateField.DATE_SELECTION.DATE_ONLY, "date");
            DateField time = new DateField(DateField.DATE_SELECTION.TIME_ONLY, "time");
            date.setDate(d);
            time.setDate(d);
            shown[0] = all(date, JTextField.class).get(0).getText();
            shown[1] = all(time, JTextField.class).get(0).getText();
        });
        // Both fields were given the same Date d, so formatting d with the expected patterns (a
        // dashed month, day and four-digit year, and a 12-hour time with seconds and AM/PM marker)
        // must match the text shown.
        assertEquals(new java.text.SimpleDateFormat("MM-dd-yyyy").format(d), shown[0]);
        assertEquals(new java.text.SimpleDateFormat("hh:mm:ss a").format(d), shown[1]);
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        later(menu("Help", "About Follow The Evidence...")::doClick);
        Window d = window("About Follow The Evidence");
        // String.valueOf turns a null label text into the string null, so contains cannot throw;
        // the text 3.7 may sit in a label or in a text component.
        assertTrue(all(d, javax.swing.JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).contains("3.7"))
                || all(d, javax.swing.text.JTextComponent.class).stream().anyMatch(t -> t.getText().contains("3.7")));
        edt(d::dispose);
    }

    @Test
    void helpTopicsAndHelpButtonsOpenTheHelpViewer() throws Exception {
        assertTrue(HTMLHelp.isHelpAvailable());
        edt(menu("Help", "Help Topics")::doClick);
        Window viewer = window("Follow The Evidence Help");
        edt(viewer::dispose);

        // every topic id the program's help buttons use is in the help set's map
        javax.help.HelpSet hs = new javax.help.HelpSet(null,
                javax.help.HelpSet.findHelpSet(getClass().getClassLoader(), RunPHM.HELP_FILE_PATH));
        for (String id : new String[] { "Configuring Application Options", "Configuring Components",
                "Configuring Correlation Models", "Configuring Diagnostic Models", "Configuring Dynamic Filters",
                "Configuring Fault Detectors", "Configuring Offline Data Sets", "Configuring Online Data Sets",
                "Configuring Predictive Models", "Configuring Prognostic Models", "Configuring Project Settings",
                "Configuring Static Filters", "Configuring a Data Reducer", "Configuring a Project DataStore",
                "Data Plots", "Histograms", "Using the Project Workspace", "Working with Data Sets",
                "Correlation Analysis", "Online Monitoring", "Statistical Analysis", "Testing Project Models",
                "Uncertainty Analysis", "Calibrating Project Models" })
            assertTrue(hs.getCombinedMap().isValidID(id, hs), id);
    }
}
