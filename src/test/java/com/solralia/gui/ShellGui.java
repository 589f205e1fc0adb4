package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.fail;

import com.solralia.model.RunPHM;
import com.solralia.project.model.Project;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** The main window as the program starts it, and the moves of a user on it. */
abstract class ShellGui {

    /** Kept after the class ends: the program keeps using it for the rest of the run. */
    @TempDir(cleanup = org.junit.jupiter.api.io.CleanupMode.NEVER)
    static Path home;
    static DesignWindow win;

    @BeforeAll
    static void start() throws Exception {
        win = com.solralia.wizard.WizardGui.mainWindow(home);
    }

    /** Closes what a failed test left open. */
    @org.junit.jupiter.api.AfterEach
    void closeDialogs() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing())
                    w.dispose();
        });
    }

    /**
     * Clicks File ▸ New, answering No when asked to save the current project first; with closeErrors,
     * reader errors that other tests left behind are closed meanwhile.
     */
    static Project newProject(boolean closeErrors) throws Exception {
        Project before = project();
        later(menu("File", "New")::doClick);
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (closeErrors && w instanceof ErrorDialog && w.isShowing())
                    later(w::dispose);
                else if (com.solralia.wizard.WizardGui.shown(w) && w != win && w instanceof javax.swing.JDialog
                        && "Creating New Project".equals(((javax.swing.JDialog) w).getTitle()))
                    later(() -> all(w, JOptionPane.class).get(0).setValue(JOptionPane.NO_OPTION));
            return project() != before ? project() : null;
        });
    }

    /** Closes every editor and leaves a new project, not saving the old one. */
    static void leaveNewProject() throws Exception {
        edt(() -> new ArrayList<>(RunPHM.runphm.getEditorPanelReg().getElements()).forEach(EditorPanel::exitEditor));
        newProject(true);
    }

    static Project project() {
        return win.getElement();
    }

    static <T> T waitFor(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T t = s.get();
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            Thread.sleep(100);
        }
        StringBuilder open = new StringBuilder();
        for (Window w : Window.getWindows())
            if (w.isShowing())
                open.append(" [").append(w instanceof Dialog ? ((Dialog) w).getTitle() : w.getName())
                        .append(w instanceof Dialog ? all(w, javax.swing.text.JTextComponent.class).stream()
                                .map(t -> t.getText()).collect(java.util.stream.Collectors.joining("|")) : "").append(']');
        return fail("timed out; showing:" + open);
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs an action that may block in a modal dialog. */
    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    static Window window(String title) throws InterruptedException {
        return waitFor(() -> {
            for (Window x : Window.getWindows())
                if (com.solralia.wizard.WizardGui.shown(x) && title.equals(x instanceof Dialog ? ((Dialog) x).getTitle()
                        : x instanceof Frame ? ((Frame) x).getTitle() : null))
                    return x;
            return null;
        });
    }

    /** Answers the option pane titled so: input for an input dialog (or null), then the button value. */
    static void answer(String title, Object input, Object value) throws Exception {
        Window w = window(title);
        edt(() -> {
            JOptionPane p = all(w, JOptionPane.class).get(0);
            if (input != null)
                p.setInputValue(input);
            p.setValue(value);
        });
        waitFor(() -> !w.isShowing());
        edt(() -> { }); // lets the action that asked finish
    }

    /** Picks the file in the file chooser titled so. */
    static void choose(String title, java.io.File f) throws Exception {
        Window w = window(title);
        edt(() -> {
            JFileChooser c = all(w, JFileChooser.class).get(0);
            c.setSelectedFiles(new java.io.File[] { f });
            c.approveSelection();
        });
    }

    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(all((Container) c, type));
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        return fail("no button " + text);
    }

    static AbstractButton item(MenuElement menu, String text) {
        AbstractButton b = findItem(menu, text);
        return b != null ? b : fail(text + " not in menu");
    }

    private static AbstractButton findItem(MenuElement menu, String text) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof AbstractButton && text.equals(((AbstractButton) e).getText()))
                return (AbstractButton) e;
            AbstractButton b = findItem(e, text);
            if (b != null)
                return b;
        }
        return null;
    }

    /** The item of the main menu bar, e.g. menu("File", "Save As..."). */
    static AbstractButton menu(String menu, String text) {
        for (int i = 0; i < win.getJMenuBar().getMenuCount(); i++)
            if (menu.equals(win.getJMenuBar().getMenu(i).getText()))
                return item(win.getJMenuBar().getMenu(i), text);
        return fail("no menu " + menu);
    }
}
