package com.solralia.gui.utils;

import com.solralia.core.ObservedSignal;
import com.solralia.core.RULSignal;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.StateDisplay;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;

/**
 * Utility class for StateDisplay objects.
 *
 */
public class StateDisplayUtil {
	/**
	 * Resets the state of all the state figures in the project.
	 * @param proj Project instance
	 */
	public static void resetStateDisplays(Project proj) {
		// Resets three groups in turn: observed-signal displays in every correlation model, then
		// RUL signal displays, then component displays. A signal or component may have no display
		// attached, so each one is checked for null.
		for (CorrelationModel cm:proj.getCorrModelManager().getElements()) {
			for (ObservedSignal sig:cm.getObsSignalManager().getElements()) {
				StateDisplay sd = sig.getSignalDisplay();
				if (sd != null)
					sd.resetState();
			}
		}
		for (RULSignal sig:proj.getProgModelManager().getRULSigManager().getElements()) {
			StateDisplay sd = sig.getSignalDisplay();
			if (sd != null)
				sd.resetState();
		}
		for (MComponent comp: proj.getCompManager().getElements()) {
			StateDisplay sd = comp.getCompDisplay();
			if (sd != null)
				sd.resetState();
		}
	}
}
