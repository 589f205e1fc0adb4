package com.solralia.gui;

import com.solralia.gui.utils.CurrentElement;
import com.solralia.model.CorrelationExec;
import com.solralia.model.MonitorExecThread;
import com.solralia.model.ProfileExecThread;
import com.solralia.model.PrognosticModelTrainExec;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticCalibrationExecThread;
import com.solralia.model.StatisticsExec;
import com.solralia.model.TestExecThread;
import com.solralia.model.UncertaintyAnalysisExecThread;
import com.solralia.model.UpdateTrainExecThread;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Abstract Class extended by all Editors so that they can expose an Element
 * property and get notified when the element changes, and also, to make sure,
 * changes saved when the editor is closed.
 *
 * @param <E> Element type, which should be a model object, to be edited in the
 * editor panel.
 */
public abstract class EditorPanel<E> extends JPanel implements CurrentElement<E> {

    /**
     * Element being edited in panel.
     */
    private E element;
    /**
     * Handler to get notificators when changes are saved/cancelled for
     * main editor.
     */
    private EditorPanelHandler editorHandler;

    /**
     * Construct a Generic Editor panel of type E. The panel creates a handler,
     * to receive messages from subclasses through closeEditor after changes in
     * element are saved or discarded. Once the editorHandler is informed
     * appropriate action is taken.
     *
     * @param hdlr object giving display layout and handling redraw after
     * closing editor.
     */
    public EditorPanel(EditorPanelHandler hdlr) {
        // Panels start hidden and with no element; they stay hidden until a caller makes them
        // visible.
        setVisible(false);
        // The handler is stored as given. exitEditor calls it without a null check, so a panel
        // that can be exited needs a non-null handler.
        editorHandler = hdlr;
        element = null;
    }

    /**
     * Set the element being edited in the editor.
     *
     * @param elementIn element being edited in the editor.
     * @throws Exception if element could not be set properly.
     */
    public void setElement(E elementIn) throws Exception {
        // The base class only stores the reference. The throws clause lets overriding editors
        // populate their fields and reject an element they cannot show.
        element = elementIn;
    }

    /**
     * Returns the element being edited in the editor.
     *
     * @return the element being edited in the editor.
     */
    public E getElement() {
        return element;
    }

    /**
     * Update changes made to element properties and return true if no errors
     * were encountered.
     *
     * @return true if no errors were encountered in saving changes and cleanly
     * closing editor, false otherwise.
     */
    public abstract boolean closeEditor();

    /**
     * Method called from Subclass after all sanity checks specified by subclass
     * are completed to prevent edition of element being viewed. This method
     * throws an exception if an element can't be edited because other threads
     * are presently running over the element being changed (and there might be
     * a possibility of conflicts).
     *
     * @throws Exception if element edited would cause conflict with other
     * threads.
     */
    public static void elementChanged() throws Exception {
        // The check reads the global thread registry, not this panel's element. It returns
        // normally only when none of the nine thread kinds below is registered. The kinds are
        // checked in fixed order and the first one found throws, so the message names only that
        // kind even if several are running.
        ArrayList<Thread> threads = RunPHM.runphm.getThreadReg().getElements(StaticCalibrationExecThread.class);
        if (threads.size() > 0) {
            throw new Exception("Static Calibration in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(PrognosticModelTrainExec.class);
        if (threads.size() > 0) {
            throw new Exception("Prognostic Model Calibration in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(ProfileExecThread.class);
        if (threads.size() > 0) {
            throw new Exception("Profiling in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(TestExecThread.class);
        if (threads.size() > 0) {
            throw new Exception("Testing in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(MonitorExecThread.class);
        if (threads.size() > 0) {
            throw new Exception("Monitoring in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(UpdateTrainExecThread.class);
        if (threads.size() > 0) {
            throw new Exception("Calibration Update in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(UncertaintyAnalysisExecThread.class);
        if (threads.size() > 0) {
            throw new Exception("Uncertainty Analysis in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(CorrelationExec.class);
        if (threads.size() > 0) {
            throw new Exception("Correlation Analysis in progress.");
        }

        threads = RunPHM.runphm.getThreadReg().getElements(StatisticsExec.class);
        if (threads.size() > 0) {
            throw new Exception("Statistical Analysis in progress.");
        }
    }

    /**
     * Editor user has chosen the option to cancel editing/ save changes. Pass
     * this message on to editor handler, who can take appropriate action based
     * on decisions taken by involked subclass editor.
     */
    public void exitEditor() {
        // Passing this lets one handler serve several panels and tell which one closed.
        editorHandler.closeEditorPanel(this);
    }

    /**
     * Responsible for handling Editor classifying messages from panel. A single
     * panel can be involked to handle different types of elements.
     */
    public static interface EditorPanelHandler {

        /**
         * Handles edition messages posted from a Panel after user decides to
         * cancel or save changes to a given element.
         *
         * @param panel the panel post the message, and for which action on the
         * result should be checked.
         */
        public void closeEditorPanel(EditorPanel<?> panel);
    }
}
