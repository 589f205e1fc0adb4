/*
 * Drives Tools ▸ Histogram, plotting and plot templates, data set point exclusion and the plot
 * data export dialog, all on a fixture project that openFixture saves under the shared home and
 * opens once for the class. Each action that may block in a modal dialog is started with later.
 * The test then finds that dialog by title, answers it, and reads results back from the tool
 * windows and the project. After each test closeToolWindows disposes the tool windows, alongside
 * the base class's dialog cleanup, so toolWindow never finds a window that an earlier test left
 * open. Two tests check UserDecimalFormat directly, without the GUI.
 */
package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.ObservedSignal;
import com.solralia.core.UserDecimalFormat;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.plot.histogram.HistogramParam;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.utils.PlotInfo;
import com.solralia.project.utils.TraceSpec;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tools > Histogram and Tools > Plot > template on a project with CSV data sets; point exclusion on one of them. */
class ToolsPlotHistogramTest extends ShellGui {

    /**
     * The fixture's folder; its test.csv is read back to compute the histogram the tool should
     * show.
     */
    static File dir;

    @BeforeAll
    static void openFixture() throws Exception {
        dir = home.resolve("F5").toFile();
        dir.mkdirs();
        // The returned file is the project file that openModel opens.
        File svm = EmbeddedProjectFixture.save(dir, "F5");
        // openModel runs on the event thread; its checked exception is rethrown unchecked so a
        // failed open fails the class setup.
        edt(() -> {
            try {
                win.openModel(svm);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Dialog cleanup comes from the base class; this adds the tool windows, which are not dialogs.
     */
    @AfterEach
    void closeToolWindows() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof ToolWindow && w.isShowing())
                    w.dispose();
        });
    }

    /** The showing window of the type that the predicate accepts. */
    static <W extends Window> W toolWindow(Class<W> type, Predicate<W> p) throws InterruptedException {
        // Polls through waitFor, so the predicate can also wait for a state, such as a histogram
        // no longer running.
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && p.test(type.cast(w)))
                    return type.cast(w);
            return null;
        });
    }

    /** Selects the first item that the predicate accepts in whichever combo box holds one. */
    static void pick(java.awt.Container root, Predicate<Object> p) throws Exception {
        // Runs on the event thread; return leaves the lambda at the first match, so only the first
        // combo in component order that holds an acceptable item changes.
        edt(() -> {
            for (JComboBox<?> c : all(root, JComboBox.class))
                for (int i = 0; i < c.getItemCount(); i++)
                    if (p.test(c.getItemAt(i))) {
                        c.setSelectedIndex(i);
                        return;
                    }
            // Reached only when no combo holds an acceptable item.
            fail("no combo item to pick");
        });
    }

    /** Waits until the question so titled is up or the condition holds; answers the question each time. */
    static void answerUntil(String title, Object value, java.util.function.BooleanSupplier done) throws Exception {
        // A question may show once per run, so it is answered on every poll while showing; the
        // wait ends only when done returns true, and times out after about 30 s.
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (com.solralia.wizard.WizardGui.shown(w) && w instanceof javax.swing.JDialog
                        && title.equals(((javax.swing.JDialog) w).getTitle()))
                    later(() -> all(w, JOptionPane.class).forEach(p -> p.setValue(value)));
            return done.getAsBoolean();
        });
    }

    @Test
    void newAxisNumberFormatPicksThePatternByMagnitude() {
        UserDecimalFormat f = new UserDecimalFormat();
        // A default format must give the same text through format(double) as through the
        // three-argument format of another default format, for a small value.
        assertEquals(new UserDecimalFormat().format(0.00012, new StringBuffer(), new java.text.FieldPosition(0)).toString(),
                f.format(0.00012));
    }

    @Test
    void axisNumberFormatSwitchedByItsSetterFormatsAsOneBuiltForThatType() {
        // Changing the type through the setter must behave like building with that type: UNDEF
        // like the default constructor, SCIENTIFIC like the scientific one.
        UserDecimalFormat auto = new UserDecimalFormat(UserDecimalFormat.FIXED_BIG);
        auto.setFormatType(UserDecimalFormat.UNDEF);
        assertEquals(new UserDecimalFormat().format(5.5), auto.format(5.5));
        UserDecimalFormat sci = new UserDecimalFormat();
        sci.setFormatType(UserDecimalFormat.SCIENTIFIC);
        assertEquals(new UserDecimalFormat(UserDecimalFormat.SCIENTIFIC).format(12345.6), sci.format(12345.6));
    }

    @Test
    void histogramCountsTheCsvValuesOfTheChosenSignal() throws Exception {
        later(menu("Tools", "Histogram")::doClick);
        // Waits for a histogram window that is not busy computing.
        HistogramWindow hw = toolWindow(HistogramWindow.class, w -> !w.isHistogramRunning());
        com.solralia.wizard.WizardGui.keepSize(hw, HistogramWindow.DEFAULT_SIZE.width, HistogramWindow.DEFAULT_SIZE.height);
        // edt waits for the click, so the control dialog is already among the window's components
        // when it is looked up.
        edt(item(hw.getJMenuBar(), "Histogram Control")::doClick);
        HistogramControlDialog control = all(hw, HistogramControlDialog.class).get(0);
        // Picks the test data set, then any correlation model, any phase and the Pressure signal,
        // each from whichever combo holds such an item.
        pick(control, o -> o instanceof OfflineDataSet && "test".equals(o.toString()));
        pick(control, o -> o instanceof CorrelationModel);
        pick(control, o -> o instanceof Phase);
        pick(control, o -> o instanceof ObservedSignal && "Pressure".equals(((ObservedSignal) o).getTag().getName()));
        // The bin field is found by its tooltip and set to 6 bins.
        edt(() -> all(control, JFormattedTextField.class).stream()
                .filter(f -> "Num Bins for Histogram".equals(f.getToolTipText())).findFirst().get().setValue(6));
        later(button(control, "Apply")::doClick);
        // Apply asks to confirm the run, which is why it was clicked with later.
        answer("Run Data Set Confirmation", null, JOptionPane.YES_OPTION);
        waitFor(() -> !hw.isHistogramRunning());
        assertTrue(hw.isCurrentHistogramSuccessful());

        // Skips the seven header lines and takes the second column of each row as the value.
        List<Double> vals = Files.readAllLines(new File(dir, "test.csv").toPath()).stream().skip(7)
                .map(l -> Double.valueOf(l.split(",")[1])).collect(Collectors.toList());
        double min = vals.stream().mapToDouble(v -> v).min().getAsDouble();
        double max = vals.stream().mapToDouble(v -> v).max().getAsDouble();
        int[] expected = new int[6];
        // Six equal bins from min to max; the maximum would give index 6 and is clamped into bin
        // 5. Example with min 0, max 6: 1.0 falls in bin 1, 6.0 in bin 5.
        for (double v : vals)
            expected[Math.min(5, (int) Math.floor((v - min) / (max - min) * 6))]++;

        HistogramParam h = hw.getHistogramPanel().getHistogramSpec().getHistogramParams().get(0);
        int[] counts = new int[h.getNumPoints()];
        for (int i = 0; i < counts.length; i++)
            counts[i] = h.getYData(i);
        assertArrayEquals(expected, counts);
        // The first bin must start at the minimum and the sixth end at the maximum.
        assertEquals(min, ((Number) h.getXData(0).getLower()).doubleValue(), 1e-9);
        assertEquals(max, ((Number) h.getXData(5).getUpper()).doubleValue(), 1e-9);
    }

    @Test
    void pointExclusionGotoTimeBetweenTwoDataBlocksEnds() throws Exception {
        // excludePoints shows a modal dialog, so it is started with later.
        later(() -> win.excludePoints(project().getOfflineDataSetManager().getElement("train")));
        Window d = window("Data Set Point Exclusion Dialog");
        javax.swing.AbstractButton next = button(d, ">"), go = button(d, "Goto");
        // Waits until the first block has loaded and > is enabled.
        waitFor(next::isEnabled);
        edt(next::doClick); // the second block of 100 points; the goto field shows its first time
        waitFor(go::isEnabled);
        JFormattedTextField time = all(d, JFormattedTextField.class).stream()
                .filter(f -> "A time in the current data block".equals(f.getToolTipText())).findFirst().get();
        edt(() -> time.setValue((Long) time.getValue() - 1)); // between the points of the two blocks
        edt(go::doClick);
        // The time between blocks is rejected with this message; Goto is enabled again once that
        // handling has finished.
        answer("Goto Time Not Within Data Time Interval", null, JOptionPane.OK_OPTION);
        waitFor(go::isEnabled);
        edt(button(d, "Cancel")::doClick);
    }

    @Test
    void closingTheExportDialogAfterDecliningOverwriteCancels() throws Exception {
        // An existing file, so OK asks whether to overwrite it.
        File existing = new File(dir, "kept.csv");
        Files.writeString(existing.toPath(), "keep");
        java.util.concurrent.atomic.AtomicReference<PlotDataExportDialog.ExportFileMetaData> got =
                new java.util.concurrent.atomic.AtomicReference<>();
        // getExportFile blocks until its dialog closes, so it runs with later and hands its result
        // back through got.
        later(() -> got.set(PlotDataExportDialog.getExportFile(new PlotWindow(), dir.getPath(), 1)));
        Window d = window("Export Plot Data");
        edt(() -> all(d, com.solralia.core.FileField.class).get(0).setFile(existing));
        later(button(d, "OK")::doClick);
        // Declining the overwrite leaves the export dialog open; closing its window afterwards
        // must give a result with no file.
        answer("Select an Option", null, JOptionPane.NO_OPTION);
        edt(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        // waitFor(got::get) waits until getExportFile has returned.
        assertNull(waitFor(got::get).exportFile);
    }

    /** What a trace is built from and how it looks. */
    static List<List<Object>> specs(PlotInfo info) {
        // Each trace becomes a list of its data set, models, phases, parameters, style, colour and
        // label settings, so two plots can be compared with equals.
        List<List<Object>> l = new ArrayList<>();
        for (TraceSpec t : info.getTraceSpecs())
            l.add(Arrays.asList(t.getDataSet(), t.getIndepCorrModel(), t.getDepCorrModel(), t.getIndepPhase(),
                    t.getDepPhase(), t.getIndepParam(), t.getDepParam(), t.getStyle(), t.getColor(),
                    t.isAutoLabel(), t.getLegendLabel()));
        return l;
    }

    @Test
    void savedPlotTemplateOpensFromToolsPlotWithTheSameTraces() throws Exception {
        CorrelationModel cm = project().getCorrModelManager().getElements().get(0);
        Phase phase = cm.getPhaseManager().getElements().get(0);
        later(() -> win.plot(new ArrayList<Object>(cm.getObsSignalManager().getElements()), phase));
        // plot first asks which data set to use in an input pane.
        Window choice = window("Plot Data Set");
        edt(() -> {
            JOptionPane p = all(choice, JOptionPane.class).get(0);
            // The input value chooses the data set; OK then closes the pane.
            p.setInputValue(project().getOfflineDataSetManager().getElement("test"));
            p.setValue(JOptionPane.OK_OPTION);
        });
        PlotWindow pw = toolWindow(PlotWindow.class, w -> true);
        com.solralia.wizard.WizardGui.keepSize(pw, PlotWindow.DEFAULT_SIZE.width, PlotWindow.DEFAULT_SIZE.height);
        // Every run confirmation is answered YES until the plot stops running.
        answerUntil("Run Data Set Confirmation", JOptionPane.YES_OPTION, () -> !pw.isPlotRunning());
        List<List<Object>> saved = specs(pw.getElement().getPlotInfo());
        // The plot must hold two traces before the template is saved.
        assertEquals(2, saved.size());

        later(item(pw.getJMenuBar(), "Save Plot Template")::doClick);
        // Save Plot Template asks for a name and then shows a message; both are answered.
        answer("Input", "Pressure and Flow", JOptionPane.OK_OPTION);
        answer("Message", null, JOptionPane.OK_OPTION);
        // The stored template must hold the same traces as the plot it was saved from.
        assertEquals(saved, specs(project().getPlotTemplate("Pressure and Flow")));

        // The saved template appears in the Tools menu under its name.
        later(menu("Tools", "Pressure and Flow")::doClick);
        // pw is still open, so the new window is told apart from it by identity.
        PlotWindow opened = toolWindow(PlotWindow.class, w -> w != pw);
        assertEquals("Pressure and Flow", opened.getTemplateName());
        assertEquals(saved, specs(opened.getElement().getPlotInfo()));
        answerUntil("Run Data Set Confirmation", JOptionPane.YES_OPTION, () -> !opened.isPlotRunning());
    }
}
