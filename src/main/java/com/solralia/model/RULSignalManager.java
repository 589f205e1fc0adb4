/*
 * Keeps a RUL signal for each prognostic model under the same prognostic model manager as this
 * manager, adding, refreshing or removing signals when projectChanged receives that model manager,
 * a single model, or an elapsed-time signal. Each signal's tag encoding, data type and unit come
 * from the degradation signal named by the model's usage signal, via updateRULSignalTag. Changes
 * go out through RunPHM.runphm.projectChanged: with the signal itself when only its tag changed,
 * and with this manager when signals were added or removed. projectOpened fills an empty manager
 * by replaying projectChanged once per model.
 */
package com.solralia.model;

import com.solralia.core.PrognosticModel;
import com.solralia.core.RTag;
import com.solralia.core.RULSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.project.gui.SignalDisplay;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.RULTag;

import java.util.ArrayList;

/**
 * Manages rul signals of the current {@linkplain Project project}. The rul
 * signals are automatically generated upon invocation of
 * {@link #projectChanged(Object)} with the manager of the
 * {@linkplain PrognosticModelManager prognostic models} or with each prognostic
 * model.
 */
public class RULSignalManager extends
		SignalManager<RULSignal> implements
		ProjectAccessingListener {

    /**
     * Creates a new rul signal manager
     */
    public RULSignalManager() {
        super();
        
    }
    
    /**
     * Creates a new rul signal manager attached to a parent manager
     * 
     * @param parentIn
     *            the parent signal manager
     */
    public RULSignalManager(Object parentIn) {
        super(parentIn);
    }

    
    /**
     * Returns the default name of this class as a manager
     */
    public String toString(){
        return "RUL Signals"; 
    }



	/**
	 * Acts only when models exist and this manager holds no signals, so a populated manager is
	 * never rebuilt; each model is handled as if it had just changed.
	 */
	@Override
	public void projectOpened(Project model) throws Exception {
		// if empty construct rul signals from prognostic model if already set
		if (model.getProgModelManager().getElements().size() > 0
				&& this.getElements().isEmpty()) {
			for (PrognosticModel progModel : model.getProgModelManager()
					.getElements()) {
				projectChanged(progModel);
			}
		}
	}

	@Override
	public void projectClosed(Project model) throws Exception {

	}


	@Override
	public void projectChanged(Object source) throws Exception {
		PrognosticModelManager sourceProgModelMngr = null;
		PrognosticModelManager progModelMngr = null;
		PrognosticModel progModel = null;

        // Parents are compared by identity, so changes from a different prognostic model manager,
        // or from a source with no such parent, are ignored.
        if (source instanceof PrognosticModelManager || source instanceof PrognosticModel) {
			sourceProgModelMngr = UserToolkit.getParent(
					PrognosticModelManager.class, source);
			progModelMngr = UserToolkit.getParent(PrognosticModelManager.class,
					this);
			if (sourceProgModelMngr == null
					|| sourceProgModelMngr != progModelMngr) {
				return;
			}
		} else if (source instanceof ElapsedTimeSignal) {
            // Refreshes the RUL signals of every model whose usage signal name equals this
            // signal's name, but only when the tag unit differs from the selected unit's text; it
            // returns before the removal pass below runs.
            Project model = UserToolkit.getParent(Project.class, (ElapsedTimeSignal) source);
            for (PrognosticModel pm : model.getProgModelManager().getElements()) {
                ElapsedTimeSignal et = (ElapsedTimeSignal) source;
                if (et.getName().equals(pm.getUsageSignal())) {
                    RULSignal rulSig = getRULSignal(pm);
                    if (rulSig != null && !rulSig.getTag().getUnit().equals(et.getSelectedUnit().toString())) {
                        updateRULSignalTag(rulSig);
                        RunPHM.runphm.projectChanged(rulSig);
                    }
                }
            }
            return;
        } else {
			return;
		}
		if (source instanceof PrognosticModel) {
			progModel = (PrognosticModel) source;
		}

		// check that actually something changed within the prognostic model
		// manager
		boolean mngrChanged = false;
		// Removal pass: a signal whose prognostic model is no longer contained in the manager gets
		// its display cleared before it is removed, and this marks the manager as changed.
		if (progModelMngr != null) {
			ArrayList<RULSignal> rulSigs = getElements();
			for (RULSignal rulSig : rulSigs) {
				if (!progModelMngr.contains(rulSig.getPrognosticModel())) {
					rulSig.setSignalDisplay(null, true);
					removeElement(rulSig);
					mngrChanged = true;
				}
			}

			// Only a single-model source can add or refresh a signal; a model manager source only
			// prunes.
			if (progModel != null) {
				boolean newProgModel = true;
				RULSignal rulSignal = null;
				for (RULSignal rulSig : getElements()) {
					if (rulSig.getPrognosticModel() == progModel) {
						newProgModel = false;
						rulSignal = rulSig;
						break;
					}
				}
				// A new signal gets an empty-named Double tag described by the model's component,
				// plus a display placed below the lowest existing one (maxY plus padding) at x =
				// 15.
				if (newProgModel) {
					rulSignal = new RULSignal();
					rulSignal.setPrognosticModel(progModel);
					RULTag rulStream = new RULTag();
					rulStream.setName("");
					rulStream.setDataType(Double.class);
					rulStream.setDescription(progModel
							.getAssociatedComponent()
							+ " RUL estimate");
					rulSignal.setTag(rulStream);
					updateRULSignalTag(rulSignal);
					int maxY = getMaxY(UserToolkit.getParent(Project.class, source));
					SignalDisplay sigDisplay = new SignalDisplay();
					sigDisplay.setNameListener(rulSignal);
					rulSignal.setSignalDisplay(sigDisplay, true);
					rulSignal.getSignalDisplay().getValueBounds().y = maxY + DEFAULT_SIG_PADDING;
					rulSignal.getSignalDisplay().getValueBounds().x = 15;
					addElement(rulSignal);
					mngrChanged = true;
                } else if (rulSignal != null) {
                    rulSignal.getTag().setDescription(progModel.getAssociatedComponent() + " RUL estimate");
                    updateRULSignalTag(rulSignal);
                    RunPHM.runphm.projectChanged(rulSignal);
                }
			}
		}

		if (mngrChanged) {
			RunPHM.runphm.projectChanged(this);
		}

	}
	
	
	 /**
     * 
     * @param progModel
     *            the prognostic model the RUL stream corresponds to
     * @return the RUL signal corresponding to the given prognostic model.
     *         Otherwise, return null.
     */
    public RULSignal getRULSignal(PrognosticModel progModel) {
        // Matches the model by identity, returning the first signal found.
        ArrayList<RULSignal> sigs = getElements();
        for (RULSignal sig : sigs) {
            if (sig.getPrognosticModel() == progModel) {
                return sig;
            }
        }
        return null;
    }
    
    /**
     * Looks up the usage signal by name in the degradation signal manager. For an elapsed-time
     * signal the encoding is the selected unit's text plus "_suffix", the type is Double and the
     * unit is copied from it. A composite signal passes on the tag of its first member. A
     * composite fault detector yields "NUMBER", Integer, "Fault". Any other type, or no match
     * (null), leaves the tag unchanged.
     */
    private void updateRULSignalTag(RULSignal rulSignal){
        RULTag rulStream = (RULTag) rulSignal.getTag();
        String usig = rulSignal.getPrognosticModel().getUsageSignal();
        // Checked only when Java assertions are enabled; otherwise a null name goes on to the
        // lookup.
        assert usig != null : "Usage signal not defined for " + rulSignal.getPrognosticModel().getName();

        DegradationSignal degSig = UserToolkit.getParent(Project.class, this).getDegSignalManager()
                .getElement(usig);
        if (degSig instanceof ElapsedTimeSignal){
            ElapsedTimeSignal es = (ElapsedTimeSignal) degSig;
            rulStream.setEncoding(es.getSelectedUnit().toString() + "_suffix");
            rulStream.setDataType(Double.class);
            rulStream.setUnit(es.getUnit());
        } else if (degSig instanceof CompositeSignal){
            RTag tag = ((Signal) ((CompositeSignal)degSig).getSignals().get(0)).getTag();
            rulStream.setEncoding(tag.getEncoding());
            rulStream.setDataType(tag.getDataType());
            rulStream.setUnit(tag.getUnit());
        } else if (degSig instanceof CompositeFaultDetector){
            rulStream.setEncoding("NUMBER");
            rulStream.setDataType(Integer.class);
            rulStream.setUnit("Fault");
        }
        
    }

}
