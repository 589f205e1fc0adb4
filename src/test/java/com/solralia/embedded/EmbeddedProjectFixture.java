package com.solralia.embedded;

import com.solralia.core.FaultDetector;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.Signal;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.gui.ComponentDisplay;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CorrelationModel;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.ElapsedTimeSignal;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import plugin.progmodel.phm_weibull.PHM_WEIBULL;

/**
 * Builds a small project as the main window does: CSV data sets "train" and "test" (offline) and
 * "online" (CSVON replay of the test file), tags Pressure and Flow, one NOPHASES correlation model
 * with an EWMA model and a THRESHOLD fault detector on each residual. Saved as plain XML like
 * File > Save.
 */
public final class EmbeddedProjectFixture {

    public static final String[] TAGS = {"Pressure", "Flow"};

    /** Writes a CSV file of n rows; with step, Flow jumps by 50 in the second half. */
    public static File csv(File f, int n, boolean step) throws Exception {
        try (PrintWriter w = new PrintWriter(f)) {
            w.printf("test data%nTRUE%n2%n%d%nTime,Pressure,Flow%nGMT_SEC,psi,gpm%nTime,Pressure,Flow%n", n);
            for (int i = 0; i < n; i++) {
                double p = 100 + Math.sin(i / 7.0) + (i % 5) * 0.1;
                w.printf("%d,%.3f,%.3f%n", 1700000000 + i, p, p / 2 + (step && i > n / 2 ? 50 : 0));
            }
        }
        return f;
    }

    public static Project project(File dir, String name) throws Exception {
        Project p = new Project();
        p.setName(name);
        for (String t : TAGS) {
            ObservedTag tag = new ObservedTag();
            tag.setName(t);
            tag.setDataType(Double.class);
            p.getObsTagManager().addElement(tag);
        }
        File train = csv(new File(dir, "train.csv"), 800, false);
        File test = csv(new File(dir, "test.csv"), 60, true);
        addReader(p, new OfflineDataSet(), "train", OfflineDataSet.newInstance("CSV"), train);
        addReader(p, new OfflineDataSet(), "test", OfflineDataSet.newInstance("CSV"), test);
        addReader(p, new OnlineDataSet(), "online", OnlineDataSet.newInstance("CSVON"), test, 0.05, true);

        CorrelationModel cm = new CorrelationModel("NOPHASES");
        cm.setName("CM");
        p.getCorrModelManager().addElement(cm);
        Phase phase = cm.getPhaseManager().getElements().get(0);
        for (ObservedTag tag : p.getObsTagManager().getElements()) {
            cm.getObsSignalManager().addElement(cm.getObsSignalManager().createObservedSignal(tag));
        }
        changed(cm.getObsSignalManager());
        for (ObservedTag tag : p.getObsTagManager().getElements()) {
            PredictiveModel m = PredictiveModelManager.newInstance("EWMA");
            m.setName("M_" + tag.getName());
            m.setConfigs(new ArrayList<>(List.of(10)));
            ((com.solralia.core.UnboundParamPredictiveModel) m).setInputSignals(
                    new ArrayList<Signal>(List.of(cm.getObsSignalManager().createObservedSignal(tag))));
            phase.getPredModelManager().addElement(m);
            changed(m);
        }
        for (Signal res : phase.getPredModelManager().getResSignalManager().getElements()) {
            FaultDetector fd = FaultDetectorManager.newInstance("THRESHOLD");
            fd.setName("FD_" + res.getTag());
            fd.setInputSignal(res);
            phase.getFaultDetManager().addElement(fd);
            changed(fd);
        }
        return p;
    }

    /**
     * Adds correlation model CM (NOPHASES) with an observed signal on each tag of the project, as the
     * main window does; puts the signals in sigs and returns the model's phase.
     */
    public static Phase correlationModel(Project p, List<Signal> sigs) throws Exception {
        CorrelationModel cm = new CorrelationModel("NOPHASES");
        cm.setName("CM");
        p.getCorrModelManager().addElement(cm);
        for (ObservedTag t : p.getObsTagManager().getElements()) {
            ObservedSignal s = cm.getObsSignalManager().createObservedSignal(t);
            cm.getObsSignalManager().addElement(s);
            sigs.add(s);
        }
        RunPHM.runphm.projectChanged(cm.getObsSignalManager());
        return cm.getPhaseManager().getElements().get(0);
    }

    /** Adds component Pump and its prognostic model PACE, calibrated and monitored on the named degradation signals. */
    public static PrognosticModel pace(Project p, String... degNames) throws Exception {
        MComponent comp = new MComponent();
        comp.setName("Pump");
        comp.setCompDisplay(new ComponentDisplay(), true);
        p.getCompManager().addElement(comp);
        PrognosticModel pace = PrognosticModelManager.newInstance("PACE");
        pace.setName("PACE");
        pace.setAssociatedComponent("Pump");
        ArrayList<String> names = new ArrayList<>(Arrays.asList(degNames));
        pace.setCalibrationDegradationSignals(names);
        pace.setMonitoringDegradationSignals(names);
        p.getProgModelManager().addElement(pace);
        return pace;
    }

    /**
     * Adds degradation signals Age (elapsed time) and ObsP (the first model's first observed
     * signal) and PACE on them, with run-to-failure data sets "train" and "test".
     */
    public static PrognosticModel prognosis(Project p) throws Exception {
        ElapsedTimeSignal age = new ElapsedTimeSignal();
        age.setName("Age");
        age.setSelectedUnit(ElapsedTimeSignal.ELAPSED_TIME_UNITS.S);
        age.setServiceStartTime(1700000000000L);
        CompositeObservedSignal obs = new CompositeObservedSignal();
        obs.setName("ObsP");
        obs.addSignal(p.getCorrModelManager().getElements().get(0).getObsSignalManager().getElements().get(0));
        p.getDegSignalManager().addElement(age);
        p.getDegSignalManager().addElement(obs);
        PrognosticModel pace = pace(p, "Age", "ObsP");
        TreeMap<OfflineDataSet, HashMap<PrognosticModel, Object>> rtf = new TreeMap<>();
        rtf.put(p.getOfflineDataSetManager().getElement("train"), new HashMap<>(Map.of(pace, 900.0)));
        rtf.put(p.getOfflineDataSetManager().getElement("test"), new HashMap<>(Map.of(pace, 70.0)));
        p.getProgModelManager().setProgTrainingDataSets(rtf);
        return pace;
    }

    /** Builds the project and saves it as File > Save does; returns the .svm file. */
    public static File save(File dir, String name) throws Exception {
        return save(dir, name, false);
    }

    /**
     * As save(dir, name); with prognostic, also degradation signals Age and ObsP and component
     * Pump with models GPM, PACE, WEIBULL and PHM_WEIBULL, calibrated on "train" and "test".
     */
    public static File save(File dir, String name, boolean prognostic) throws Exception {
        RunPHM host = RunPHM.runphm;
        RunPHM.runphm = new RunPHM() {
            @Override
            public void projectChanged(Object src) throws Exception {
                changed(src);
            }
        };
        try {
            File f = new File(dir, name + ".svm");
            Project p = project(dir, name);
            if (prognostic) {
                prognosis(p);
                for (String type : new String[] {"GPM", "WEIBULL", "PHM_WEIBULL"}) {
                    PrognosticModel m = PrognosticModelManager.newInstance(type);
                    m.setName(type);
                    m.setAssociatedComponent("Pump");
                    m.setMonitoringDegradationSignals(new ArrayList<>(List.of("Age", "ObsP")));
                    if (m instanceof PHM_WEIBULL) {
                        ((PHM_WEIBULL) m).setHazardCoeffs(new double[] {0.01});
                    }
                    p.getProgModelManager().addElement(m);
                }
                for (PrognosticModel m : p.getProgModelManager().getElements()) {
                    p.getProgModelManager().getRULSigManager().projectChanged(m); // its RUL signal
                }
            }
            UserToolkit.encodeXMLDoc(new ProjectLibrary(p, "3.7.0"), f);
            return f;
        } finally {
            RunPHM.runphm = host;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    /** The correlation model part of the main window's change notification (RunPHM.projectChanged). */
    private static void changed(Object src) throws Exception {
        for (CorrelationModel cm : UserToolkit.getParent(Project.class, src).getCorrModelManager().getElements()) {
            cm.getObsSignalManager().projectChanged(src);
            for (Phase ph : cm.getPhaseManager().getElements()) {
                ph.getPredModelManager().getPredSignalManager().projectChanged(src);
                ph.getPredModelManager().getResSignalManager().projectChanged(src);
                ph.getPredModelManager().projectChanged(src);
                ph.getFaultDetManager().projectChanged(src);
            }
            cm.getPhaseManager().projectChanged(src);
            cm.getPredTagManager().projectChanged(src);
        }
    }

    private static DataReader addReader(Project p, DataSet ds, String name, DataReader r, Object... configs)
            throws Exception {
        ds.setName(name);
        if (ds instanceof OfflineDataSet) {
            p.getOfflineDataSetManager().addElement((OfflineDataSet) ds);
        } else {
            p.getOnlineDataSetManager().addElement((OnlineDataSet) ds);
        }
        r.setName(name + "_reader");
        ds.addElement(r);
        r.setConfigs(new ArrayList<>(Arrays.asList(configs)));
        ds.autoBindTags(p.getObsTagManager().getElements());
        return r;
    }
}
