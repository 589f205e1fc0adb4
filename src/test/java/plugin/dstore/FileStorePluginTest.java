/*
 * Tests the FILESTORE data store by writing calibration good/bad points, phase data, phase events
 * and fault events into a temporary folder and reading them back. project() builds a minimal
 * project with one NOPHASES correlation model on a Double tag and attaches a store. reopenStore()
 * puts a new store instance on the same folder, so reads that follow go through a store that did
 * none of the writing. storePhaseDataAndEvent() writes one phase data point and one phase event
 * and leaves the event storage open, so each caller either closes it or reads from it.
 */
package plugin.dstore;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MState;
import com.solralia.core.ObservedTag;
import com.solralia.core.PhaseEvent;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.core.datastore.PhaseEventStorage;
import com.solralia.core.daccess.DataPoint;
import com.solralia.model.FaultDetectorManager;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.dstore.filestore.FILESTORE;

/** The project's file data store keeps what the phases write across a reopen of the store. */
class FileStorePluginTest {

	@TempDir
	File dir;

	/**
	 * DataPoint(1) has room for one value, so v always goes into slot 0.
	 */
	static DataPoint point(long t, double v) {
		DataPoint p = new DataPoint(1);
		p.setTime(t);
		p.setVal(v, 0);
		return p;
	}

	/** A project whose FILESTORE lies in dir, with one NOPHASES correlation model on tag A. */
	Project project() throws Exception {
		Project p = new Project();
		p.setName("P");
		ObservedTag tag = new ObservedTag();
		tag.setName("A");
		tag.setDataType(Double.class);
		p.getObsTagManager().addElement(tag);
		CorrelationModel cm = new CorrelationModel("NOPHASES");
		cm.setName("CM");
		p.getCorrModelManager().addElement(cm);
		// The model's only observed signal is on tag A; the fault detector test later uses it as
		// its input.
		cm.getObsSignalManager().addElement(cm.getObsSignalManager().createObservedSignal(tag));
		// The store is attached only once the model exists, and it is attached the same way
		// reopenStore later replaces it.
		reopenStore(p);
		return p;
	}

	/** A new FILESTORE on the project folder dir, as when the project is opened again. */
	void reopenStore(Project p) throws Exception {
		DataStore store = Project.newDataStoreInstance("FILESTORE");
		((FILESTORE) store).setProjectFileDirectory(dir);
		// Project and store are linked both ways: the project holds the store, and the store's
		// parent is the project.
		p.setDataStore(store);
		store.setParent(p);
	}

	/** One phase data point at 7000 and one phase event at 9000 in data set ds; the event store is returned open. */
	PhaseEventStorage storePhaseDataAndEvent(CorrelationModel cm, OfflineDataSet ds) throws Exception {
		PhaseDataStorage pds = cm.getPhaseManager().getElements().get(0).newPhaseDataStorage(ds);
		pds.startWritingData();
		// The three points all have time 7000, and after the reopen the read counts them as one
		// data point.
		pds.storeData(point(7000, 7), point(7000, 7.5), point(7000, -0.5));
		pds.stopWritingData();
		pds.close();
		PhaseEventStorage evs = cm.getPhaseManager().newPhaseEventStorage(ds);
		PhaseEvent ev = new PhaseEvent();
		ev.setTime(9000L);
		ev.setPrevState(new MState("Idle"));
		ev.setCurrState(new MState("Operating"));
		evs.startWritingEvents();
		evs.storeEvent(ev);
		evs.stopWritingEvents();
		// Writing has stopped but the storage is not closed, so the block-read test can read from
		// the same instance.
		return evs;
	}

	@Test
	void calibrationDataPhaseDataAndEventsSurviveAReopen() throws Exception {
		Project p = project();
		CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
		Phase phase = cm.getPhaseManager().getElements().get(0);
		OfflineDataSet ds = new OfflineDataSet();
		ds.setName("train");

		CalibrationDataStorage cal = phase.newCalibrationDataStorage();
		cal.startWritingGoodBadData();
		// Points 0 to 4 are written at 1000 ms apart, and each one is good except i == 3.
		for (int i = 0; i < 5; i++) cal.storeGoodBadData(point(1000L * i, i), i != 3);
		cal.stopWritingGoodBadData();
		cal.close();
		storePhaseDataAndEvent(cm, ds).close();

		reopenStore(p);
		cal = phase.newCalibrationDataStorage();
		// Tracing the loop gives 4 good points and 1 bad point. The good points span 0 to 4000 and
		// the only bad point lies at 3000.
		assertEquals(List.of(4, 1), List.of(cal.getNumGoodDataPts(), cal.getNumBadDataPts()));
		assertEquals(List.of(0L, 4000L, 3000L), List.of(cal.getGoodStartTime(), cal.getGoodStopTime(), cal.getBadStartTime()));
		cal.close();
		PhaseDataStorage pds = phase.newPhaseDataStorage(ds);
		assertEquals(1, pds.getNumDataPoints());
		PhaseEventStorage evs = cm.getPhaseManager().newPhaseEventStorage(ds);
		// Events are counted and read by the data set's name, "train".
		assertEquals(1, evs.getNumEvents("train"));
		evs.startReadingEvents("train");
		PhaseEvent back = evs.getNextEvent();
		assertEquals(9000L, back.getTime());
		assertEquals("Operating", back.getCurrState().getName());
	}

	/** A second block read of the phase events, as a plot does on refresh, starts again at the first event. */
	@Test
	void phaseEventBlockReadsTwice() throws Exception {
		Project p = project();
		CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
		OfflineDataSet ds = new OfflineDataSet();
		ds.setName("train");
		PhaseEventStorage evs = storePhaseDataAndEvent(cm, ds);

		assertEquals(9000L, evs.getEventBlock(0, 1).get(0).getTime());
		// The repeated block read must give back the same first event, not move on past it.
		assertEquals(9000L, evs.getEventBlock(0, 1).get(0).getTime());
		evs.stopReadingEvents();
	}

	/** Fault events of a run longer than one 1000-event block all read back in order. */
	@Test
	void faultEventsBeyondOneBlockReadBack() throws Exception {
		Project p = project();
		CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
		Phase phase = cm.getPhaseManager().getElements().get(0);
		FaultDetector fd = FaultDetectorManager.newInstance("THRESHOLD");
		fd.setName("FD");
		fd.setInputSignal(cm.getObsSignalManager().getElements().get(0));
		phase.getFaultDetManager().addElement(fd);
		List<String> states = fd.getStateNames();
		OfflineDataSet ds = new OfflineDataSet();
		ds.setName("test");
		FaultEventStorage evs = phase.newFaultEventStorage(ds);
		evs.startWritingEvents();
		// 1001 events are one more than the 1000-event block, so reading must go on into a second
		// block.
		for (int i = 0; i < 1001; i++) {
			FaultEvent e = new FaultEvent();
			e.setSource(fd);
			e.setTime(1000L * i);
			// The previous and current states alternate between the detector's first two state
			// names, so every event is a change of state.
			e.setPrevState(new MState(states.get(i % 2)));
			e.setCurrState(new MState(states.get((i + 1) % 2)));
			evs.storeEvent(e);
		}
		evs.stopWritingEvents();

		evs.startReadingEvents(fd.getName());
		List<Long> times = new ArrayList<>();
		while (!evs.isEndOfEvents()) times.add(evs.getNextEvent().getTime());
		evs.stopReadingEvents();
		assertEquals(1001, times.size());
		// The last event, i = 1000, was stored at 1000 × 1000 = 1000000.
		assertEquals(1000000L, times.get(1000));
	}
}
