package com.solralia.gui;

import com.solralia.core.DynamicDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.Project;

/**
 * Panel for the display and edition of the attributes details of a given dynamic data filter element.
 *
 *
 */
@SuppressWarnings("serial")
public class DynamicDataFilterEditorPanel extends DataFilterEditorPanel<DynamicDataFilter> implements ProjectAccessingListener {

	public DynamicDataFilterEditorPanel(DesignWindow designWinIn) {
		super(designWinIn);
		// The topic string must match a help topic name exactly for the button to open it.
		HTMLHelp.enableHelpOnButton(helpButton, "Configuring Dynamic Filters");
	}

	/**
     * Notifies this element that the project has been opened.
     *
     * @param model the opened project
     * @throws Exception if something goes wrong during the initialization of this component
     */
	@Override
	public void projectOpened(Project model) throws Exception {

	}

    /**
     * Notifies this element that the project has been closed.
     *
     * @param model the closed project
     * @throws Exception if something goes wrong during "closing" operation of this component
     */
	@Override
	public void projectClosed(Project model) throws Exception {

	}

    /**
     * Notifies this element that the current project has changed.
     *
     * @param source the changed element
     * @throws Exception if something goes wrong during updating this element to changes in the source
     */
	@Override
	public void projectChanged(Object source) throws Exception {
		 // if source is a correlation model manager or one of its models
		if (source instanceof CorrelationModelManager || source instanceof CorrelationModel) {
			// In this branch a matching manager leads to no refresh. Only a vanished parent
			// manager has an effect, by closing the panel.
			CorrelationModelManager sourceCorrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, source);
			// If no owning manager can be resolved for the source, the event is ignored.
			if (sourceCorrModelMngr == null) {
				return;
			}

			// if no new filter manager
			if (getNewDataFilterManager() == null) {
				// get current filter's parent model manager
				CorrelationModelManager corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, getElement());
				// if current parent model manager is removed or something, move on
				if (corrModelMngr == null || corrModelMngr != sourceCorrModelMngr) {
					// disconnect element if the parent manager has been removed
					if (corrModelMngr == null) {
						// The edited element's manager no longer resolves, so the panel
						// disconnects.
						exit();
					}
					return;
				}

			}
			// if there's a new filter manager, use that instead
			else {
				// get current filter's parent model manager
				CorrelationModelManager corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, getNewDataFilterManager());
				// if current parent model manager is removed or something, move on
				if (corrModelMngr == null || corrModelMngr != sourceCorrModelMngr) {
					// disconnect the element if its parent no longer exists, if this is a new element!
					if (corrModelMngr == null) {
						// A new element is judged by the manager it will be added to, not by its
						// own parents.
						exit();
					}
					return;
				}
			}

		}

		// if the source is a filter manager object
		else if (source instanceof DynamicDataFilterManager || source instanceof DynamicDataFilter) {
			// get manager that fired the event
			DynamicDataFilterManager sourceFilterMngr = UserToolkit.getParent(DynamicDataFilterManager.class, source);
			// ignore nulls...
			if (sourceFilterMngr == null) {
				// If the source resolves to no filter manager, there is nothing to compare
				// against.
				return;
			}

			// if when source has CHANGED (not added), i.e. no new filter manager exists
			if (getNewDataFilterManager() == null) {
				// get current filter's parent manager
				DynamicDataFilterManager filterMngr = UserToolkit.getParent(DynamicDataFilterManager.class, getElement());
				// if current parent mngr is removed or something OR the managers have nothing to do with each other, move on
				if (filterMngr == null || filterMngr != sourceFilterMngr) {
					// disconnect element if the parent manager has been removed
					if (filterMngr == null) {
						// The element's own manager is gone, so the panel disconnects.
						exit();
					}
					return;
				}
			}

			// if when source has ADDED (not changed), i.e. a new filter manager exists and matches the source!
			else {
				// if the source doesn't match my new filter manager, move on
				if (getNewDataFilterManager() != sourceFilterMngr) {
					// For a new element, only events from its target manager matter.
					return;
				}
				// the managers match in this case, but we also have to make sure the event wasn't a delete
				else {
					// if the model no longer contains this element, disconnect it
					if (!sourceFilterMngr.contains(getElement())) {
						// Once the managers match, the element must be contained in that manager.
						// Otherwise the panel exits without refreshing.
						exit();
						return;
					}
				}
			}

			// at this point, either the filter's parent manager has changed, or a new element has been
			// added to the filter's parent manager, represented by the new filter manager
			setElement(getElement());
		}


	}
}
