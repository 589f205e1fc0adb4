/*
 * Starts the program's main window once for the whole class and exercises its menu bar and the
 * explorer's popup menus against the live project. All tests share the window, its project and the
 * temporary home directory, so elements one test adds remain for the tests after it. Dialogs that
 * menu actions open are found by title through showing and waitFor, and are then disposed or
 * answered on the EDT. rightClick selects a tree node and fires a popup-trigger press, so that
 * item can find an entry in the menu that appears.
 */
package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.PredictiveModel;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The merged main window, started as the program starts it, and the menu items joined in it. */
class DesignWindowMergeTest {

    @TempDir
    static Path home;
    static DesignWindow win;

    @BeforeAll
    static void start() throws Exception {
        win = com.solralia.wizard.WizardGui.mainWindow(home);
    }

    /**
     * Polls up to 300 times with a 100 ms sleep between tries, about 30 seconds in all, and
     * returns the first non-null value; fail throws, and its generic return type only lets the
     * method compile.
     */
    static <T> T waitFor(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T t = s.get();
            if (t != null)
                return t;
            Thread.sleep(100);
        }
        return fail("timed out");
    }

    /**
     * Titles are compared exactly, so trailing spaces count; windows that are neither dialogs nor
     * frames give a null title and never match.
     */
    static Window showing(String title) {
        for (Window x : Window.getWindows())
            if (com.solralia.wizard.WizardGui.shown(x) && title.equals(x instanceof Dialog ? ((Dialog) x).getTitle()
                    : x instanceof Frame ? ((Frame) x).getTitle() : null))
                return x;
        return null;
    }

    /** Clicks the item later on the EDT (its handler may open a modal dialog) and closes the window it opens. */
    static void clickFor(AbstractButton item, String... titles) throws Exception {
        SwingUtilities.invokeLater(item::doClick);
        // Returns the window of the first listed title that is found showing on a poll.
        Window w = waitFor(() -> {
            for (String t : titles)
                if (showing(t) != null)
                    return showing(t);
            return null;
        });
        // Disposed on the EDT so that any modal loop the click started can end and the queued
        // click can return.
        SwingUtilities.invokeAndWait(w::dispose);
    }

    /**
     * Searches one menu level by button text; a JMenu's items sit under its JPopupMenu child, so
     * the search recurses into it and returns that result without looking at later elements.
     */
    static AbstractButton item(MenuElement menu, String text) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JPopupMenu)
                return item(e, text);
            if (e instanceof AbstractButton && text.equals(((AbstractButton) e).getText()))
                return (AbstractButton) e;
        }
        // Failing here names the missing text instead of handing null to the caller, which would
        // then try to click it.
        return fail(text + " not in menu");
    }

    /** Right-clicks the explorer node holding the given element and returns the popup menu it shows. */
    static JPopupMenu rightClick(Object element) throws Exception {
        JTree tree = win.getExplorerPane().getTree();
        SwingUtilities.invokeAndWait(() -> {
            // Matches the node whose user object is the very element (identity, not equals),
            // searching the whole tree depth first.
            Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                if (n.getUserObject() == element) {
                    TreePath p = new TreePath(n.getPath());
                    // The path is expanded first, because getPathBounds returns null for a row
                    // that is not visible, and then selected as a real right-click would leave it.
                    tree.makeVisible(p);
                    tree.setSelectionPath(p);
                    Rectangle r = tree.getPathBounds(p);
                    // A BUTTON3 press with popupTrigger set, 5 pixels inside the row's bounds,
                    // imitates a right-click on the row.
                    tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                            InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
                    return;
                }
            }
            // Reached only if no node holds the element; the AssertionError thrown on the EDT
            // comes back from invokeAndWait wrapped in an InvocationTargetException.
            fail("no tree node for " + element);
        });
        // The press was dispatched synchronously inside invokeAndWait, so any popup it opened is
        // already on the menu selection path, with the popup itself first.
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        assertTrue(path.length > 0 && path[0] instanceof JPopupMenu, "no popup shown");
        return (JPopupMenu) path[0];
    }

    @Test
    void opensWithItsMenus() {
        JMenuBar bar = win.getJMenuBar();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++)
            names.add(bar.getMenu(i).getText());
        // Checks the seven top-level menus and their order, which later tests rely on when they
        // take menu 2 as Project.
        assertEquals(List.of("File", "View", "Project", "Run", "Tools", "Report", "Help"), names);
        // The explorer's root node holds the window's own project.
        assertSame(win.getElement(), ((DefaultMutableTreeNode) win.getExplorerPane().getTree().getModel().getRoot()).getUserObject());
    }

    @Test
    void projectVerifyRunsTheCheck() throws Exception {
        JMenu project = win.getJMenuBar().getMenu(2);
        // a new project either passes (message dialog) or lists its faults in a status window
        clickFor(item(project, "Verify"), "Project Verification", "Verification Status");
    }

    @Test
    void bNetExportIsInTheDiagnosticModelsPopup() throws Exception {
        Project project = win.getElement();
        DecisionExpertManager experts = project.getDecisionExpertManager();
        DecisionNode dNode = new DecisionNode();
        dNode.setName("DN");
        experts.getBNet().getDecisionNodeManager().addElement(dNode);
        // Notifies the explorer of the change before rightClick searches its tree.
        win.getExplorerPane().treeableChanged(project);

        // Queued, because the export asks for a file name in a modal dialog and a direct click
        // would block here.
        SwingUtilities.invokeLater(item(rightClick(experts), "Export")::doClick);
        // The dialog's title includes a trailing space, which showing must match exactly.
        Dialog ask = (Dialog) waitFor(() -> showing("Export File Name "));
        File dne = home.resolve("net.dne").toFile();
        SwingUtilities.invokeAndWait(() -> {
            // The dialog's first child is its JOptionPane; setting the input and then an OK value
            // answers it as if the user had typed the path and pressed OK.
            JOptionPane pane = (JOptionPane) ((JDialog) ask).getContentPane().getComponent(0);
            pane.setInputValue(dne.getPath());
            pane.setValue(JOptionPane.OK_OPTION);
        });
        // A second window titled Export BNet follows the export; it is closed once it shows, and
        // only then is the written file checked.
        SwingUtilities.invokeAndWait(waitFor(() -> showing("Export BNet"))::dispose);
        assertTrue(dne.length() > 0);
    }

    @Test
    void errorMaskingTogglesTheModelsMask() throws Exception {
        Project project = win.getElement();
        CorrelationModel cm = new CorrelationModel("NOPHASES");
        cm.setName("CM");
        project.getCorrModelManager().addElement(cm);
        // The predictive model goes into the first phase's manager, so the NOPHASES model must
        // still have at least one phase.
        PredictiveModelManager mngr = cm.getPhaseManager().getElements().get(0).getPredModelManager();
        PredictiveModel pm = PredictiveModelManager.newInstance("EWMA");
        pm.setName("PM");
        mngr.addElement(pm);
        win.getExplorerPane().treeableChanged(project);
        // Records the manager's current masking state so the check works whichever way it starts.
        boolean before = mngr.isFaultMaskingEnabled(pm);

        AbstractButton mask = item(rightClick(pm), "Error Masking");
        // The check-box item mirrors the manager's state when the popup opens.
        assertEquals(before, mask.isSelected());
        SwingUtilities.invokeAndWait(mask::doClick);
        assertEquals(!before, mngr.isFaultMaskingEnabled(pm));
        // Clears the menu selection, which closes the popup so it does not linger into later
        // tests.
        SwingUtilities.invokeAndWait(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
    }
}
