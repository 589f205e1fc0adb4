/*
 * Holds signals of one type, lists their tags, and finds how far down the project's drawn figures
 * reach.
 */
package com.solralia.model;

import com.solralia.core.PredictedSignal;
import com.solralia.core.RTag;
import com.solralia.core.RULSignal;
import com.solralia.core.Signal;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.Manager;

import java.awt.Component;
import java.util.ArrayList;

public class SignalManager<E extends Signal> extends Manager<E>{
  
  // Static ///////////////////////////////////////////////////////////////////
  
  public static final int DEFAULT_SIG_PADDING = 15;

  // Constructor //////////////////////////////////////////////////////////////

  public SignalManager() {
    super();
  }

  /**
   * Constructor
   * @param parentIn the parent of this manager
   */
  public SignalManager(Object parentIn) {
    super(parentIn);
  }

  // Operations ///////////////////////////////////////////////////////////////
  
  public ArrayList<RTag> getTags() {
    // One tag per signal, in the manager's element order; repeated tags are kept.
    ArrayList<RTag> tags = new ArrayList<RTag>();
    for(Signal sig: getElements()) {
      tags.add(sig.getTag());
    }
    
    return tags;
  }
  
  /**
   * Returns the largest bottom edge (y plus height) of any display figure in the project. For
   * example, figures at y=40 with height 25 and y=10 with height 30 give max(65, 40) = 65. It
   * returns 0 for a null project or when there are no figures.
   */
  public static int getMaxY(Project m) {
    int maxY = 0;
    
    if (m != null) {
      // Observed signals are scanned for every correlation model. Predicted signals are scanned
      // for every phase from getElementVector, enabled or not.
      for(CorrelationModel corrModel: m.getCorrModelManager().getElementVector()) {
        for(Signal sig: corrModel.getObsSignalManager().getElementVector()) {
          for(Component c: sig.getSignalDisplay().getFigures()) {
            maxY = Math.max(c.getY() + c.getHeight(), maxY);
          }
        } 
        
        for(Phase p: corrModel.getPhaseManager().getElementVector()) {
          for(@SuppressWarnings("rawtypes") PredictedSignal sig: p.getPredModelManager().getPredSignalManager().getElementVector()) {
            for(Component c: sig.getSignalDisplay().getFigures()) {
              maxY = Math.max(c.getY() + c.getHeight(), maxY);
            }
          } 
        }
      }
      
      // Remaining-life signals and components are scanned last. Their figures count toward the
      // same maximum.
      for(RULSignal sig: m.getProgModelManager().getRULSigManager().getElementVector()) {
        for(Component c: sig.getSignalDisplay().getFigures()) {
          maxY = Math.max(c.getY() + c.getHeight(), maxY);
        }
      }
      
      for(MComponent comp: m.getCompManager().getElementVector()) {
        for(Component c: comp.getCompDisplay().getFigures()) {
          maxY = Math.max(c.getY() + c.getHeight(), maxY);
        }
      }
    }
    
    return maxY;
  }
}
