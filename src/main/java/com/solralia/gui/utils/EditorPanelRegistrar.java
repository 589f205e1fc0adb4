/*
 * Registrar restricted to EditorPanel elements, with one call that unregisters each panel it
 * currently holds.
 */
package com.solralia.gui.utils;

import com.solralia.gui.EditorPanel;
import com.solralia.utils.Registrar;

/**
   Registrar for EditorPanel objects only.
*/
public class EditorPanelRegistrar extends Registrar<EditorPanel<?>> {
  public void unregisterAll() {
    for(EditorPanel<?> panel : getElements()) {
      unregister(panel);
    }
  }
}
