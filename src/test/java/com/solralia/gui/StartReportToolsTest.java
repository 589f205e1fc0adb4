/*
 * Checks the program's start-up by running this class's own main in a separate JVM, and checks the
 * Report menu viewers in the main window shared through the base class. The child's main prints
 * and answers each option pane as it shows. A daemon watcher prints the main window once it has a
 * titled project and halts the child with code 3. child() returns everything the child printed
 * plus its exit code, and the start-up tests match patterns against that text. Each Report test
 * writes a placeholder HTML file where its menu item looks, clicks the item and waits for the
 * viewer's error dialog naming that file.
 */
package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.model.HTMLReporter;
import com.solralia.model.RunPHM;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start in its own JVM, and the Report menu's viewers. */
class StartReportToolsTest extends ShellGui {

    /**
     * A new folder for each test, given to the child JVM as user.home so each child starts from an
     * empty home.
     */
    @TempDir
    Path dir;

    /**
     * Runs RunPHM.main in this JVM as a child process: prints every option pane shown (and answers
     * it after its shown event, which resets a pane's value), and the main window's title once it shows with a project, then ends the JVM.
     */
    public static void main(String[] args) {
        // Listens to the component events of every window; only a COMPONENT_SHOWN whose source is
        // a Dialog is acted on.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof Dialog) {
                Dialog d = (Dialog) e.getSource();
                for (JOptionPane p : all(d, JOptionPane.class)) {
                    System.out.println("DIALOG " + d.getTitle() + ": " + p.getMessage());
                    // Queued so the answer is set after the show event has been handled.
                    SwingUtilities.invokeLater(() -> p.setValue(JOptionPane.OK_OPTION));
                }
            }
        }, AWTEvent.COMPONENT_EVENT_MASK);
        // Polls through waitFor, up to 300 tries 100 ms apart; a non-empty title is required so
        // the printed line carries the final title.
        Thread watch = new Thread(() -> {
            try {
                DesignWindow w = waitFor(() -> {
                    for (Frame f : Frame.getFrames())
                        if (f instanceof DesignWindow && f.isShowing() && ((DesignWindow) f).getElement() != null
                                && !f.getTitle().isEmpty())
                            return (DesignWindow) f;
                    return null;
                });
                System.out.println("WINDOW " + w.getTitle() + " with " + w.getElement().getName());
                System.out.flush();
                // halt ends the JVM at once with code 3; code 4 marks a timeout or any other
                // failure of the watcher.
                Runtime.getRuntime().halt(3);
            } catch (Throwable t) {
                Runtime.getRuntime().halt(4);
            }
        });
        // As a daemon the watcher does not hold the JVM open, so a run that ends by itself, as
        // with "ver", reports its own exit code.
        watch.setDaemon(true);
        watch.start();
        RunPHM.main(args);
    }

    /** The output and exit code of RunPHM run with these arguments in a child JVM. */
    String child(String... args) throws Exception {
        // The same java binary and class path as this JVM, with this class as the main class, so
        // RunPHM.main runs under the listener and watcher above.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"),
                StartReportToolsTest.class.getName()));
        cmd.addAll(java.util.List.of(args));
        // Standard error is merged into standard output, so stack traces land in the returned text
        // too.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Fails if the child has not ended within two minutes.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "child JVM still running");
        return new String(p.getInputStream().readAllBytes()) + "EXIT " + p.exitValue();
    }

    @Test
    void withoutArgumentsTheMainWindowOpensWithANewProject() throws Exception {
        String out = child();
        // (?s) lets .* cross line ends; the project's name must start with the word Project, and
        // EXIT 3 must come from the watcher.
        assertTrue(out.matches("(?s).*WINDOW Follow The Evidence - .* with Project\\b.*EXIT 3"), out);
    }

    @Test
    void verShowsTheVersionDialogAndExits() throws Exception {
        String out = child("ver");
        assertTrue(out.contains("DIALOG Version: Follow The Evidence - Version 3.7.0"), out);
        // The ver run must end by itself with code 0, before any main window with a project is
        // reported.
        assertTrue(out.endsWith("EXIT 0") && !out.contains("WINDOW"), out);
    }

    /** Clicks the Report menu item and checks the viewer is shown the file (no browser here: its error dialog). */
    static void viewed(String menu, String item, File report, boolean chooser) throws Exception {
        report.getParentFile().mkdirs();
        Files.writeString(report.toPath(), "<html></html>");
        // With item null the Report entry named menu is clicked itself; otherwise menu names a
        // submenu holding item.
        javax.swing.AbstractButton mi = item == null ? menu("Report", menu) : item((javax.swing.JMenu) menu("Report", menu), item);
        later(mi::doClick);
        if (chooser)
            choose("Open File", report);
        // No browser is available, so the error dialog naming the report path shows the viewer was
        // handed that file.
        Window w = window("Unable to view " + report.getPath());
        edt(w::dispose);
    }

    @Test
    void reportMenuOpensCalibrationTestingAndMonitoringReports() throws Exception {
        viewed("Calibration", "Correlation Models", new File(HTMLReporter.getReportPath(project(),
                HTMLReporter.REPORT_DATASET.STATIC_TRAINING), "Correlation_Model_Calibration.html"), false);
        viewed("Testing", "Last Test", new File(HTMLReporter.getReportPath(project(),
                HTMLReporter.REPORT_DATASET.TESTING), "Testing.html"), false);
        // Monitoring has no submenu and asks for its file through a chooser.
        viewed("Monitoring", null, new File(HTMLReporter.getReportPath(project(),
                HTMLReporter.REPORT_DATASET.MONITORING), "Run1.html"), true);
    }
}
