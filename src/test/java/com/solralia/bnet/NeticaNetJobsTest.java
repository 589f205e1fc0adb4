/*
 * Tests the Bayesian-net jobs end to end. project() builds two BOUNDS detectors on tags A and B,
 * each mirrored by a fault node, and can add decision nodes Pump and Valve with priors and
 * conditional tables. run() feeds points through the correlation models and then the decision
 * expert, and keeps each step's last belief events. assertDiagnosis() checks those beliefs against
 * posteriors worked out by hand. The tests that build a NeticaNet directly must call destroyBNet()
 * when they finish.
 */
package com.solralia.bnet;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.BeliefEvent;
import com.solralia.core.DiagnosticModelException;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedTag;
import com.solralia.core.daccess.DataPoint;
import com.solralia.daccess.ImportDneFile;
import com.solralia.model.FaultDetectorManager;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Bayesian-net jobs: diagnosis during a test run, Import DNE and BNet export. */
class NeticaNetJobsTest {

    @TempDir
    Path dir;

    /**
     * Two BOUNDS detectors A and B (a value inside 10..100 reads ABNORMAL), fault nodes FD_A
     * (child of Pump) and FD_B (child of Pump and Valve), decision nodes Pump and Valve.
     */
    static Project project(boolean withDecisionNodes) throws Exception {
        Project p = new Project();
        p.setName("diag");
        CorrelationModel cm = new CorrelationModel("NOPHASES");
        cm.setName("CM");
        p.getCorrModelManager().addElement(cm);
        Phase phase = cm.getPhaseManager().getElements().get(0);
        BNet bnet = p.getDecisionExpertManager().getBNet();
        for (String t : new String[] { "A", "B" }) {
            ObservedTag tag = new ObservedTag();
            tag.setName(t);
            tag.setDataType(Double.class);
            p.getObsTagManager().addElement(tag);
            FaultDetector fd = FaultDetectorManager.newInstance("BOUNDS");
            fd.setName("FD_" + t);
            fd.setInputSignal(cm.getObsSignalManager().createObservedSignal(tag));
            cm.getObsSignalManager().addElement((com.solralia.core.ObservedSignal) fd.getInputSignal());
            fd.setConfigs(new ArrayList<Object>(Arrays.asList(10.0, 100.0, 1)));
            phase.getFaultDetManager().addElement(fd);
            FaultNode fn = new FaultNode();
            fn.setAssocElement(fd);
            // The fault node takes the detector's state names, with NORMAL given as its normal
            // state.
            fn.setStateNames(fd.getStateNames(), "NORMAL");
            bnet.getFaultNodeManager().addElement(fn);
        }
        for (String c : new String[] { "Pump", "Valve" }) {
            MComponent comp = new MComponent();
            comp.setName(c);
            p.getCompManager().addElement(comp);
        }
        if (!withDecisionNodes)
            return p;
        // The NORMAL priors are 0.9 and 0.8, so the ABNORMAL priors are 0.1 and 0.2.
        DecisionNode pump = decisionNode(p, "Pump", 0.9f), valve = decisionNode(p, "Valve", 0.8f);
        FaultNode fa = bnet.getFaultNodeManager().getElements().get(0), fb = bnet.getFaultNodeManager().getElements().get(1);
        fa.addParentNode(pump);
        // The first row is for Pump NORMAL and gives FD_A NORMAL with 0.95; the second row is for
        // Pump ABNORMAL and gives FD_A ABNORMAL with 0.8.
        fa.setCondProbs(new float[][] { { 0.95f, 0.05f }, { 0.2f, 0.8f } });
        fb.addParentNode(pump);
        fb.addParentNode(valve);
        // rows (Pump, Valve), Pump fastest: (N,N) (AB,N) (N,AB) (AB,AB)
        fb.setCondProbs(new float[][] { { 0.95f, 0.05f }, { 0.3f, 0.7f }, { 0.1f, 0.9f }, { 0.05f, 0.95f } });
        return p;
    }

    static DecisionNode decisionNode(Project p, String name, float normalPrior) {
        DecisionNode d = new DecisionNode();
        d.setName(name);
        d.setAssocElement(p.getCompManager().getElement(name));
        d.setStateNames(new ArrayList<String>(List.of("NORMAL", "ABNORMAL")), "NORMAL");
        // Two states and two priors, in the same order as the state names.
        d.setPriorProbs(new float[] { normalPrior, 1 - normalPrior });
        p.getDecisionExpertManager().getBNet().getDecisionNodeManager().addElement(d);
        return d;
    }

    /** Runs the points as Run > Test does; returns "node=STATE belief" of each decision event. */
    static List<Map<String, String>> run(Project p, double[][] points) throws Exception {
        // The value index of each DataPoint follows this tag order, so value 0 is A and value 1 is
        // B, as added in project().
        p.getCorrModelManager().setInputSignalOrder(p.getObsTagManager().getElements());
        p.monitoringStarted();
        List<Map<String, String>> out = new ArrayList<>();
        try {
            for (int i = 0; i < points.length; i++) {
                DataPoint obs = new DataPoint(2);
                obs.setTime(1000L * i);
                obs.setVal(points[i][0], 0);
                obs.setVal(points[i][1], 1);
                // The correlation step runs first so that the detector states exist for this time
                // before the decision expert computes beliefs at obs.getTime().
                p.getCorrModelManager().validate(obs, null, false, false);
                p.getDecisionExpertManager().validate(obs.getTime(), null, false);
                Map<String, String> m = new HashMap<>();
                // Only nodes with an event in this step get a key, so an empty map means no node
                // decided a state.
                for (BeliefEvent e : p.getDecisionExpertManager().getBNet().getLastEvents())
                    m.put(((DecisionNode) e.getSource()).getName(),
                            e.getCurrState().getName() + String.format(" %.4f", e.getCurrBelief()));
                out.add(m);
            }
        } finally {
            // Runs in finally so that monitoring is stopped even when a validate call throws.
            p.monitoringStopped();
        }
        return out;
    }

    /** Only B abnormal, then both: posteriors worked out by hand from the tables above. */
    static void assertDiagnosis(Project p) throws Exception {
        List<Map<String, String>> r = run(p, new double[][] { { 5, 50 }, { 50, 50 } });
        // For point (5,50), A is NORMAL and B is ABNORMAL. The joint weights for (Pump,Valve) are
        // NN .0342, AN .0112, NA .1539 and AA .0038, which sum to .2031. Pump NORMAL is then
        // (.0342+.1539)/.2031 = 0.9261, and Valve ABNORMAL is (.1539+.0038)/.2031 = 0.7765.
        assertEquals(Map.of("Pump", "NORMAL 0.9261", "Valve", "ABNORMAL 0.7765"), r.get(0));
        // With both detectors ABNORMAL the weights are .0018, .0448, .0081 and .0152, which sum to
        // .0699. Pump ABNORMAL is .06/.0699 = 0.8584, and Valve NORMAL is .0466/.0699 = 0.6667.
        assertEquals(Map.of("Pump", "ABNORMAL 0.8584", "Valve", "NORMAL 0.6667"), r.get(1));
    }

    @Test
    void diagnosisDecidesPosteriorStates() throws Exception {
        assertDiagnosis(project(true));
    }

    @Test
    void inconsistentFindingsGiveDiagnosticModelException() throws Exception {
        Project p = project(true);
        BNet bnet = p.getDecisionExpertManager().getBNet();
        FaultNode fa = bnet.getFaultNodeManager().getElements().get(0);
        // Both rows give FD_A NORMAL with probability 1, so an ABNORMAL finding has zero
        // probability under every Pump state.
        fa.setCondProbs(new float[][] { { 1f, 0f }, { 1f, 0f } });
        NeticaNet net = new NeticaNet();
        net.buildBNet(bnet);
        try {
            net.enterFinding(fa, "ABNORMAL");
            assertThrows(DiagnosticModelException.class,
                    () -> net.getBelief(bnet.getDecisionNodeManager().getElements().get(0), "NORMAL"));
        } finally {
            // Frees the directly built net even when the assertion fails.
            net.destroyBNet();
        }
    }

    /** A belief that cannot be computed decides no state: the nodes stay undecided. */
    @Test
    void inconsistentFindingsLeaveNodesUndecided() throws Exception {
        Project p = project(true);
        p.getDecisionExpertManager().getBNet().getFaultNodeManager().getElements().get(0)
                .setCondProbs(new float[][] { { 1f, 0f }, { 1f, 0f } });
        // A = 50 reads ABNORMAL, which is the impossible finding, so no belief can be computed and
        // the step's map is empty.
        assertEquals(Map.of(), run(p, new double[][] { { 50, 5 } }).get(0));
    }

    @Test
    void bnetExportIsReadBackByImportDne() throws Exception {
        String file = dir.resolve("ExportBNet.dne").toString();
        project(true).getDecisionExpertManager().getBNet().exportToFile(file);
        // This project has fault nodes and components but no decision nodes, so the import must
        // create Pump and Valve itself.
        Project p = project(false);
        new ImportDneFile(file).importDNE(p);
        List<DecisionNode> d = p.getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements();
        assertEquals(2, d.size());
        // The imported node must be linked to the project's own component object, found by name,
        // and not to a copy.
        assertSame(p.getCompManager().getElement("Valve"), p.getDecisionExpertManager().getBNet()
                .getDecisionNodeManager().getElement("Valve").getAssocElement());
        // The imported net must give the same posteriors as the exported one.
        assertDiagnosis(p);
    }

    @Test
    void importDneWithUnknownLeafAddsNothing() throws Exception {
        Path f = dir.resolve("bad.dne");
        // Node X is titled FD_X, and no fault node of that name exists in the project.
        Files.writeString(f, "// ~->[DNET-1]->~\nbnet N {\n"
                + "node Pump { kind = NATURE; discrete = TRUE; states = (NORMAL, ABNORMAL); parents = ();\n"
                + "  probs = (0.9, 0.1); title = \"Pump\"; user U1 { component = \"Pump\"; }; };\n"
                + "node X { kind = NATURE; discrete = TRUE; states = (NORMAL, ABNORMAL); parents = (Pump);\n"
                + "  probs = ((0.9, 0.1), (0.2, 0.8)); title = \"FD_X\"; };\n};\n");
        Project p = project(false);
        Exception e = assertThrows(Exception.class, () -> new ImportDneFile(f.toString()).importDNE(p));
        assertTrue(e.getMessage().contains("corresponding fault node does not exist"), e.getMessage());
        // Pump comes before X in the file, yet no decision node may remain after the failed
        // import.
        assertTrue(p.getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements().isEmpty());
    }
}
