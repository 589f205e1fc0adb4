/*
 * Builds small pump-test files in a temporary directory, in the CSV/TXT text layout or the binary
 * SDF layout, and reads them back through reader plug-ins made by type name, either bare or inside
 * an offline or online data set. dataSet wires a configured reader into a set and binds its two
 * streams to tags P1 and T1 in that order, so getVal(0) is pressure and getVal(1) is temperature.
 * assertRows opens the set, reads three rows and closes it, while assertStreams and assertRefused
 * check headers and refusals. The writer tests copy a CSV source point by point into a writer and
 * read the output back with the matching reader.
 */
package plugin.reader;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.ObservedTag;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.core.daccess.WriterException;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.ExcludedDataWindow;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reader and writer plug-ins, each through its data set as the program builds it. */
class ReaderWriterPluginsTest {

	/**
	 * Base time in epoch milliseconds. Text files store it in seconds (T0 / 1000) and SDF files in
	 * milliseconds, and every reader must report it in milliseconds.
	 */
	static final long T0 = 1577836800000L;

	/**
	 * A fresh directory is made for each test, so names such as bad.csv and src.csv can be reused
	 * across tests without clashing.
	 */
	@TempDir
	File dir;

	/** Text layout of the CSV/TXT readers: P1 = 100+i, T1 = 70-i, one row a minute (GMT_SEC). */
	File text(String name, String d, String timeFlag) throws Exception {
		// The header lines come in this order: description, time-present flag, the counts 2 and 3,
		// then stream names, units and descriptions, each line joined by the delimiter. The time
		// column is named TIME with unit GMT_SEC.
		StringBuilder s = new StringBuilder(String.join("\n", "Pump test", timeFlag, "2", "3",
				String.join(d, "TIME", "P1", "T1"), String.join(d, "GMT_SEC", "psi", "degF"),
				String.join(d, "time", "pressure", "temperature")));
		// Row i holds seconds T0 / 1000 + 60 i, so row 2 is two minutes after row 0. The values
		// give P1 = 100, 101, 102 and T1 = 70, 69, 68.
		for (int i = 0; i < 3; i++)
			s.append('\n').append(String.join(d, "" + (T0 / 1000 + 60 * i), "" + (100.0 + i), "" + (70.0 - i)));
		File f = new File(dir, name);
		// The file ends with a line end; the last-row test strips it to cover the other case.
		Files.writeString(f.toPath(), s.append('\n'));
		return f;
	}

	/** Binary SDF layout with the same data; time as GMT_DATE (epoch ms), or no time column. */
	File sdf(String name, boolean time, int numStreams) throws Exception {
		File f = new File(dir, name);
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			byte[] desc = "Pump test".getBytes();
			// The header ints are: stream count, point count 3, time flag, description length,
			// then the byte widths of the name, unit and description fields (8, 8, 12). Passing
			// numStreams 0 gives a header the reader refuses.
			o.writeInt(numStreams); o.writeInt(3); o.writeInt(time ? 1 : 0);
			o.writeInt(desc.length); o.writeInt(8); o.writeInt(8); o.writeInt(12);
			o.write(desc);
			List<String[]> heads = List.of(new String[] {"TIME", "P1", "T1"},
					new String[] {"GMT_DATE", "psi", "degF"}, new String[] {"ND", "pressure", "temperature"});
			int[] widths = {8, 8, 12};
			// Arrays.copyOf cuts or zero-pads each header field to its width. When time is false,
			// the first column is skipped in all three header rows.
			for (int h = 0; h < 3; h++)
				for (int c = time ? 0 : 1; c < 3; c++)
					o.write(Arrays.copyOf(heads.get(h)[c].getBytes(), widths[h]));
			// The data is column-major: first all time values as epoch-ms doubles (written only
			// when time is true), then all of P1, then all of T1.
			for (int i = 0; i < 3 && time; i++) o.writeDouble(T0 + 60000 * i);
			for (int i = 0; i < 3; i++) o.writeDouble(100.0 + i);
			for (int i = 0; i < 3; i++) o.writeDouble(70.0 - i);
		}
		return f;
	}

	/** A data set with one reader of the type on the file, its streams bound to tags P1 and T1. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	static DataSet dataSet(DataSet ds, DataReader r, Object... configs) throws Exception {
		// Configs are the reader's positional settings: the file first, then any extra values
		// after it.
		r.setConfigs(new ArrayList<>(Arrays.asList(configs)));
		ds.addElement(r);
		ArrayList<ObservedTag> tags = new ArrayList<>();
		for (String n : new String[] {"P1", "T1"}) {
			ObservedTag t = new ObservedTag();
			t.setName(n);
			t.setDataType(Double.class);
			tags.add(t);
		}
		// Binding the tags, then setting the order P1 before T1, fixes which value index each tag
		// reads in assertRows.
		ds.autoBindTags(tags);
		ds.setObsTagOrder(tags);
		return ds;
	}

	static void assertRows(DataSet<?> ds, boolean online) throws Exception {
		ds.open();
		try {
			// A single 20 s deadline covers all three rows, not one per row. An online set may
			// return null until the replay delivers a row, so it is polled every 20 ms until then.
			long end = System.currentTimeMillis() + 20000;
			for (int i = 0; i < 3; i++) {
				DataPoint p = ds.getNextObs();
				while (online && p == null && System.currentTimeMillis() < end) {
					Thread.sleep(20);
					p = ds.getNextObs();
				}
				assertEquals(100.0 + i, (Double) p.getVal(0), 1e-9);
				assertEquals(70.0 - i, (Double) p.getVal(1), 1e-9);
				// Times are checked only offline; online rows are checked by value alone.
				if (!online) assertEquals(T0 + 60000L * i, p.getTime());
			}
		} finally {
			// The set is closed in finally so that a failed assertion doesn't leave the file open
			// for the next case.
			ds.close();
		}
	}

	static void assertStreams(DataReader r, String... units) throws Exception {
		ArrayList<DataStream> s = r.getDataStreams();
		// Indices 0 and 1 must be P1 and T1, so the time column must not appear as a data stream.
		assertEquals(List.of("P1", "T1"), List.of(s.get(0).getName(), s.get(1).getName()));
		assertEquals(List.of(units), List.of(s.get(0).getUnit(), s.get(1).getUnit()));
		assertEquals("Pump test", r.getDataDescription());
	}

	static void assertRefused(DataReader r, String msg) {
		String all = "";
		// The loop walks the whole cause chain, because the reader may wrap the refusal and the
		// expected text may sit in any message.
		for (Throwable t = assertThrows(Exception.class, r::getDataStreams); t != null; t = t.getCause())
			all += t.getMessage() + "; ";
		assertTrue(all.contains(msg), all);
	}

	@Test
	void offlineReadersReadStreamsUnitsAndTimesAndRefuseBadHeaders() throws Exception {
		// Each case holds the reader type, a good file, and a file its reader must refuse: the
		// text flag MAYBE, or an SDF with zero streams.
		Object[][] cases = {{"CSV", text("a.csv", ",", "TRUE"), text("bad.csv", ",", "MAYBE")},
				{"TXT", text("a.txt", "\t", "TRUE"), text("bad.txt", "\t", "MAYBE")},
				{"SDF", sdf("a.sdf", true, 2), sdf("bad.sdf", true, 0)}};
		for (Object[] c : cases) {
			OfflineDataSet ds = (OfflineDataSet) dataSet(new OfflineDataSet(),
					OfflineDataSet.newInstance((String) c[0]), c[1]);
			OfflineDataReader r = ds.getElements().get(0);
			assertStreams(r, "psi", "degF");
			assertEquals(3, r.getNumDataPts());
			// Start is the first row and stop is the third: T0 + 2 × 60000 ms = T0 + 120000,
			// whether the file stored seconds or milliseconds.
			assertEquals(T0, ds.getStartTime());
			assertEquals(T0 + 120000, ds.getStopTime());
			assertRows(ds, false);
			OfflineDataReader bad = OfflineDataSet.newInstance((String) c[0]);
			bad.setConfigs(new ArrayList<>(List.of(c[2])));
			assertRefused(bad, c[0].equals("SDF") ? "Number of streams< 1" : "Invalid time present flag");
		}
		// Without a time column every stream keeps its unit.
		OfflineDataReader r = OfflineDataSet.newInstance("SDF");
		// This SDF has time flag 0, so its header lists only P1 and T1 and no time values are
		// written; the units must still line up with the streams.
		r.setConfigs(new ArrayList<>(List.of(sdf("notime.sdf", false, 2))));
		assertStreams(r, "psi", "degF");
	}

	/** A row at the start time of an excluded window is dropped like the others inside it. */
	@Test
	void excludedWindowDropsTheRowAtItsStartTime() throws Exception {
		OfflineDataSet ds = (OfflineDataSet) dataSet(new OfflineDataSet(), OfflineDataSet.newInstance("CSV"),
				text("x.csv", ",", "TRUE"));
		ExcludedDataWindow w = new ExcludedDataWindow();
		w.setTag(ds.getObsTagOrder().get(0));
		// The window covers rows 1 and 2 (T0 + 60000 and T0 + 120000) on P1, with a value range of
		// 0..1000 that holds 101 and 102. Only row 0 is left, and row 1 sits exactly on the start
		// time.
		w.setStartTime(T0 + 60000);
		w.setStopTime(T0 + 120000);
		w.setMinVal(0);
		w.setMaxVal(1000);
		ds.getExcludedPoints().insertWindow(w);
		ds.open();
		try {
			assertEquals(T0, ds.getNextObs().getTime());
			assertNull(ds.getNextObs());
		} finally {
			ds.close();
		}
	}

	/** A last row without a line end keeps its last value. */
	@Test
	void lastRowWithoutLineEndKeepsItsLastValue() throws Exception {
		for (String[] c : new String[][] {{"CSV", "e.csv", ","}, {"TXT", "e.txt", "\t"}}) {
			File f = text(c[1], c[2], "TRUE");
			// stripTrailing removes the final line end, so the last row ends on its T1 value 68.0.
			Files.writeString(f.toPath(), Files.readString(f.toPath()).stripTrailing());
			assertRows(dataSet(new OfflineDataSet(), OfflineDataSet.newInstance(c[0]), f), false);
		}
	}

	/** A file of one data row stops where it starts. */
	@Test
	void oneRowFileStopsAtItsOnlyRow() throws Exception {
		for (String[] c : new String[][] {{"CSV", "one.csv", ","}, {"TXT", "one.txt", "\t"}}) {
			File f = text(c[1], c[2], "TRUE");
			// This rewrites the count line from 3 to 1. The first match of \n3\n is that line,
			// because the data rows never contain it.
			Files.writeString(f.toPath(), Files.readString(f.toPath()).replaceFirst("\n3\n", "\n1\n"));
			OfflineDataReader r = OfflineDataSet.newInstance(c[0]);
			r.setConfigs(new ArrayList<>(List.of(f)));
			// With one declared row, the stop time is that row's own time, T0.
			assertEquals(T0, r.getStopTime());
		}
	}

	@Test
	void onlineReadersReplayTheFileAndRefuseBadHeaders() throws Exception {
		File good = text("on.csv", ",", "TRUE"), bad = text("bad.csv", ",", "MAYBE");
		// Each case holds the type, the configs for the good file, and the same configs for the
		// file with the MAYBE flag.
		Object[][] cases = {{"CSV_PLAYBACK", new Object[] {good, 0.02}, new Object[] {bad, 0.02}},
				{"CSVON", new Object[] {good, 0.01, true}, new Object[] {bad, 0.01, true}}};
		for (Object[] c : cases) {
			OnlineDataSet ds = (OnlineDataSet) dataSet(new OnlineDataSet(),
					OnlineDataSet.newInstance((String) c[0]), (Object[]) c[1]);
			assertStreams(ds.getElements().get(0), "psi", "degF");
			assertRows(ds, true);
			DataReader r = OnlineDataSet.newInstance((String) c[0]);
			r.setConfigs(new ArrayList<>(Arrays.asList((Object[]) c[2])));
			assertRefused(r, "Invalid time present flag");
		}
	}

	@Test
	void writersWriteWhatTheirReadersReadBack() throws Exception {
		for (String type : new String[] {"CSV", "SDF"}) {
			// The same CSV source feeds both writer types; each loop pass overwrites src.csv.
			OfflineDataReader src = OfflineDataSet.newInstance("CSV");
			src.setConfigs(new ArrayList<>(List.of(text("src.csv", ",", "TRUE"))));
			File out = new File(dir, "out." + type.toLowerCase());
			OfflineDataWriter w = OfflineDataWriter.newInstance(type);
			w.setConfigs(new ArrayList<>(List.of(out)));
			src.open();
			// All streams are selected before reading, so that each point carries both P1 and T1.
			src.setSelectedStreams(src.getDataStreams());
			w.setDataDescription(src.getDataDescription());
			w.setDataStreams(src.getDataStreams());
			w.setNumDataPoints(src.getNumDataPts());
			// open(false) writes a fresh file. The description, streams and point count must be
			// set before it is called.
			w.open(false);
			// The loop copies points until the source returns null at its end.
			for (DataPoint p; (p = src.getNextDataPoint()) != null; ) w.write(p);
			w.close();
			src.close();
			OfflineDataSet ds = (OfflineDataSet) dataSet(new OfflineDataSet(), OfflineDataSet.newInstance(type), out);
			assertStreams(ds.getElements().get(0), "psi", "degF");
			assertRows(ds, false);
		}
	}

	/** Appending to an SDF file whose header is refused fails the open. */
	@Test
	void sdfWriterAppendToARefusedFileFailsTheOpen() throws Exception {
		OfflineDataReader src = OfflineDataSet.newInstance("CSV");
		src.setConfigs(new ArrayList<>(List.of(text("src.csv", ",", "TRUE"))));
		OfflineDataWriter w = OfflineDataWriter.newInstance("SDF");
		// The target holds an SDF header with zero streams, so append mode must reject it at open.
		w.setConfigs(new ArrayList<>(List.of(sdf("bad.sdf", true, 0))));
		w.setDataDescription("Pump test");
		w.setDataStreams(src.getDataStreams());
		w.setNumDataPoints(1);
		assertThrows(WriterException.class, () -> w.open(true));
	}

	/** Appending to a CSV file whose description holds a comma, up to the declared count. */
	@Test
	void csvWriterAppendsToAFileWithACommaInItsDescription() throws Exception {
		OfflineDataReader src = OfflineDataSet.newInstance("CSV");
		src.setConfigs(new ArrayList<>(List.of(text("src.csv", ",", "TRUE"))));
		src.open();
		src.setSelectedStreams(src.getDataStreams());
		File out = new File(dir, "out.csv");
		OfflineDataWriter w = OfflineDataWriter.newInstance("CSV");
		w.setConfigs(new ArrayList<>(List.of(out)));
		w.setDataDescription("Pump test, bench 2");
		w.setDataStreams(src.getDataStreams());
		// The declared count is 2 for the first run and 1 for the append run.
		w.setNumDataPoints(2);
		w.open(false);
		w.write(src.getNextDataPoint());
		w.write(src.getNextDataPoint());
		w.close();
		w.setNumDataPoints(1);
		// open(true) appends after the two rows already written.
		w.open(true);
		DataPoint last = src.getNextDataPoint();
		src.close();
		w.write(last);
		// A second write beyond the declared count of 1 throws.
		assertThrows(WriterException.class, () -> w.write(last));
		w.close();
		OfflineDataReader r = OfflineDataSet.newInstance("CSV");
		r.setConfigs(new ArrayList<>(List.of(out)));
		// The comma in the description survives, and the appended row is counted: 2 + 1 = 3.
		assertEquals("Pump test, bench 2", r.getDataDescription());
		assertEquals(3, r.getNumDataPts());
	}
}
