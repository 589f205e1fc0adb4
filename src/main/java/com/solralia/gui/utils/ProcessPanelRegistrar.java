/*
 * Registrar for JPanels that can unregister all of them in one call.
 */
package com.solralia.gui.utils;

import com.solralia.utils.Registrar;

import javax.swing.JPanel;

public class ProcessPanelRegistrar extends Registrar<JPanel> {

	public ProcessPanelRegistrar() {
		super();
	}

	public void unregisterAll() {
		for (JPanel panel : getElements()) {
			unregister(panel);
		}
	}
}
