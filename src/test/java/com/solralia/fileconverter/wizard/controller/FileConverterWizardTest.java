/*
 * Drives the file conversion wizard through its Swing screens as a user would, and checks the
 * files it writes. convert starts the wizard and picks a reader type. It then adds one file
 * through the chooser that addFiles waits for, steps on to Convert, and polls hasFinish until the
 * Finish button appears before closing the wizard. It returns the path where the output is
 * expected. read loads a CSV file with the offline CSV reader, so the source file and the
 * round-tripped file can be compared point by point. Each wizard run opens its own frame and
 * closes it with Finish or Cancel before the test ends.
 */
package com.solralia.fileconverter.wizard.controller;

import static com.solralia.wizard.WizardGui.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.fileconverter.wizard.gui.FileConverterFrame;
import com.solralia.fileconverter.wizard.gui.FileConverterSourceScreen;
import com.solralia.project.daccess.OfflineDataSet;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file conversion wizard turns a CSV file into SDF and back, keeping every value. */
class FileConverterWizardTest {

	@Test
	void csvToSdfAndBackKeepsTheValues(@TempDir Path dir) throws Exception {
		File csv = dir.resolve("pump.csv").toFile();
		Files.writeString(csv.toPath(), "Pump data\nTRUE\n2\n3\nTime,P,F\nGMT_SEC,psi,gpm\nTime,Pressure,Flow\n"
				+ "1700000000,1.5,2.25\n1700000001,1.75,2.5\n1700000002,2.0,3.125\n");

		// convert only predicts the output name; this assertion is what proves the SDF file exists
		// under it.
		File sdf = convert(csv, "CSV");
		assertTrue(sdf.getName().equals("pump.sdf") && sdf.isFile());
		// The SDF file is moved to its own directory first, because converting it back beside the
		// source would target dir/pump.csv, which is the original file that read compares against.
		File back = dir.resolve("back").toFile();
		back.mkdir();
		File sdf2 = new File(back, "pump.sdf");
		Files.move(sdf.toPath(), sdf2.toPath());
		File csv2 = convert(sdf2, "SDF");
		assertEquals(new File(back, "pump.csv"), csv2);

		List<DataPoint> a = read(csv), b = read(csv2);
		assertEquals(3, a.size());
		assertEquals(a.size(), b.size());
		for (int i = 0; i < a.size(); i++) {
			// the CSV writer keeps time as Excel days, whose read-back drops sub-millisecond parts
			assertEquals(a.get(i).getTime(), b.get(i).getTime(), 1.0);
			// Values, unlike times, must come back exactly equal.
			assertArrayEquals(a.get(i).getVals(), b.get(i).getVals());
		}
	}

	@Test
	void fileWithoutExtensionIsConverted(@TempDir Path dir) throws Exception {
		File csv = dir.resolve("pump").toFile();
		Files.writeString(csv.toPath(), "Pump data\nTRUE\n2\n1\nTime,P,F\nGMT_SEC,psi,gpm\nTime,Pressure,Flow\n"
				+ "1700000000,1.5,2.25\n");
		// With no dot in "pump", convert predicts the whole name plus ".sdf", so this checks that
		// the wizard still names the output pump.sdf.
		File sdf = convert(csv, "CSV");
		assertTrue(sdf.getName().equals("pump.sdf") && sdf.isFile());
	}

	@Test
	void cancellingTheAddDialogAddsNoFile(@TempDir Path dir) throws Exception {
		File csv = dir.resolve("pump.csv").toFile();
		// The content is never read, since the selection is cancelled before any file is added.
		Files.writeString(csv.toPath(), "Pump data\n");
		onEdt(FileConverterController::startWizard);
		FileConverterFrame frame = window(FileConverterFrame.class);
		click(frame, "Next");
		FileConverterSourceScreen source = find(frame.getContentPane(), FileConverterSourceScreen.class);
		JFileChooser fc = addFiles(frame);
		onEdt(() -> {
			fc.setSelectedFiles(new File[] { csv });
			fc.cancelSelection();
		});
		// After the chooser hides, the empty onEdt call waits until events already queued by the
		// cancel have run, so the spec list is read after the dialog's handling has finished.
		waitFor(() -> !fc.isShowing(), 20000);
		onEdt(() -> { });
		try {
			assertTrue(source.getConversionSpecs().isEmpty());
		} finally {
			// Cancel runs in finally, so a failed assertion still closes this frame instead of
			// leaving it open for the next test.
			click(frame, "Cancel");
		}
	}

	/** Walks the wizard for one file and returns the file it wrote. */
	private static File convert(File in, String readerType) throws Exception {
		onEdt(FileConverterController::startWizard);
		FileConverterFrame frame = window(FileConverterFrame.class);
		click(frame, "Next");
		// The reader type is set on the first combo box found in the frame; for any type but
		// "CSV", the name computed below expects a .csv output.
		onEdt(() -> find(frame.getContentPane(), JComboBox.class).setSelectedItem(readerType));
		JFileChooser fc = addFiles(frame);
		onEdt(() -> {
			fc.setSelectedFiles(new File[] { in });
			fc.approveSelection();
		});
		click(frame, "Next");
		click(frame, "Next");
		click(frame, "Convert");
		waitFor(() -> hasFinish(frame), 20000);
		click(frame, "Finish");
		assertTrue(!frame.isDisplayable());
		String name = in.getName();
		// Example: "pump.csv" gives dot 4 and base "pump", so with "CSV" the result is pump.sdf;
		// "pump" has no dot and keeps its whole name.
		int dot = name.lastIndexOf('.');
		return new File(in.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "."
				+ (readerType.equals("CSV") ? "sdf" : "csv"));
	}

	/** Presses Add File(s) and returns the file chooser it opens. */
	private static JFileChooser addFiles(FileConverterFrame frame) throws Exception {
		// The click is queued with invokeLater because the chooser it opens is modal and would
		// block the caller until closed; the loop below then polls the window list for it.
		javax.swing.SwingUtilities.invokeLater(() -> button(frame.getContentPane(), "Add File(s)").doClick());
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !all(((JDialog) w).getContentPane(), JFileChooser.class).isEmpty())
					return find(((JDialog) w).getContentPane(), JFileChooser.class);
			// Null means the chooser is not showing yet, so waitFor keeps polling until its 20000
			// limit.
			return null;
		}, 20000);
	}

	/**
	 * Reports whether a Finish button is present, relying on button failing with an AssertionError
	 * when none is found; it is the condition polled after Convert.
	 */
	private static boolean hasFinish(FileConverterFrame frame) {
		try {
			button(frame.getContentPane(), "Finish");
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	private static List<DataPoint> read(File f) throws Exception {
		// Both the source and the round-tripped file are CSV, so one reader type serves for each.
		OfflineDataReader r = OfflineDataSet.newInstance("CSV");
		ArrayList<Object> configs = new ArrayList<>();
		configs.add(f);
		r.setConfigs(configs);
		r.open();
		// All streams are selected so that no column is left out of the comparison.
		r.setSelectedStreams(r.getDataStreams());
		List<DataPoint> pts = new ArrayList<>();
		// A null from getNextDataPoint ends the data.
		for (DataPoint p; (p = r.getNextDataPoint()) != null;)
			pts.add(p);
		r.close();
		return pts;
	}
}
