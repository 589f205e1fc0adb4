package com.solralia.wizard.projecttrain.gui;

import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.wizard.util.Constants;

import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * Step 1 of the project calibration wizard: the correlation calibration data sets. The profile
 * option is chosen on the calibration screen in this wizard, so it is hidden here.
 */
public class SelectTrainingDataSetScreen extends com.solralia.wizard.statictrain.gui.SelectTrainingDataSetScreen {

	public SelectTrainingDataSetScreen(Project model, ArrayList<OfflineDataSet> dSets, JFrame parent,
			Constants.COLOR_THEME theme) {
		super(model, dSets, false, parent, theme);
		profile.setVisible(false);
	}
}
