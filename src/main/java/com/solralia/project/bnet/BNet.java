/*
 * Turns fault detector states into decisions by running a belief network. monitoringStarted builds
 * the network through whichever backend class was found at class load and resets the per-node
 * tallies. validate is then called once per time step: it enters fault node findings, reads
 * decision node beliefs, picks one state per node and records each change as a BeliefEvent.
 * monitoringStopped disposes of the network. The per-decision-node arrays are indexed by position
 * in the decision node manager's element list, so that list must stay unchanged between start and
 * stop. When diagnostics are not enabled, the monitoring and validation methods return at once.
 */
package com.solralia.project.bnet;

import com.solralia.core.BeliefEvent;
import com.solralia.core.DExpertException;
import com.solralia.core.DecisionExpert;
import com.solralia.core.DiagnosticModelException;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.StateDisplay;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.Decidable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BNet extends DecisionExpert
{
    private static final Logger log = Logger.getLogger(BNet.class.getName());
    /**
     * Read once at class load. DEFINED must stay declared above INSTALLED_BNET, because
     * getInstalledBNet reads it during static initialisation and would otherwise see the default
     * false.
     */
    public static final boolean DEFINED = RunPHM.isDiagEnabled();
    public static final BNET_TYPE INSTALLED_BNET = getInstalledBNet();
    public static enum BNET_TYPE {SMILE, NETICA, NONE};
    /**
     * Probes for each backend class by name, trying SMILE before NETICA, so SMILE wins when both
     * are present. Any Exception from a probe falls through to the next one. The result is NONE
     * when diagnostics are off or neither class loads.
     */
    private static BNET_TYPE getInstalledBNet()
    {
        if(DEFINED)
        {
            try
            {
                Class.forName("com.solralia.bnet.SmileNet");
                return BNET_TYPE.SMILE;
            } catch(Exception e){}
            try
            {
                Class.forName("com.solralia.bnet.NeticaNet");
                return BNET_TYPE.NETICA;
            } catch(Exception e){}
        }
        return BNET_TYPE.NONE;
    }

    /**
     * The default manager is created with this BNet as its parent.
     */
    private FaultNodeManager faultNodeManager = new FaultNodeManager(this);
    public void setFaultNodeManager(FaultNodeManager faultNodeManagerIn)
    {
        this.faultNodeManager = faultNodeManagerIn;
    }
    public FaultNodeManager getFaultNodeManager()
    {
        return faultNodeManager;
    }

    private DecisionNodeManager decisionNodeManager = new DecisionNodeManager(this);
    public void setDecisionNodeManager(DecisionNodeManager decisionNodeManagerIn)
    {
        this.decisionNodeManager = decisionNodeManagerIn;
    }
    public DecisionNodeManager getDecisionNodeManager()
    {
        return decisionNodeManager;
    }

    /**
     * Copies the manager's list, so adding to or removing from the result leaves the manager's
     * elements untouched.
     */
    public ArrayList<ExpertNode> getExpertNodes()
    {
        return new ArrayList<ExpertNode>(decisionNodeManager.getElements());
    }

    private transient BNetInterface bbn = null; //the built dx model if it exists, null otherwise
    /**
     * One long[] per decision node, holding the time each state was first chosen, with
     * Long.MIN_VALUE meaning never; it is replaced at each monitoringStarted.
     */
    private transient ArrayList<long[]> stateFirstOccurrence = new ArrayList<long[]>();
    
    private transient boolean displayDecisions = true;
    /**
     * One int[] per decision node, in manager order, counting how many validate calls chose each
     * state.
     */
    private transient ArrayList<int[]> stateFreqs; //decision node state frequencies for most likely state
    private transient MState[] currStates; //current decision node states for validation
    private transient float[] currBeliefs; //current decision node probabilities for current state
    private transient ArrayList<BeliefEvent> lastEvents; //last events during last call to validation
    private transient HashMap<DecisionNode,MState> displayedDecStates; //decision states that have been displayed to the user during the run
    /**
     * Events from the latest validate call that changed what is displayed; null until validate
     * first runs.
     */
    private transient ArrayList<BeliefEvent> displayedEvents;

    /**
     * Must run before validate, which uses bbn and these arrays without null checks; buildBBN
     * throws when no backend is installed.
     */
    public void monitoringStarted() throws PHMException
    {
        log.log(Level.FINE,"Validation Started");
        if(!DEFINED)
        {
            return;
        }
        buildBBN();
        
        stateFreqs = new ArrayList<int[]>();
        stateFirstOccurrence = new ArrayList<long[]>();
        ArrayList<DecisionNode> dNodes = decisionNodeManager.getElements();
        for(DecisionNode dNode : dNodes)
        {
            // Both arrays are sized by the node's state count, so index j lines up with
            // getStateNames().get(j) as used in validate.
            int[] freqs = new int[dNode.getStateNames().size()];
            long[] firstOccurrence = new long[dNode.getStateNames().size()];
            for(int i=0; i<freqs.length; i++)
            {
                freqs[i] = 0;
                firstOccurrence[i] = Long.MIN_VALUE; //no valid time stamp
            }
            stateFreqs.add(freqs);
            stateFirstOccurrence.add(firstOccurrence);
        }

        currStates = new MState[dNodes.size()];
        currBeliefs = new float[dNodes.size()];
        // Every slot gets the same MState instance; validate replaces slots rather than changing
        // the object, so a change to one node never shows on another.
        Arrays.fill(currStates, new MState(MState.State.UNDECIDED.name()));
        // NaN becomes the previous belief of each node's first event.
        Arrays.fill(currBeliefs, Float.NaN);
        lastEvents = new ArrayList<BeliefEvent>();

        displayedDecStates = new HashMap<DecisionNode,MState>();
        // Requires this BNet to sit under a Project; the setting is read once per run, not on
        // every validate call.
        displayDecisions = UserToolkit.getParent(Project.class, this).getProjectSettings().isDisplayDecisions();
    }

    public void monitoringStopped() throws PHMException
    {
        log.log(Level.FINE,"Validation Stopped");
        if(!DEFINED)
        {
            return;
        }
        
        // Set by buildBBN in monitoringStarted.
        destroyBBN();
    }

    /**
     * Destroys the network and drops the reference even when disposal fails, so the next run
     * builds afresh.
     */
    private void destroyBBN()
    {
        try
        {
            bbn.destroyBNet();
        }
        catch (DiagnosticModelException de)
        {
            if (log.isLoggable(Level.WARNING))
                log.warning("Error disposing resources used by belief network.");
            if (log.isLoggable(Level.FINE))
                log.fine(UserToolkit.getDetailedErrorMessage(de));
            if(log.isLoggable(Level.FINEST))
                log.fine(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
        }
        bbn = null;
    }

    /**
     * Per time step: clears old evidence, enters the current fault states, then chooses a state
     * for each decision node and appends an event when that choice differs from the last one. time
     * is unboxed into the long array when a state is first recorded, so it must be non-null then.
     */
    public void validate(Long time, ProcessStatus pStatus, boolean displayEnabled)
        throws DExpertException
    {
        if(!DEFINED)
        {
            return;
        }
        // Both lists are replaced rather than cleared, so lists returned earlier by getLastEvents
        // or getDisplayedEvents keep their old contents.
        lastEvents = new ArrayList<BeliefEvent>();
        displayedEvents = new ArrayList<BeliefEvent>();

        //reset all findings in current case
        bbn.retractFindings();

        //enter new findings
        ArrayList<FaultNode> fNodes = faultNodeManager.getElements();
        FaultDetectorManager faultDetMngr;
        FaultDetector faultDet;
        // An enabled detector in an enabled phase contributes its current state. Otherwise
        // UNDECIDED is entered, so evidence from an inactive detector does not linger. Nodes
        // without parent nodes get no finding in either case.
        for(FaultNode fNode : fNodes)
        {
            faultDet = fNode.getAssocElement();
            if(faultDet.isEnabled() && UserToolkit.getParent(Phase.class, faultDet).isEnabled())
            {
                // Assumes every fault detector's parent is a FaultDetectorManager; any other
                // parent makes this cast throw.
                faultDetMngr = (FaultDetectorManager)(faultDet.getParent());
                MState currState = faultDetMngr.getCurrState(faultDet);
                if(!fNode.hasParentNodes())
                {
                    continue;
                }
                try
                {
                    bbn.enterFinding(fNode, currState.getName());
                }
                catch(DiagnosticModelException de)
                {
                    // A failed finding is logged and the loop goes on, leaving that node without
                    // evidence for this step while the rest are still entered.
                    if(log.isLoggable(Level.INFO))
                        log.info(UserToolkit.getDetailedErrorMessage(de));
                    if(log.isLoggable(Level.FINE))
                        log.fine(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
            else if(fNode.hasParentNodes())
            {
                try
                {
                    bbn.enterFinding(fNode, MState.State.UNDECIDED.name());
                }
                catch(DiagnosticModelException de)
                {
                    if(log.isLoggable(Level.INFO))
                        log.info(UserToolkit.getDetailedErrorMessage(de));
                    if(log.isLoggable(Level.FINE))
                        log.fine(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
        }

        //query for beliefs
        DecisionNode dNode;
        int indx;
        float belief;
        float nextBelief;
        String nextStateName;
        String stateName;
        ArrayList<DecisionNode> dNodes = decisionNodeManager.getElements();
        // Index i lines up with stateFreqs, stateFirstOccurrence, currStates and currBeliefs.
        for(int i=0; i<dNodes.size(); i++)
        {
            dNode = dNodes.get(i);
            belief = Float.NaN;
            nextBelief = Float.NaN;
            nextStateName = "";

            //get current decided state
            ArrayList<String> stateNames = dNode.getStateNames();
            // States are scanned in order. A qualifying state that is not the default normal state
            // ends the scan at once. A qualifying default normal state is remembered, but scanning
            // goes on in case an abnormal state also qualifies. Example: threshold 0.5, states
            // [Normal, Fail] with Normal as default and beliefs 0.6 and 0.55: Normal is recorded,
            // then Fail qualifies and breaks, so Fail is chosen. If nothing qualifies,
            // nextStateName stays empty.
            for(int j=0; j<stateNames.size(); j++)
            {
                stateName = stateNames.get(j);
                try
                {
                    try
                    {
                        belief = bbn.getBelief(dNode, stateName);                        
                    }
                    catch(DiagnosticModelException de)
                    {
                        if(log.isLoggable(Level.INFO))
                            log.info(UserToolkit.getDetailedErrorMessage(de));
                        if(log.isLoggable(Level.FINE))
                            log.fine(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        continue; //belief unknown, state cannot qualify
                    }

                    // A belief exactly equal to the threshold qualifies.
                    if(!(belief < dNode.getThreshold()))
                    {
                        nextStateName = stateName;
                        nextBelief = belief;

                        if(!nextStateName.equals(dNode.getDefaultNormalStateName()))
                        {
                            break; //leave j loop
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }

            //update freqs
            int[] freqs = stateFreqs.get(i);
            long[] firstOccurrence = stateFirstOccurrence.get(i);
            MState nextState;
            // An empty name is not in the list, so it takes the undecided branch. A chosen state
            // bumps its count and, the first time only, stores the current time.
            if((indx=stateNames.indexOf(nextStateName)) != -1)
            {
                nextState = new MState();
                nextState.setName(nextStateName);
                freqs[indx]++;
                if(firstOccurrence[indx]==Long.MIN_VALUE)
                    firstOccurrence[indx] = time;
            }
            else
            {
                nextState = new MState(); //creates an "undecided" state
            }

            //determine change in state and add if necessary
            if(!currStates[i].equals(nextState))
            {
                // An event is made only when the chosen state differs from the stored one, so
                // holding the same state over many steps produces no events.
                BeliefEvent event = new BeliefEvent();
                event.setSource(dNode);
                event.setTime(time);
                event.setPrevState(currStates[i]);
                event.setPrevBelief(currBeliefs[i]);
                currStates[i] = nextState;
                event.setCurrState(nextState);
                currBeliefs[i] = nextBelief;
                event.setCurrBelief(nextBelief);
                lastEvents.add(event);
            }
        }
        // Events are ordered by time; within one time, undecided events come first, then normal
        // ones, then the rest.
        lastEvents = sortEvents(lastEvents);

        MState displayedDecState;
        // This block runs when display is enabled or a status sink is given. displayDecisions only
        // gates the GUI calls, so decisions are still tracked and logged when they are not shown.
        if(displayEnabled || pStatus!=null)
        {
            for(BeliefEvent event : lastEvents)
            {
                dNode = (DecisionNode)event.getSource();
                Decidable dElmt = dNode.getAssocElement();
                MComponent comp;
                ObservedSignal obsSig;
                boolean eventDisplayed = false;
                if(dElmt instanceof MComponent)
                {
                    comp = (MComponent)dElmt;
                    // Undecided events are never displayed and never update displayedDecStates.
                    if(!event.getCurrState().getName().equals(""+MState.State.UNDECIDED) )
                    {
                        displayedDecState = displayedDecStates.get(dNode);
                        // On a node's first display only a non-normal state is shown. A first
                        // NORMAL is not recorded, so the node stays without a displayed state
                        // until something abnormal appears.
                        if(displayedDecState == null)
                        {
                            if(!event.getCurrState().getName().equals(""+MState.State.NORMAL))
                            {
                                if(displayDecisions)
                                    comp.displayState(StateDisplay.State.ALARMING);
                                eventDisplayed = true;
                            }
                        }
                        else if(!event.getCurrState().getName().equals(displayedDecState.getName()))
                        {
                            if(!event.getCurrState().getName().equals(""+MState.State.NORMAL))
                            {
                                if( displayDecisions)
                                    comp.displayState(StateDisplay.State.ALARMING);
                                eventDisplayed = true;
                            }
                            else
                            {
                                if(displayDecisions)
                                    comp.displayState(StateDisplay.State.NORMAL);
                                eventDisplayed = true;
                            }
                        }
                    }
                }
                else if(dElmt instanceof ObservedSignal)
                {
                    obsSig = (ObservedSignal)dElmt;
                    if(!event.getCurrState().getName().equals(""+MState.State.UNDECIDED) )
                    {
                        displayedDecState = displayedDecStates.get(dNode);
                        if(displayedDecState == null)
                        {
                            if(!event.getCurrState().getName().equals(""+MState.State.NORMAL))
                            {
                                if(displayDecisions)
                                    obsSig.displayState(StateDisplay.State.ALARMING);
                                eventDisplayed = true;
                            }
                        }
                        else if(!event.getCurrState().getName().equals(displayedDecState.getName()))
                        {
                            if(!event.getCurrState().getName().equals(""+MState.State.NORMAL))
                            {
                                if( displayDecisions)
                                    obsSig.displayState(StateDisplay.State.ALARMING);
                                eventDisplayed = true;
                            }
                            else
                            {
                                if(displayDecisions)
                                    obsSig.displayState(StateDisplay.State.NORMAL);
                                eventDisplayed = true;
                            }
                        }
                    }
                }
                // Recording the shown state makes the next event for this node compare against it.
                if(eventDisplayed)
                {
                    displayedDecStates.put(dNode, event.getCurrState());
                    displayedEvents.add(event);
                    if(pStatus!=null)
                    {
                        // Writes the decision with its description in parentheses when that is
                        // non-empty, followed by every child node and its current state.
                        pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.DECISION, event.getTime(), "Decided "+event+" "+
                                (event.getCurrState().getDescription()!=null && !event.getCurrState().getDescription().equals("") ? "("+event.getCurrState().getDescription()+")" : ""));

                        pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.DECISION, event.getTime(),"     Children");
                        for(BNode<?> bNode : dNode.getChildNodes())
                        {
                            MState nodeState;
                            if(bNode instanceof DecisionNode)
                            {
                                // All decision nodes were updated earlier in this call, so a child
                                // decision node reports its state for this step.
                                nodeState = getCurrState((DecisionNode)bNode);
                            }
                            else
                            {
                                // Any child that is not a decision node is taken to wrap a
                                // FaultDetector whose parent is a FaultDetectorManager.
                                faultDet = (FaultDetector)bNode.getAssocElement();
                                faultDetMngr = (FaultDetectorManager)faultDet.getParent();
                                nodeState = faultDetMngr.getCurrState(faultDet);
                            }
                            pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.DECISION, event.getTime(),"          "+bNode.getName()+"= "+nodeState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Positional lookup in the manager list; returns null for an unknown node. It returns the live
     * array, which later validate calls keep updating, and it needs monitoringStarted to have run
     * first.
     */
    public int[] getStateFreqs(DecisionNode dNode)
    {
        ArrayList<DecisionNode> dNodes = decisionNodeManager.getElements();
        int indx;
        if((indx=dNodes.indexOf(dNode)) != -1)
        {
            return stateFreqs.get(indx);
        }
        return null;
    }

    /**
     * Same positional lookup; an entry of Long.MIN_VALUE means that state was never chosen.
     */
    public long[] getStateFirstOccurrences(DecisionNode dNode)
    {
        ArrayList<DecisionNode> dNodes = decisionNodeManager.getElements();
        int indx;
        if((indx=dNodes.indexOf(dNode)) != -1)
        {
            return stateFirstOccurrence.get(indx);
        }
        return null;
    }
    
    /**
     * An unknown node gets a fresh MState, which is undecided.
     */
    public MState getCurrState(DecisionNode dNode)
    {
        ArrayList<DecisionNode> dNodes = decisionNodeManager.getElements();
        int indx;
        if((indx=dNodes.indexOf(dNode)) != -1)
        {
            return currStates[indx];
        }
        return new MState();
    }

    public ArrayList<BeliefEvent> getLastEvents()
    {
        return lastEvents;
    }

    public ArrayList<BeliefEvent> getDisplayedEvents()
    {
        return displayedEvents;
    }

    /**
     * Sorts a copy, so the caller's list is not changed. Collections.sort is stable, so events
     * with equal keys keep their input order. Example: events at t=5 in states [Fail, Normal,
     * Undecided] come out as [Undecided, Normal, Fail].
     */
    public static ArrayList<BeliefEvent> sortEvents(ArrayList<BeliefEvent> eventsIn)
    {
        ArrayList<BeliefEvent> events = new ArrayList<BeliefEvent>(eventsIn);
        Collections.sort(events, new Comparator<BeliefEvent>()
        {
            public int compare(BeliefEvent e1, BeliefEvent e2)
            {
                if(e1.getTime() < e2.getTime())
                {
                    return -1;
                }
                else if(e1.getTime() > e2.getTime())
                {
                    return 1;
                }
                else if(e1.getCurrState().getName().equals(MState.State.UNDECIDED.name()) && !e2.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
                {
                    return -1;
                }
                else if(!e1.getCurrState().getName().equals(MState.State.UNDECIDED.name()) && e2.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
                {
                    return 1;
                }
                else if(e1.getCurrState().getName().equals(MState.State.NORMAL.name()) && !e2.getCurrState().getName().equals(MState.State.NORMAL.name()))
                {
                    return -1;
                }
                else if(!e1.getCurrState().getName().equals(MState.State.NORMAL.name()) && e2.getCurrState().getName().equals(MState.State.NORMAL.name()))
                {
                    return 1;
                }
                return 0;
            }
        });
        // Returns yet another copy, so the caller owns the list.
        return new ArrayList<BeliefEvent>(events);
    }

    /**
     * Builds a network only for the export and destroys and drops it in finally, even on failure. It replaces
     * and clears the network validate uses, so it must not be called during a run.
     */
    public void exportToFile(String fileName) throws Exception
    {
        try
        {
            buildBBN();
            bbn.exportToFile(fileName);
        }
        finally
        {
            // bbn is null here only when buildBBN failed before assigning it.
            if(bbn != null)
                destroyBBN();
        }
    }
    
    /**
     * Verifies each fault node and gathers every failure into one ManagerException, so all bad
     * nodes are reported, not just the first.
     */
    public void verify() throws VerifyException
    {
        ManagerException me = new ManagerException(this);
        for(BNode<?> node : faultNodeManager.getElements())
        {
            try
            {
                node.verify();
            }
            catch(VerifyException ve)
            {
                me.addException(ve);
            }
        }
        if(me.isExceptionRaised())
        {
            throw new VerifyException(this, "Unable to verify diagnostic models", me);
        }
    }
    
    /**
     * The backend is created by reflection from its class name, so this class does not need it at
     * compile time. Creation failures, including NONE, are wrapped in DiagnosticModelException.
     * buildBNet is called outside the try, so its own exception passes through unwrapped, and if
     * it fails bbn is left pointing at the unbuilt instance.
     */
    private synchronized void buildBBN() throws DiagnosticModelException
    {
        try
        {
            switch(INSTALLED_BNET)
            {
                case NETICA:
                {
                    bbn = (BNetInterface)Class.forName("com.solralia.bnet.NeticaNet").newInstance();
                    break;
                }
                case SMILE:
                {
                    bbn = (BNetInterface)Class.forName("com.solralia.bnet.SmileNet").newInstance();
                    break;
                }
                default:
                {
                    throw new Exception("Belief network not available");
                }
            }
        }
        catch(Exception ex)
        {
            throw new DiagnosticModelException(this, ex);
        }
        bbn.buildBNet(this);
    }
}
