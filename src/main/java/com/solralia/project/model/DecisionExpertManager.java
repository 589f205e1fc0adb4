/*
 * Holds the project's decision experts, starting with one belief net and one unmodeled-condition
 * element. While monitoring, it runs them on each observation time, writing their events to a
 * decision event store and abnormal observations to a detail store. monitoringStarted sets the
 * monitoring flag and opens both stores for the current data set. dataSetChanged reopens them on a
 * data set switch only while that flag is set, and monitoringStopped clears the flag and closes
 * them. Validation runs the belief net and then the unmodeled condition, storing each one's latest
 * events in turn; nothing is written or closed while the data store reports that it is suspending.
 */
package com.solralia.project.model;

import com.solralia.core.BeliefEvent;
import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.PHMException;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.DetailDataStorage;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.model.AppException;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.utils.Manager;
import com.solralia.utils.ToStringComparator;
import com.solralia.utils.UCondEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DecisionExpertManager extends Manager<DecisionExpert> {

    private static final Logger log = Logger.getLogger(DecisionExpertManager.class.getName());

    /**
     * True between monitoringStarted and monitoringStopped; dataSetChanged opens new stores only
     * while it is set.
     */
    private transient boolean validationInProcess = false;

    private transient DecisionEventStorage decisionEventStorage;

    private transient DetailDataStorage detailStorage;

    /**
     * The single tree root reused across getMutableTreeNode calls. It is created on first use and
     * emptied and refilled on each later call.
     */
    private transient DefaultMutableTreeNode currTNode;

    public DecisionExpertManager() {
        initialize();
    }

    public DecisionExpertManager(Object parentIn) {

        super(parentIn);

        initialize();
    }

    @Override
    public String toString() {
        return "Diagnostic Models";
    }

    /**
     * Places the expert nodes of every expert directly under this manager's node, sorted by
     * toString within each expert. The experts themselves get no tree node of their own.
     */
    @Override
    public MutableTreeNode getMutableTreeNode() {

        if (currTNode == null) {
            currTNode = new DefaultMutableTreeNode(this);
        } else {
            currTNode.removeAllChildren();
        }

        ArrayList<ExpertNode> expNodes = null;

        for (DecisionExpert expert : getElements()) {

            expNodes = new ArrayList<ExpertNode>();
            expNodes.addAll(expert.getExpertNodes());
            Collections.sort(expNodes, new ToStringComparator());

            for (ExpertNode node : expNodes) {
                if (node instanceof Treeable) {
                    MutableTreeNode mtnode = ((Treeable) node).getMutableTreeNode();
                    // A Treeable node's subtree is detached from any previous parent with
                    // setParent(null) before it is added here.
                    mtnode.setParent(null);
                    currTNode.add(mtnode);
                } else {
                    currTNode.add(new DefaultMutableTreeNode(node));
                }
            }
        }

        return currTNode;
    }

    /**
     * Both constructors call this, so a new manager starts with a belief net and an unmodeled
     * condition. getBNet and getUCond look these up by the same base names and cast the result.
     */
    private void initialize() {

        BNet bNet = new BNet();
        bNet.setName(generateName("Belief Net"));
        addElement(bNet);

        UCond uCond = new UCond();
        uCond.setName(generateName("Unmodeled Condition"));
        addElement(uCond);
    }

    public BNet getBNet() {
        return (BNet) getElement("Belief Net");
    }

    public UCond getUCond() {
        return (UCond) getElement("Unmodeled Condition");
    }

    /**
     * Returns null on any failure, including when no parent Project is found; failures inside the
     * private helper are logged there.
     */
    public DecisionEventStorage newDecisionEventStorage(DataSet<?> dSet) {
        try {
            Project project = UserToolkit.getParent(Project.class, this);
            return newDecisionEventStoragePvt(project, project.getDataStore(), dSet);
        } catch (Throwable e) {
            return null;
        }

    }

    private DecisionEventStorage newDecisionEventStoragePvt(Project project, DataStore dStore, DataSet<?> dSet) {
        try {
            // Project storages are ensured first, then the data store is asked for a decision
            // event storage keyed by data set name and project identifier.
            project.ensureStoragesExist();
            return dStore.newDecisionEventStorage(dSet.getName(), project.getIdentifier());
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Data Set " + dSet + ", unable to create decision event store", e);
            return null;
        }

    }

    public DecisionEventStorage getDecisionEventStorage() {
        return decisionEventStorage;
    }

    @Override
    public void monitoringStarted() throws PHMException {
        super.monitoringStarted();
        // The flag is set first so that dataSetChanged reopens storages while monitoring. Any
        // earlier storages (left open by a stop while suspending) are stopped and closed, and both
        // references cleared, so initWritingToStore starts with no storage to close.
        validationInProcess = true;

        closeLeftOpen(decisionEventStorage, "decision event store", log);
        closeLeftOpen(detailStorage, "detail store", log);
        decisionEventStorage = null;
        detailStorage = null;

        initWritingToStore();
    }

    @Override
    public void dataSetChanged() throws PHMException {
        if (validationInProcess) {
            initWritingToStore();
        }
    }

    /**
     * Prefers the offline manager's current data set and falls back to the online one; with
     * neither, the current stores are left untouched. New stores are opened only when
     * project.isLatest(); otherwise both references become null and nothing is written.
     */
    private void initWritingToStore() {

        DataSet<?> dSet = null; // for logging only

        try {
            Project project = UserToolkit.getParent(Project.class, this);
            dSet = project.getOfflineDataSetManager().getCurrDataSet();
            if (dSet == null) {
                dSet = project.getOnlineDataSetManager().getCurrDataSet();
            }
            if (dSet == null) {
                return;
            }
            DataStore dStore = project.getDataStore();
            // if data store is suspending, don't even bother trying to disconnect
            if (dStore.isSuspending()) {
                // nothing to do here
            } else {

                // A failed close of the previous store is only logged, and the new store replaces
                // it anyway.
                if (decisionEventStorage != null) {
                    try {
                        decisionEventStorage.close();
                    } catch (DStoreException de) {
                        if (log.isLoggable(Level.WARNING)) {
                            log.warning("Unable to close decision event store for previous data set");
                            log.warning(UserToolkit.getDetailedErrorMessage(de));
                            log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                decisionEventStorage = project.isLatest() ? newDecisionEventStoragePvt(project, dStore, dSet) : null;
                if (decisionEventStorage != null) {
                    decisionEventStorage.startWritingEvents();
                }

                if (detailStorage != null) {
                    try {
                        detailStorage.close();
                    } catch (DStoreException de) {
                        if (log.isLoggable(Level.WARNING)) {
                            log.warning("Unable to close detail store for previous data set");
                            log.warning(UserToolkit.getDetailedErrorMessage(de));
                            log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                    detailStorage = null;
                }

                try {
                    // Failures creating or starting the detail store are logged on their own, so
                    // the decision event store opened above stays in use.
                    detailStorage = project.isLatest() ? dStore.newDetailDataStorage(dSet.getName(), project.getIdentifier()) : null;
                    if (detailStorage != null) {
                        detailStorage.startWritingData();
                    }
                } catch (Exception ex) {
                    log.log(Level.SEVERE,
                            "Data Set {0}, unable to initialize detail store for writing {1}",
                            new Object[] { dSet, UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE) });
                }
            }

        } catch (Exception ex) {
            // The outer handler catches any other Exception, including a missing project, and logs
            // it under the decision event store message, so no Exception leaves this method.
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE,
                        "Data Set {0}, unable to initialize decision event store for writing {1}",
                        new Object[] { dSet, UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE) });
            }
        }
    }

    @Override
    public void monitoringStopped() throws PHMException {
        // disconnect storage if connected

        ManagerException me = new ManagerException(this);

        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();

        // The flag is cleared before anything else, so a data set change during or after the stop
        // will not reopen the stores.
        validationInProcess = false;

        // if data store is suspending, don't even bother trying to disconnect
        if (dStore.isSuspending()) {
            // nothing to do here
        } else {
            try {
                // close runs after stopWritingEvents even when that call throws; the reference is
                // cleared only when close returns normally.
                if (decisionEventStorage != null) {
                    try {
                        decisionEventStorage.stopWritingEvents();
                    } finally {
                        decisionEventStorage.close();
                        decisionEventStorage = null;
                    }
                }
            } catch (Throwable t) {
                me.addException(t);
            }
            try {
                if (detailStorage != null) {
                    detailStorage.stopWritingData();
                    detailStorage.close();
                    detailStorage = null;
                }
            } catch (Throwable t) {
                me.addException(t);
            }
        }
        // The parent's stop runs in every case. Failures from the two stores and from the parent
        // are gathered into one ManagerException, which is raised as an AppException at the end.
        try {
            super.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (me.isExceptionRaised()) {
            throw new AppException(this, me);
        }
    }

    /**
     * Runs the time-based validation first, so the belief net's last events are read after it has
     * handled this time. The observation is then written to the detail store at most once, when
     * any event whose source is a DecisionNode has an ABNORMAL current state; abnormal events from
     * other sources do not count.
     */
    public void validate(DataPoint obs, ProcessStatus pStatus, boolean displayEnabled) throws Exception {
        validate(obs.getTime(), pStatus, displayEnabled);

        BNet bNet = getBNet();
        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();

        // if connected, store only obs associated with abnormal DecisionNode events
        if (!dStore.isSuspending() && detailStorage != null && bNet.getLastEvents() != null) {

            for (BeliefEvent event : bNet.getLastEvents()) {

                Object source = event.getSource();

                if (source != null && source instanceof DecisionNode) {
                    MState ms = event.getCurrState();
                    if (ms != null && ms.getName().equals(MState.State.ABNORMAL.name())) {
                        detailStorage.storeData(obs);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each element is validated before its last events are read. Events are stored belief net
     * first, then unmodeled condition, and only when the store is not suspending and a decision
     * event store exists.
     */
    public void validate(Long time, ProcessStatus pStatus, boolean displayEnabled) throws Exception {

        BNet bNet = getBNet();
        bNet.validate(time, pStatus, displayEnabled);
        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();

        // no storing while the data store is suspending
        if (!dStore.isSuspending()) {
            // store events as belief net writes them
            if (decisionEventStorage != null && bNet.getLastEvents() != null) {
                for (BeliefEvent event : bNet.getLastEvents()) {
                    decisionEventStorage.storeEvent(event);
                }
            }
        }

        UCond uCond = getUCond();
        uCond.validate(time, pStatus, displayEnabled);

        // no storing while the data store is suspending
        if (!dStore.isSuspending()) {
            // store events as user cond writes them
            if (decisionEventStorage != null) {
                for (UCondEvent event : uCond.getLastEvents()) {
                    decisionEventStorage.storeEvent(event);
                }
            }
        }
    }
}
