package com.solralia.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Finds components in the wizards' windows and presses their buttons as a user would. */
public final class WizardGui {

	private WizardGui() {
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
			if (w instanceof JDialog && w.isShowing())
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
}
