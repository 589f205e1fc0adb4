/*
 * Decides whether the model is NORMAL or ABNORMAL from how many observed signals are faulted
 * across the enabled fault detectors of every correlation model, and shows the result on an
 * associated component. monitoringStarted builds the per-run arrays, lists and current state that
 * validate reads and updates. Each validate call works out one faulted flag per observed signal
 * and compares the faulted count with a threshold drawn from the two confidence values. It counts
 * the decided state, and on a change it records a UCondEvent, repaints the component and writes
 * the decision to a ProcessStatus. projectChanged drops the component link once the component
 * leaves its manager.
 */
package com.solralia.model;

import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PHMException;
import com.solralia.core.RTag;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.StateDisplay;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.UCondEvent;
import com.solralia.utils.UserMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class UCond extends DecisionExpert implements ProjectAccessingListener,
      ExpertNode {

   /**
    * Order matters: NORMAL is index 0 and ABNORMAL index 1, and these indexes address stateFreqs
    * and stateFirstOccurrence. The same static list is shared by all instances through
    * getStateNames.
    */
   private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();

   // Model definition fields
   private double sysConfidence = 0.99;
   /**
    * Both confidences feed getExpectedMinNumFaultedSigs; with the default 0.95, each signal's
    * failure probability is 1 - 0.95 = 0.05.
    */
   private double sigConfidence = 0.95;

   /**
    * The transient fields below are rebuilt by monitoringStarted and are not expected to hold
    * anything before it runs.
    */
   private transient boolean displayUCond = true;
   private MComponent assocComponent;

   // Simulation specific data
   private transient int[] stateFreqs;
   /**
    * Long.MIN_VALUE marks a state that has not occurred yet in this run.
    */
   private transient long[] stateFirstOccurrence;

   // Simulation state
   private transient MState currState;
   /**
    * These hold the faulted signal list belonging to the state in force, so the next event can
    * report it as the previous list.
    */
   private transient ArrayList<ObservedSignal> currFaultedObsSigs;
   private transient ArrayList<UCondEvent> lastEvents;
   private transient ArrayList<UCondEvent> displayedEvents;
   /**
    * This is the last state actually shown; it stays null until the first shown decision and
    * changes which states get shown.
    */
   private transient MState displayedDecState;

   static {
      STATE_NAMES.add(MState.State.NORMAL.name());
      STATE_NAMES.add(MState.State.ABNORMAL.name());
   }

   public void setSysConfidence(double sysConfidenceIn) {
      sysConfidence = sysConfidenceIn;
   }

   public double getSysConfidence() {
      return sysConfidence;
   }

   public void setSigConfidence(double sigConfidenceIn) {
      sigConfidence = sigConfidenceIn;
   }

   public double getSigConfidence() {
      return sigConfidence;
   }

   public void setAssocComponent(MComponent assocComponentIn) {
      assocComponent = assocComponentIn;
   }

   public MComponent getAssocComponent() {
      return assocComponent;
   }

   @Override
   public ArrayList<String> getStateNames() {
      return STATE_NAMES;
   }

   @Override
   public ArrayList<ExpertNode> getExpertNodes() {
      ArrayList<ExpertNode> eNodes = new ArrayList<ExpertNode>();
      // This condition is its own single expert node.
      eNodes.add(this);
      return eNodes;
   }

   @Override
   public MutableTreeNode getMutableTreeNode() {
      // The superclass node is reused when present; otherwise a fresh node wrapping this is
      // returned without being stored.
      DefaultMutableTreeNode currTNode = (DefaultMutableTreeNode) super
            .getMutableTreeNode();

      if (currTNode == null) {
         currTNode = new DefaultMutableTreeNode(this);
      }
      return currTNode;
   }

   @Override
   public void projectOpened(Project model) {
   }

   @Override
   public void projectClosed(Project model) {
   }

   @Override
   public void projectChanged(Object source) throws Exception {
      Project sourceModel = null, model = null;
      ComponentManager compMngr = null;

      // Only changes coming from a component manager or a component can affect the associated
      // component.
      if (!(source instanceof ComponentManager)
            && !(source instanceof MComponent)) {
         return;
      }

      sourceModel = UserToolkit.getParent(Project.class, source);
      model = UserToolkit.getParent(Project.class, this);
      // Changes are only followed when the source belongs to the same project; a source with no
      // Project parent gives null and is ignored.
      if (sourceModel != null && sourceModel == model) {
         compMngr = UserToolkit.getParent(
               ComponentManager.class, source);
      } else {
         return;
      }

      if (compMngr == null) {
         return;
      }

      if (compMngr != null) {
         boolean elmtChanged = false;

         // The component link is cleared only when the manager that changed no longer holds it,
         // and only then is the change passed on with this as source.
         if (assocComponent != null && !compMngr.contains(assocComponent)) {
            assocComponent = null;
            elmtChanged = true;
         }

         if (elmtChanged) {
            RunPHM.runphm.projectChanged(this);
         }
      }
   }

   public void monitoringStarted() throws PHMException {

      // Both arrays are sized from STATE_NAMES, so with two names each has two slots.
      stateFreqs = new int[STATE_NAMES.size()];
      stateFirstOccurrence = new long[stateFreqs.length];

      for (int i = 0; i < stateFreqs.length; i++) {
         stateFreqs[i] = 0;
         stateFirstOccurrence[i] = Long.MIN_VALUE;
      }

      // A fresh MState is the starting state; validate compares its decision against it with
      // equals, so the first decision that differs produces an event.
      currState = new MState();
      currFaultedObsSigs = new ArrayList<ObservedSignal>();

      lastEvents = new ArrayList<UCondEvent>();
      displayedEvents = new ArrayList<UCondEvent>();

      // Reset to null so that, in a new run, an initial NORMAL decision is not shown and the first
      // non-NORMAL one is.
      displayedDecState = null;
      displayUCond = UserToolkit.getParent(Project.class, this)
            .getProjectSettings().isDisplayUCond();
   }

   /**
    * <p>
    * Description: Decides the state from the number of faulted observed
    * signals and records and reports state changes.
    * </p>
    * 
    */
   public void validate(Long time, ProcessStatus pStatus, boolean displayEnabled)
         throws Exception {

      // Fresh lists each call, so getLastEvents and getDisplayedEvents reflect only this call and
      // are empty when the state does not change.
      lastEvents = new ArrayList<UCondEvent>();
      displayedEvents = new ArrayList<UCondEvent>();

      // Get list of faulted observed signals
      HashMap<ObservedSignal, Boolean> obsSigFaulted = new HashMap<ObservedSignal, Boolean>();
      Boolean oldFaulted, newFaulted;

      RTag sigTag;
      MState newState;
      FaultDetectorManager faultDetMngr;

      ObservedSignal obsSig;
      Project model = UserToolkit
            .getParent(Project.class, this);

      // This looks at every enabled fault detector in every enabled phase whose input tag is an
      // ObservedTag, and matches it to the correlation model's observed signals by reference
      // equality of tags.
      for (CorrelationModel corrModel : model.getCorrModelManager()
            .getElements()) {
         for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
            faultDetMngr = phase.getFaultDetManager();
            for (FaultDetector faultDet : faultDetMngr.getEnabledFaultDets()) {
               sigTag = faultDet.getInputSignal().getTag();
               if (sigTag instanceof ObservedTag) {
                  for (ObservedSignal obsSigTemp : corrModel
                        .getObsSignalManager().getElements()) {
                     if (sigTag == obsSigTemp.getTag()) {
                        obsSig = obsSigTemp;
                        newState = faultDetMngr
                              .getCurrState(faultDet);
                        // A detector counts as faulted when its state is neither UNDECIDED nor
                        // NORMAL.
                        newFaulted = !newState
                              .getName()
                              .equals(MState.State.UNDECIDED.name())
                              && !newState.getName().equals(
                                    MState.State.NORMAL.name());
                        // A signal watched by several detectors is faulted if any of them is; for
                        // example, false followed by true stores true.
                        oldFaulted = obsSigFaulted.get(obsSig);
                        if (oldFaulted == null) {
                           obsSigFaulted.put(obsSig, newFaulted);
                        } else {
                           obsSigFaulted.put(obsSig, newFaulted || oldFaulted);
                        }
                     }
                  }
               }
            }
         }
      }

      ArrayList<ObservedSignal> faultedObsSigs = new ArrayList<ObservedSignal>();
      for (Iterator<ObservedSignal> e = obsSigFaulted.keySet().iterator(); e
            .hasNext();) {
         obsSig = e.next();
         Boolean faulted = obsSigFaulted.get(obsSig);
         if (faulted) {
            faultedObsSigs.add(obsSig);
         }
      }

      // Determine the next state
      int minNumSigFaults = getExpectedMinNumFaultedSigs(obsSigFaulted.size());
      MState nextState = new MState();
      // ABNORMAL needs at least one watched signal and a faulted count at or above the threshold.
      // With no watched signals the result is always NORMAL, even though the threshold is at least
      // 1.
      if (obsSigFaulted.size() > 0
            && (faultedObsSigs.size() >= minNumSigFaults)) {
         nextState.setName(MState.State.ABNORMAL.name());
      } else {
         nextState.setName(MState.State.NORMAL.name());
      }

      // Record state frequency statistics
      int indx;
      // This counts the decided state and keeps the time of its first occurrence; time is unboxed
      // here, so a null time throws.
      if ((indx = STATE_NAMES.indexOf(nextState.getName())) != -1) {
         stateFreqs[indx]++;
         if (stateFirstOccurrence[indx] == Long.MIN_VALUE) {
            stateFirstOccurrence[indx] = time.longValue();
         }
      } else {
         nextState = new MState();
      }

      // When the state is unchanged no event is made, though the frequency count above has already
      // been updated.
      if (currState.equals(nextState)) {
         return;
      }

      // Update state of Model
      UCondEvent event = new UCondEvent();
      event.setSource(this);
      event.setTime(time.longValue());
      // The previous state and faulted list are stored before currState and currFaultedObsSigs are
      // overwritten just below.
      event.setPrevState(currState);
      event.setPrevFaultedObsSigs(currFaultedObsSigs);

      currState = nextState;
      event.setCurrState(currState);

      currFaultedObsSigs = faultedObsSigs;
      event.setCurrFaultedObsSigs(faultedObsSigs);

      lastEvents.add(event);

      // Component painting sits inside this block too, so it happens whenever a status is given,
      // even with displayEnabled false.
      if (displayEnabled || pStatus != null) {
         for (UCondEvent lastEvent : lastEvents) {
            boolean eventDisplayed = false;
            MComponent comp = assocComponent;
            // Check condition to display state
            if (lastEvent.getCurrState().getName().equals("" + MState.State.UNDECIDED)) {

            } else if (displayedDecState == null) {
               if (!lastEvent.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                  // The component link and the project's display flag only gate the painting; the
                  // event still counts as displayed.
                  if (comp != null && displayUCond) {
                     comp.displayState(StateDisplay.State.WARNING);
                  }
                  eventDisplayed = true;
               }
            } else if (!lastEvent.getCurrState().getName().equals("" + MState.State.NORMAL)) {
               if (comp != null && displayUCond) {
                  comp.displayState(StateDisplay.State.WARNING);
               }
               eventDisplayed = true;
            } else {
               if (comp != null && displayUCond) {
                  comp.displayState(StateDisplay.State.NORMAL);
               }
               eventDisplayed = true;
            }
            if (eventDisplayed) {
               displayedEvents.add(lastEvent);
               displayedDecState = lastEvent.getCurrState();

               if (pStatus != null) {
                  StringBuilder msg = new StringBuilder();
                  msg.append("Decided ").append(lastEvent).append(" ");
                  // The state description is added in parentheses only when it is non-null and
                  // non-empty.
                  if (lastEvent.getCurrState().getDescription() != null
                        && !lastEvent.getCurrState().getDescription().equals("")) {
                     msg.append("(").append(
                           lastEvent.getCurrState().getDescription()).append(")");
                  }
                  pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.DECISION,
                        lastEvent.getTime(), msg.toString());
                  pStatus
                        .appendln(ProcessStatus.STATUS_MSG_TYPE.DECISION,
                              lastEvent.getTime(), "     Failed Observed Signals");
                  // An empty faulted list is written as "None" so the block always has a body.
                  if (lastEvent.getCurrFaultedObsSigs().size() < 1) {
                     pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.DECISION,
                           lastEvent.getTime(), "          None");
                  } else {
                     for (ObservedSignal obsSig1 : lastEvent
                           .getCurrFaultedObsSigs()) {
                        pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.DECISION,
                              lastEvent.getTime(), "          " + obsSig1);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The threshold is 1 plus UserMath.binomSuccesses over the signal count, the per-signal failure
    * probability and 1 - probUC, which equals sysConfidence again. With the defaults the call is
    * (n, 0.05, 0.99): if it returns k, ABNORMAL needs k + 1 faulted signals.
    */
   private int getExpectedMinNumFaultedSigs(int numSigs) {
      double probUC = 1 - getSysConfidence();
      double probFail = 1 - getSigConfidence();
      return 1 + UserMath.binomSuccesses(numSigs, probFail, 1 - probUC);
   }

   // Accessors used during simulation to get state

   public int[] getStateFreqs() {
      // This returns the live arrays themselves, and it gives null before monitoringStarted has
      // run.
      return stateFreqs;
   }

   public long[] getStateFirstOccurrences() {
      return stateFirstOccurrence;
   }

   public MState getCurrState() {
      return currState;
   }

   public ArrayList<UCondEvent> getLastEvents() {
      return lastEvents;
   }

   public ArrayList<UCondEvent> getDisplayedEvents() {
      return displayedEvents;
   }
}
