package com.solralia.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.Signal;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.gui.DesignWindow;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Finds components in the wizards' windows and presses their buttons as a user would. */
public final class WizardGui {

	private WizardGui() {
	}

	/** Windows whose COMPONENT_SHOWN event has been dispatched and that have not been hidden since. */
	private static final java.util.Set<Object> SHOWN = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

	static {
		java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getSource() instanceof Window && e.getID() == java.awt.event.ComponentEvent.COMPONENT_SHOWN)
				SHOWN.add(e.getSource());
			else if (e.getID() == java.awt.event.ComponentEvent.COMPONENT_HIDDEN)
				SHOWN.remove(e.getSource());
		}, java.awt.AWTEvent.COMPONENT_EVENT_MASK);
	}

	/**
	 * Whether the window shows and its shown event has been dispatched. A JOptionPane's dialog
	 * resets the pane's value on that event, so a dialog is answered only after it, as a user does.
	 */
	public static boolean shown(Window w) {
		return w.isShowing() && SHOWN.contains(w);
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (!c.isVisible())
				continue;
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	public static <T extends Component> T find(Container root, Class<T> type) {
		List<T> l = all(root, type);
		if (l.isEmpty())
			throw new AssertionError("no " + type.getSimpleName() + " in " + root);
		return l.get(0);
	}

	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text + " among " + all(root, AbstractButton.class).stream().map(AbstractButton::getText).toList());
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Presses a button on the event thread and waits for it to return. A dialog that opens
	 * meanwhile fails the test with its text.
	 */
	public static void click(Container root, String text) throws Exception {
		act(() -> button(root, text).doClick());
	}

	/** Runs a user action on the event thread; a dialog that opens meanwhile fails the test. */
	public static void act(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				thrown[0] = t;
			} finally {
				done.countDown();
			}
		});
		while (!done.await(100, TimeUnit.MILLISECONDS)) {
			JDialog d = dialog();
			if (d != null)
				throw new AssertionError("unexpected dialog: " + answer(d, "OK"));
		}
		if (thrown[0] instanceof Error)
			throw (Error) thrown[0];
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
	}

	/**
	 * Presses a button that opens a modal dialog, returns the dialog's text once it shows and
	 * presses its button answer.
	 */
	public static String clickAnswering(Container root, String text, String answer) throws Exception {
		SwingUtilities.invokeLater(() -> button(root, text).doClick());
		return answer(waitFor(WizardGui::dialog, 20000), answer);
	}

	private static JDialog dialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && shown(w))
				return (JDialog) w;
		return null;
	}

	private static String answer(JDialog d, String answer) throws Exception {
		StringBuilder s = new StringBuilder();
		for (JTextComponent t : all(d.getContentPane(), JTextComponent.class))
			s.append(t.getText());
		for (JLabel l : all(d.getContentPane(), JLabel.class))
			s.append(l.getText());
		onEdt(() -> button(d.getContentPane(), answer).doClick());
		return s.toString();
	}

	public static <T> T waitFor(java.util.concurrent.Callable<T> probe, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			T v = probe.call();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	public static <T extends Window> T window(Class<T> type) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			return null;
		}, 20000);
	}

	/** Starts the program as RunPHM does (once a run, settings under home) and waits for its main window. */
	public static DesignWindow mainWindow(Path home) throws Exception {
		if (RunPHM.runphm == null) {
			System.setProperty("user.home", home.toString());
			RunPHM.runGUI(new String[] { "wstat" });
		}
		return waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof DesignWindow && f.isShowing() && ((DesignWindow) f).getElement() != null)
					return (DesignWindow) f;
			return null;
		}, 30000);
	}

	/**
	 * Opens the fixture project saved under home/name in the main window, with a RANGE dynamic
	 * filter "R" on the first observed signal of its correlation model.
	 */
	public static Project openWithRangeFilter(DesignWindow win, Path home, String name) throws Exception {
		File dir = home.resolve(name).toFile();
		dir.mkdirs();
		File svm = EmbeddedProjectFixture.save(dir, name);
		onEdt(() -> {
			try {
				win.openModel(svm);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Project p = win.getElement();
		CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
		DynamicDataFilter f = DynamicDataFilterManager.newInstance("RANGE");
		f.setName("R");
		((BoundParamDynamicDataFilter) f).setInputSignals(
				new ArrayList<Signal>(Arrays.asList(cm.getObsSignalManager().getElements().get(0))));
		cm.getPhaseManager().getElements().get(0).getDynamicDataFilterManager().addElement(f);
		RunPHM.runphm.projectChanged(f);
		return p;
	}

	/** Clicks the menu item of the main window at the path, e.g. "Run", "Calibrate", "Project". */
	public static void menu(DesignWindow win, String... path) throws Exception {
		act(() -> {
			MenuElement m = win.getJMenuBar();
			for (String name : path)
				for (MenuElement e : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements())
					if (e instanceof AbstractButton && name.equals(((AbstractButton) e).getText())) {
						m = e;
						break;
					}
			if (!((JMenuItem) m).isEnabled())
				throw new AssertionError(Arrays.toString(path) + " is disabled");
			((JMenuItem) m).doClick();
		});
	}

	/** The open wizard panel of the type. */
	public static Container panel(Class<? extends JPanel> type) {
		return RunPHM.runphm.getProcessPanelReg().getElements(type).get(0);
	}

	/** Moves the data set named so from the unused list (the first list) to the used one. */
	public static void use(Container panel, String dSet) throws Exception {
		onEdt(() -> {
			JList<?> unused = all(panel, JList.class).get(0);
			for (int i = 0; i < unused.getModel().getSize(); i++)
				if (unused.getModel().getElementAt(i).toString().equals(dSet))
					unused.setSelectedIndex(i);
			button(panel, ">>").doClick();
		});
	}

	/** Waits for View Report and returns the report file that the controller wrote. */
	public static File reportFile(Container panel, Class<?> controller) throws Exception {
		viewReport(panel);
		Field inst = controller.getDeclaredField("controllerInstance");
		inst.setAccessible(true);
		Field name = controller.getDeclaredField("reportFileName");
		name.setAccessible(true);
		File f = new File((String) name.get(inst.get(null)));
		assertTrue(f.isFile(), f.getPath());
		return f;
	}

	private static void viewReport(Container panel) throws Exception {
		waitFor(() -> all(panel, AbstractButton.class).stream().anyMatch(b -> "View Report".equals(b.getText()) && b.isEnabled()), 120000);
	}

	/** Waits for View Report, then closes the wizard and waits for its threads. */
	public static void finish(Container panel) throws Exception {
		viewReport(panel);
		click(panel, "Cancel");
		waitFor(() -> RunPHM.runphm.getThreadReg().getElements(Thread.class).isEmpty(), 30000);
	}

	/** Run > Calibrate > Correlation Models, started; returns the wizard's panel. */
	public static Container calibrate(DesignWindow win) throws Exception {
		menu(win, "Run", "Calibrate", "Correlation Models");
		Container cal = panel(com.solralia.wizard.statictrain.gui.StaticTrainingWizardPanel.class);
		click(cal, "Start Calibration");
		return cal;
	}

	/** Run > Test on one offline data set, to the end. */
	public static void runTest(DesignWindow win, String dSet) throws Exception {
		menu(win, "Run", "Test");
		Container test = panel(com.solralia.wizard.modeltest.gui.ModelTestingWizardPanel.class);
		use(test, dSet);
		click(test, "Next");
		click(test, "Start Testing");
		finish(test);
	}

	/** Waits for View Report, closes the wizard and returns the report the controller wrote. */
	public static File report(Container panel, Class<?> controller) throws Exception {
		File f = reportFile(panel, controller);
		finish(panel);
		return f;
	}

	/**
	 * Under Xvfb with no window manager, the size that a new window's pack() asked for can reach it
	 * after its setSize: a plot or histogram window shrinks and its panel reports it has no room to
	 * draw. A desktop's window manager keeps the size; here that report is closed and the size given
	 * back.
	 */
	public static void keepSize(Window tool, int width, int height) throws Exception {
		Thread.sleep(1000);
		for (Window w : Window.getWindows())
			if (w instanceof com.solralia.gui.ErrorDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith("Error generating"))
				SwingUtilities.invokeLater(w::dispose);
		SwingUtilities.invokeAndWait(() -> tool.setSize(width, height));
	}
}
