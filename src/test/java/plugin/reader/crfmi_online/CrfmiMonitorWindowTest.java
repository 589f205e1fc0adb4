/*
 * Drives the main window end to end. It starts the GUI if no design window is up, opens a saved
 * fixture project, aliases two tags to CRFMI_ONLINE metric names, adds an online data set read by
 * that reader, and calibrates. Run ▸ Monitor then runs until the panel shows a count of at least
 * 3, and is stopped. The first point stored in the first phase's storage must equal this machine's
 * memory total and CPU count, as read from /proc.
 */
package plugin.reader.crfmi_online;

import static com.solralia.wizard.WizardGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.Alias;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.gui.DesignWindow;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.Project;
import com.solralia.wizard.olm.gui.MonitoringWizardPanel;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Run ▸ Monitor in the main window on an online data set read by CRFMI_ONLINE. */
class CrfmiMonitorWindowTest {

    /**
     * The field is static, so one home directory serves the whole class and any GUI started under
     * it.
     */
    @TempDir
    static Path home;

    /** Pressure and Flow are bound by alias to this machine's physmem_total and num_cpus. */
    @Test
    void monitorValidatesThisMachinesMetrics() throws Throwable {
        // The property is set before the GUI or any reader is made.
        System.setProperty("cha.crfmi.interval.msec", "200");
        // The GUI is started only when no design window exists in this JVM, so a GUI left running
        // by another test is reused; user.home is redirected only in that case.
        if (Arrays.stream(Frame.getFrames()).noneMatch(f -> f instanceof DesignWindow)) {
            System.setProperty("user.home", home.toString());
            RunPHM.runGUI(new String[] {"wstat"});
        }
        // Waits up to 30000 ms for a showing design window that already holds a project.
        DesignWindow win = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof DesignWindow && f.isShowing() && ((DesignWindow) f).getElement() != null) {
                    return (DesignWindow) f;
                }
            }
            return null;
        }, 30000);
        File dir = home.resolve("Crfmi").toFile();
        dir.mkdirs();
        File svm = EmbeddedProjectFixture.save(dir, "Crfmi");
        // openModel runs on the event thread, and its checked exception is wrapped because the
        // lambda cannot throw it.
        onEdt(() -> {
            try {
                win.openModel(svm);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Project p = win.getElement();
        // The alias names match CRFMI_ONLINE stream names, so autoBindTags below binds Pressure
        // and Flow to those streams.
        for (String[] b : new String[][] {{"Pressure", "physmem_total"}, {"Flow", "num_cpus"}}) {
            Alias a = new Alias();
            a.setName(b[1]);
            p.getObsTagManager().getElement(b[0]).getAliasManager().addElement(a);
        }
        OnlineDataSet ds = new OnlineDataSet();
        ds.setName("crfmi");
        p.getOnlineDataSetManager().addElement(ds);
        ds.addElement(OnlineDataSet.newInstance("CRFMI_ONLINE"));
        ds.autoBindTags(p.getObsTagManager().getElements());
        // Calibration uses the fixture's train set as its static training data.
        p.getOfflineDataSetManager().setStaticTrainingDataSets(
                new ArrayList<>(List.of(p.getOfflineDataSetManager().getElement("train"))));
        // Tells the application that the project changed, so the wizard lists the new data set.
        RunPHM.runphm.projectChanged(ds);

        finish(calibrate(win));
        menu(win, "Run", "Monitor");
        Container w = panel(MonitoringWizardPanel.class);
        onEdt(() -> find(w, JComboBox.class).setSelectedItem(win.getElement().getOnlineDataSetManager().getElement("crfmi")));
        click(w, "Next");
        click(w, "Start Monitoring");
        // The regex matches an integer of at least 3 with no leading zero: 3 and 12 match, while 2
        // and 03 do not.
        waitFor(() -> all(w, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().matches("[3-9]|[1-9][0-9]+")), 30000);
        click(w, "Stop Monitoring");
        // Start Monitoring becoming enabled again marks that the stop has finished; only then is
        // Cancel clicked.
        waitFor(() -> all(w, AbstractButton.class).stream().anyMatch(b -> "Start Monitoring".equals(b.getText()) && b.isEnabled()), 60000);
        click(w, "Cancel");

        // Reads back what monitoring stored for the crfmi set in the first phase of the first
        // correlation model, under the tags CM.Pressure and CM.Flow.
        PhaseDataStorage data = win.getElement().getCorrModelManager().getElements().get(0).getPhaseManager().getElements().get(0)
                .newPhaseDataStorage(win.getElement().getOnlineDataSetManager().getElement("crfmi"));
        data.startReadingData(new ArrayList<>(List.of("CM.Pressure", "CM.Flow")));
        DataPoint first = data.getNext();
        data.stopReadingData();
        // The second field of the MemTotal line is its value in kB. The cpus count takes the
        // per-CPU lines cpu0, cpu1 and so on, and skips the aggregate line that starts with "cpu"
        // followed by a space.
        double memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal:"))
                .mapToDouble(l -> Double.parseDouble(l.split("\\s+")[1])).sum();
        long cpus = Files.readAllLines(Paths.get("/proc/stat")).stream().filter(l -> l.matches("cpu\\d+ .*")).count();
        // The values must be exactly equal as Doubles, in the order Pressure then Flow.
        assertEquals(Arrays.asList(memTotal, (double) cpus), Arrays.asList(first.getVals()));
        assertTrue(Math.abs(first.getTime() - System.currentTimeMillis()) < 60000);
    }

    private static Container panel(Class<? extends javax.swing.JPanel> type) {
        // Returns the first registered process panel of the given type.
        return (Container) RunPHM.runphm.getProcessPanelReg().getElements(type).get(0);
    }

    /** Clicks the menu item at the path, e.g. "Run", "Monitor". */
    private static void menu(DesignWindow win, String... path) throws Exception {
        // For each name, the search looks among the current element's children, using a JMenu's
        // popup menu for its children. The last button whose text matches becomes current, and a
        // name with no match leaves the current element unchanged.
        act(() -> {
            MenuElement m = win.getJMenuBar();
            for (String name : path) {
                for (MenuElement e : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements()) {
                    if (e instanceof AbstractButton && name.equals(((AbstractButton) e).getText())) {
                        m = e;
                    }
                }
            }
            ((JMenuItem) m).doClick();
        });
    }
}
