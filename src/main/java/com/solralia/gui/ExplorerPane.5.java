package com.solralia.gui;
import com.solralia.core.DataReducer;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.model.DataFilterManager;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.HTMLReporter;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.model.UCond;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ExplorerPane extends JScrollPane{

	private DefaultTree tree;
	private DesignWindow designWin;

	class ActionHandler implements ActionListener{

		/**
		 * Recursive and depth first: each child path is expanded after its parent, so the whole
		 * subtree ends up open.
		 */
		private void expand(TreePath tPath){
			if (tPath == null) return;
			tree.expandPath(tPath);
			Object comp = tPath.getLastPathComponent();
			if (comp==null) return;
			TreeModel treeModel = tree.getModel();
			for (int i=0;i<treeModel.getChildCount(comp);i++) expand(tPath.pathByAddingChild(treeModel.getChild(comp, i)));
		}
		/**
		 * Only this path is collapsed; its descendants are not visited.
		 */
		private void collapse(TreePath tPath){
			if (tPath == null) return;
			tree.collapsePath(tPath);
		}

		private void list(TreePath tPath){
			if (tPath == null) return;
			TreeNode tNode = (TreeNode)tPath.getLastPathComponent();
			String path = ((Project)designWin.getElement()).getProjectSettings().getReportDirPath();
			// For example, a report dir of "/r" and a project "P" give "/r/P/list/ListReport.html"
			// on a system using "/".
			if (!path.endsWith(File.separator)) path+=File.separator;
			path+=((Project)designWin.getElement()).getName()+File.separator+"list"+File.separator;
			File f = new File(path);
			if (!f.exists()) f.mkdirs();
			String tmpReportFileName = path + "ListReport.html";
			(new File(tmpReportFileName)).deleteOnExit();
			try{
				ExplorerPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				PrintWriter writer = new PrintWriter(new FileOutputStream(tmpReportFileName));
				writer.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
				report(tNode,writer);
				writer.println("</html>");
				writer.close();
				HTMLViewer.viewInExternalBrowser(ExplorerPane.this, tmpReportFileName);
			}catch (Exception ex){
				StatusWindow<Object> statusWin = new StatusWindow<>("List Status for " + tNode.toString());
				statusWin.getProgressBar().setVisible(false);
				RunPHM.runphm.getWinReg().show(statusWin);
				statusWin.append(UserToolkit.getTreeString(tNode, "   ", 3));
			}finally{
				// This runs in finally so the wait cursor is always cleared, even when the
				// fallback window is shown.
				ExplorerPane.this.setCursor(Cursor.getDefaultCursor());
			}
		}

		/**
		 * Known manager nodes get a named heading and a list without their root. Any other node
		 * gets a generic list of its subtree.
		 */
		private void report(TreeNode tNode, PrintWriter writer) throws Exception{
			StringBuilder buff = new StringBuilder();
			buff.append(HTMLHelper.getH1("List Report for Model - "+((Project)designWin.getElement()).getName()));
			if (tNode instanceof DefaultMutableTreeNode){
				Object obj = ((DefaultMutableTreeNode)tNode).getUserObject();
				if (obj instanceof ObservedTagManager){
					buff.append(HTMLHelper.getH2("Observed Tags"));
					buff.append(HTMLReporter.listWithoutRoot((ObservedTagManager)obj));
				}else if (obj instanceof OfflineDataSetManager){
					buff.append(HTMLHelper.getH2("Offline Data Sets"));
					buff.append(HTMLReporter.listWithoutRoot((OfflineDataSetManager)obj));
				}else if (obj instanceof OnlineDataSetManager){
					buff.append(HTMLHelper.getH2("Online Data Sets"));
					buff.append(HTMLReporter.listWithoutRoot((OnlineDataSetManager)obj));
				}else if (obj instanceof CorrelationModelManager){
					buff.append(HTMLHelper.getH2("Correlation Models"));
					buff.append(HTMLReporter.listWithoutRoot((CorrelationModelManager)obj));
				}else if (obj instanceof StaticDataFilterManager){
					// These headings look up the enclosing Phase and CorrelationModel, so a
					// filter, predictive or detector manager is expected to sit under both.
					buff.append(HTMLHelper.getH2("Static Calibration Filters in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((StaticDataFilterManager)obj));
				}else if (obj instanceof DynamicDataFilterManager){
					buff.append(HTMLHelper.getH2("Dynamic Calibration Filters in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((DynamicDataFilterManager)obj));
				}else if (obj instanceof PredictiveModelManager){
					buff.append(HTMLHelper.getH2("Predictive Models in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((PredictiveModelManager)obj));
				}else if (obj instanceof FaultDetectorManager){
					buff.append(HTMLHelper.getH2("FaultDetectors in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((FaultDetectorManager)obj));
				}else if (obj instanceof DecisionExpertManager){
					buff.append(HTMLHelper.getH2("Diagnostic Models"));
					buff.append(HTMLReporter.listWithoutRoot((DecisionExpertManager)obj));
				}else if (obj instanceof PrognosticModelManager){
					buff.append(HTMLHelper.getH2("Prognostic Models"));
					buff.append(HTMLReporter.listWithoutRoot((PrognosticModelManager)obj));
				}else if (obj instanceof DegradationSignalManager){
					buff.append(HTMLHelper.getH2("Degradation Signals"));
					buff.append(HTMLReporter.listWithoutRoot((DegradationSignalManager)obj));
				}else
					buff.append(HTMLHelper.getList(tNode));
			}else
				buff.append(HTMLHelper.getList(tNode));
			writer.print(buff.toString());
			writer.flush();
		}

	}

    class ModelTreeRenderer extends DefaultTreeCellRenderer{ //used for user Data objects in the model

    	/**
    	 * The default colors are captured once so any node can be restored after being painted red
    	 * or gray.
    	 */
    	private Color defSelColor = null;
    	private Color defNonSelColor = null;

    	public ModelTreeRenderer(){
    		super();
    		defSelColor = this.getTextSelectionColor();
    		defNonSelColor = this.getTextNonSelectionColor();
    	}

    	/**
    	 * One renderer component draws every cell, so each branch below must set or reset the
    	 * tooltip and both text colors; otherwise red or gray from one node would carry over to
    	 * the next node painted.
    	 */
    	public Component getTreeCellRendererComponent(JTree treeComp,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus){

    		//first change the color
        	boolean dynFilterErr = false;//used to mark the error for dynamic data filters

        	Object obj = ((DefaultMutableTreeNode)value).getUserObject();
        	if (obj instanceof DataSet){//check for error
				boolean ubTags = ((DataSet)obj).getUnboundObsTags(((Project)designWin.getElement()).getObsTagManager().getElements()).size()>0;
        		boolean noTags = ((DataSet)obj).getStreamBindingObsTagOrder().isEmpty();
				boolean verified = true;
				String verifyErr = "";
				try{((DataSet)obj).verify();}catch(Exception e){verifyErr = UserToolkit.getDetailedErrorMessage(e); verified = false;}
           		// When several checks fail, the later tooltip overwrites the earlier one: a verify
           		// error wins over no streams, which wins over unbound tags.
           		if (ubTags!=false || noTags!=false || verified!=true){
           			if (ubTags!=false) setToolTipText("All observed tags are not bound in this Data Set");
           			if (noTags!=false) setToolTipText("No data streams selected in this Data Set");
           			if (verified!=true) setToolTipText(verifyErr.equals("")?"Unable to verify data access":"<html>"+verifyErr.replace("\n", "<br/>")+"</html>");
           			if (!sel) this.setTextNonSelectionColor(Color.RED); else this.setTextSelectionColor(Color.RED);
           		}else{
           			setToolTipText(null); this.setTextNonSelectionColor(defNonSelColor); this.setTextSelectionColor(defSelColor);
           		}
        	}else //changes color when unable to verify
        		if (obj instanceof FaultDetectorManager ||
        			obj instanceof PredictiveModelManager ||
        			obj instanceof DataFilterManager ||
        			obj instanceof FaultDetectorManager ||
        			obj instanceof CalibrationDataReducer ||
        			obj instanceof PrognosticModelManager ||
        			obj instanceof DecisionExpertManager ||
        			obj instanceof DegradationSignalManager ||
        			obj instanceof CorrelationModel){
					ProjectProcessingHandler handler;
					// A calibration reducer is verified through its data reducer, and a
					// correlation model through its phase detector; every other listed type must
					// itself be a ProjectProcessingHandler.
					if (obj instanceof CalibrationDataReducer) handler = ((CalibrationDataReducer)obj).getDataReducer();
					else if (obj instanceof CorrelationModel) handler = ((CorrelationModel)obj).getPhaseManager().getPhaseDet();
					else handler = (ProjectProcessingHandler)obj;
					boolean verified = true;
					String verifyErr = "";
					try{handler.verify();}catch(Exception e){verifyErr = UserToolkit.getDetailedErrorMessage(e); verified = false;}
    				if (verified!=true){
              			if (verified!=true) setToolTipText(verifyErr.equals("")?"Unable to verify":"<html>"+verifyErr.replace("\n", "<br/>")+"</html>");
              			if (!sel) this.setTextNonSelectionColor(Color.RED); else this.setTextSelectionColor(Color.RED);
              			if (obj instanceof DynamicDataFilterManager) dynFilterErr = true;
           			}else{
           				setToolTipText(null); this.setTextNonSelectionColor(defNonSelColor); this.setTextSelectionColor(defSelColor);
           			}
        		}else{
        			setToolTipText(null); this.setTextNonSelectionColor(defNonSelColor); this.setTextSelectionColor(defSelColor);
        		}

        	boolean changeColorForEnableObj = false; //true for objects which are either enabled/disabled
        	boolean enabled = true;
           	if (obj instanceof FaultDetector) {
        		changeColorForEnableObj = true;
        		FaultDetector f = (FaultDetector)obj;
        		// A detector shows as enabled only if both its own flag and the project setting
        		// for its class are on.
        		enabled = f.isEnabled() && ((Project)designWin.getElement()).getProjectSettings().isFaultDetEnabled(f.getClass());
        	}else if (obj instanceof DynamicDataFilter){
        		changeColorForEnableObj = true;
        		DynamicDataFilter f = (DynamicDataFilter)obj;
        		enabled = f.isEnabled() && ((Project)designWin.getElement()).getProjectSettings().isDynamicDataFilterEnabled(f.getClass());
        	}else if (obj instanceof StaticDataFilter){
        		changeColorForEnableObj = true;
        		StaticDataFilter f = (StaticDataFilter)obj;
        		enabled = f.isEnabled() && ((Project)designWin.getElement()).getProjectSettings().isStaticDataFilterEnabled(f.getClass());
        	}else if (obj instanceof CalibrationDataReducer){
        		changeColorForEnableObj = true;
        		CalibrationDataReducer f = (CalibrationDataReducer)obj;
        		enabled = f.isEnabled();
        	}else if (obj instanceof DataReducer){
        		DataReducer reducer = (DataReducer) obj;
        		// A bare data reducer takes its enabled state from its parent, which must be a
        		// CalibrationDataReducer or this cast fails.
        		CalibrationDataReducer f = (CalibrationDataReducer) (reducer.getParent());
        		changeColorForEnableObj = true;
        		enabled = f.isEnabled();

        	}else if (obj instanceof Phase){
        		Phase f = (Phase)obj;
        		changeColorForEnableObj = true;
        		enabled = f.isEnabled();
        	}else if (obj instanceof DynamicDataFilterManager){
        		// A dynamic filter manager that failed verification is skipped here, so the
        		// enabled-color reset cannot overwrite the red set above.
        		changeColorForEnableObj = (!dynFilterErr) ? true : false ;
        		enabled = true;
        	}
        	if (changeColorForEnableObj){
        		if (!enabled){
               		if (!sel) this.setTextNonSelectionColor(Color.LIGHT_GRAY); else this.setTextSelectionColor(Color.LIGHT_GRAY);
        		}else {
        			setTextNonSelectionColor(defNonSelColor); setTextSelectionColor(defSelColor);
        		}
        	}

        	//super call
        	super.getTreeCellRendererComponent(treeComp,value,sel,expanded,leaf,row,hasFocus);

        	//now change the icons
    		if (obj instanceof ComponentManager){
    			setIcon(RunPHM.runphm.COMPONENT_ICON);
    		}else if (obj instanceof ObservedTagManager){
    			setIcon(RunPHM.runphm.OBS_TAG_ICON);
    		}else if (obj instanceof OfflineDataSetManager){
    			setIcon(RunPHM.runphm.OFFLINE_READER_ICON);
    		}else if (obj instanceof OnlineDataSetManager){
    			setIcon(RunPHM.runphm.ONLINE_READER_ICON);
    		}else if (obj instanceof CorrelationModelManager){
    			setIcon(RunPHM.runphm.CORRELATION_MODEL_ICON);
    		}else if (obj instanceof CalibrationDataReducer){
    			setIcon(RunPHM.runphm.DATA_REDUCER_ICON);
    		}else if (obj instanceof StaticDataFilterManager ||
    				obj == ObservedTagManager.SUMMARY_NODES.STATIC_FILTERS){
    			setIcon(RunPHM.runphm.STATIC_DATA_FILTER_ICON);
    		}else if (obj instanceof DynamicDataFilterManager ||
    				obj == ObservedTagManager.SUMMARY_NODES.DYNAMIC_FILTERS){
    			setIcon(RunPHM.runphm.DYNAMIC_DATA_FILTER_ICON);
    		}else if (obj instanceof PredictiveModelManager ||
    				obj == ObservedTagManager.SUMMARY_NODES.PREDICTIVE_MODELS){
    			setIcon(RunPHM.runphm.PREDICTIVE_MODEL_ICON);
    		}else if (obj instanceof FaultDetectorManager ||
    				obj instanceof RULFaultDetectorManager	||
    				obj == ObservedTagManager.SUMMARY_NODES.FAULT_DETECTORS){
    			setIcon(RunPHM.runphm.FAULT_DETECTOR_ICON);
    		}else if (obj instanceof DecisionExpertManager){
    			setIcon(RunPHM.runphm.DIAGNOSIS_ICON);
    		}else if (obj instanceof DecisionNode){
    			setIcon(RunPHM.runphm.DIAGNOSIS_NODE_ICON);
    		}else if (obj instanceof FaultNode){
    			setIcon(RunPHM.runphm.FAULT_DETECTOR_ICON);
    		}else if (obj instanceof UCond){
    			setIcon(RunPHM.runphm.UCOND_ICON);
    		}else if (obj == ObservedTagManager.SUMMARY_NODES.DEGRADATION_SIGNALS ||
    				  obj instanceof DegradationSignalManager){
    			setIcon(RunPHM.runphm.DEGRADATION_ICON);
    		}else if (obj instanceof PrognosticModelManager){
    			setIcon(RunPHM.runphm.PROGNOSE_ICON);
    		}

    		return this;
    	}

    }

	class ModelTreeSelectionListener implements TreeSelectionListener{

		public void valueChanged(TreeSelectionEvent e){
			// The lead path is null when the selection is cleared, and then the properties panel
			// is left unchanged.
			TreePath path = e.getNewLeadSelectionPath();
			if (path == null) return;
			TreeNode tNode = (TreeNode)path.getLastPathComponent();
			ExplorerPane.this.updatePropertiesPanel(tNode);
		}

	}

	class ModelTreeSelectionModel extends DefaultTreeSelectionModel{

		public void setSelectionPaths(TreePath[] paths){
			// A mixed set is not selected; those paths are instead removed from any existing
			// selection.
			if (canPathsBeAdded(paths)){
				super.setSelectionPaths(paths);
			}else
				super.removeSelectionPaths(paths);
		}

		public void addSelectionPaths(TreePath[] paths){
			// The existing selection already passed this rule, so checking the new paths together
			// with its first path is enough. Only discontiguous mode is checked.
			if (paths!=null && paths.length>0 && getSelectionMode()==TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION){
				TreePath[] oldPaths = getSelectionPaths();
				if (oldPaths!=null && oldPaths.length>0){
					TreePath[] newPaths = new TreePath[paths.length+1];
					System.arraycopy(paths, 0, newPaths, 0, paths.length);
					newPaths[paths.length]=oldPaths[0];
					// A mixed addition is dropped silently and the current selection stays as it
					// was.
					if (!canPathsBeAdded(newPaths)) return;
				}
			}
			super.addSelectionPaths(paths);
		}

		/**
		 * Sets of zero or one path are always accepted. Larger sets must all end in
		 * DefaultMutableTreeNodes whose user objects have exactly the same class; a subclass
		 * counts as different.
		 */
		protected boolean canPathsBeAdded(TreePath[] paths){
			Class<?> firstClass = null;
			if (paths!=null && paths.length>1){
				//check if they are all DefaultMutableTreeNodes with user objects of the same class
				for (TreePath path : paths){
					TreeNode node = (TreeNode) path.getLastPathComponent();
					if (!(node instanceof DefaultMutableTreeNode) ){//they all must have a user object
						return false;
					}else{
						if (firstClass == null){
							firstClass = ((DefaultMutableTreeNode)node).getUserObject().getClass();
						}else{
							Class<?> otherClass = ((DefaultMutableTreeNode)node).getUserObject().getClass();
							if (!otherClass.equals(firstClass))
								return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Nodes that are not DefaultMutableTreeNodes are skipped, and an empty list is returned
		 * when nothing is selected.
		 */
		public ArrayList<Object> getCurrentSelectedUserObjects(){
			ArrayList<Object> userObjects = new ArrayList<Object>();
			TreePath[] paths = this.getSelectionPaths();
			if (paths!=null) for (TreePath path : paths){
				TreeNode node = (TreeNode) path.getLastPathComponent();
				if (node instanceof DefaultMutableTreeNode)
					userObjects.add(((DefaultMutableTreeNode) node).getUserObject());
			}
			userObjects.trimToSize();
			return userObjects;
		}

		public boolean isMultiSelect(){
			return (this.getSelectionCount()>1);
		}

	}

}
