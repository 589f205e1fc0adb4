package com.solralia.gui;
import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.FaultDetector;
import com.solralia.core.HybridParamPredictiveModel;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener, EditorPanel.EditorPanelHandler {
    //File of XML schema to validate wizard model documents
    public static final File XML_SCHEMA_FILE = UserToolkit.getCanonicalFile("DDXMLSchema.xsd");

    
    /** 
     * Create model from wizard
     */ 
    public synchronized void createModelFromWizard(File docFile) {
        // The window is shown even when no document is given. Because the method is synchronized,
        // concurrent wizard imports into this window run one after another.
        if (!isShowing()) {
            setVisible(true);
        }
        if (docFile == null) {
            return;
        }
        if (!docFile.exists()) {
            ErrorDialog.showErrorDialog(this, "Wizard Model Error", "XML document file is unavailable");
            return;
        }
        if (XML_SCHEMA_FILE == null || !XML_SCHEMA_FILE.exists()) {
            ErrorDialog.showErrorDialog(this, "Wizard Model Error", "XML schema file is unavailable");
            return;
        }
        
        // The import proceeds only if createModel() reports success. Everything below fills the
        // project returned by getElement().
        if (!createModel()) {
            return;
        }
        
        try {
            Document doc = UserToolkit.getDocNode(docFile, XML_SCHEMA_FILE);
            NodeList modelList = doc.getElementsByTagName(XMLKeyword.MODEL.key);
            // Only the first model element is used; any further ones are ignored.
            if (modelList.getLength() < 1) {
                throw new Exception("No project found");
            }
            Node modelNode = modelList.item(0);
            
            //Calibration data sets
            Node trainDSetListNode = UserToolkit.getChildNode(modelNode, XMLKeyword.TRAIN_DATA_SETS.key);
            ArrayList<Node> trainDSetNodes;
            // A missing list element means no calibration data sets, not an error. The same holds
            // for monitoring data sets and correlation models.
            if (trainDSetListNode != null) {
                trainDSetNodes = UserToolkit.getChildElements(trainDSetListNode);
            } else {
                trainDSetNodes = new ArrayList<Node>();
            }
            OfflineDataSetManager offDSetMngr = getElement().getOfflineDataSetManager();
            for (Node trainDSetNode : trainDSetNodes) {
                Node trainDSetNameNode = UserToolkit.getTextNode(trainDSetNode, XMLKeyword.TRAIN_DATA_SET_NAME.key);
                String offDSetName = "";
                // The name is trimmed inside the condition. A missing node or a name that is blank
                // after trimming aborts the whole import.
                if ((trainDSetNameNode == null) || ((offDSetName = trainDSetNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing calibration data set name");
                }
                OfflineDataSet offDSet = new OfflineDataSet();
                // The stored name comes from generateName, so it can differ from the name in the
                // document.
                offDSet.setName(offDSetMngr.generateName(offDSetName));
                Node offReaderListNode = UserToolkit.getChildNode(trainDSetNode, XMLKeyword.READERS.key);
                // The readers element is required but may be empty, which yields a data set with
                // no readers.
                if (offReaderListNode == null) {
                    throw new Exception("Missing calibration data set readers");
                }
                // The data set is added and announced before its readers are read. A failing
                // reader therefore aborts with the set already in the manager.
                offDSetMngr.addElement(offDSet);
                RunPHM.runphm.projectChanged(offDSet);
                ArrayList<Node> offReaderNodes = UserToolkit.getChildElements(offReaderListNode);
                for (Node offReaderNode : offReaderNodes) {
                    Node offReaderTypeNameNode = UserToolkit.getTextNode(offReaderNode, XMLKeyword.TYPE.key);
                    String offReaderTypeName = "";
                    if ((offReaderTypeNameNode == null) || ((offReaderTypeName = offReaderTypeNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing offline reader type");
                    }
                    OfflineDataReader offReader = OfflineDataSet.newInstance(offReaderTypeName);
                    // Readers are named from their type name, not from any name in the document.
                    offReader.setName(offDSet.generateName(offReaderTypeName));
                    offDSet.addElement(offReader);
                    updateProjectFileDir(offReader);
                    RunPHM.runphm.projectChanged(offReader);
                    // Parameters and stream bindings are applied only after the reader is in its
                    // data set and has been announced.
                    setParameters(offReader, offReaderNode);
                    setStreamBindings(offDSet, offReader, offReaderNode);
                }
            }

            //Monitoring data sets
            Node monitorDSetListNode = UserToolkit.getChildNode(modelNode, XMLKeyword.MONITOR_DATA_SETS.key);
            ArrayList<Node> monitorDSetNodes;
            if (monitorDSetListNode != null) {
                monitorDSetNodes = UserToolkit.getChildElements(monitorDSetListNode);
            } else {
                monitorDSetNodes = new ArrayList<Node>();
            }
            OnlineDataSetManager onDSetMngr = getElement().getOnlineDataSetManager();
            for (Node monitorDSetNode : monitorDSetNodes) {
                Node monitorDSetNameNode = UserToolkit.getTextNode(monitorDSetNode, XMLKeyword.MONITOR_DATA_SET_NAME.key);
                String onDSetName = "";
                if ((monitorDSetNameNode == null) || ((onDSetName = monitorDSetNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing monitoring data set name");
                }
                OnlineDataSet onDSet = new OnlineDataSet();
                onDSet.setName(onDSetMngr.generateName(onDSetName));
                Node onReaderListNode = UserToolkit.getChildNode(monitorDSetNode, XMLKeyword.READERS.key);
                if (onReaderListNode == null) {
                    throw new Exception("Missing monitoring data set readers");
                }
                // The monitoring side follows the same order as calibration: add and announce the
                // set, then build its readers.
                onDSetMngr.addElement(onDSet);
                RunPHM.runphm.projectChanged(onDSet);
                ArrayList<Node> onReaderNodes = UserToolkit.getChildElements(onReaderListNode);
                for (Node onReaderNode : onReaderNodes) {
                    Node onReaderTypeNameNode = UserToolkit.getTextNode(onReaderNode, XMLKeyword.TYPE.key);
                    String onReaderTypeName = "";
                    if ((onReaderTypeNameNode == null) || ((onReaderTypeName = onReaderTypeNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing online reader type");
                    }
                    OnlineDataReader onReader = OnlineDataSet.newInstance(onReaderTypeName);
                    onReader.setName(onDSet.generateName(onReaderTypeName));
                    onDSet.addElement(onReader);
                    updateProjectFileDir(onReader);
                    RunPHM.runphm.projectChanged(onReader);
                    setParameters(onReader, onReaderNode);
                    setStreamBindings(onDSet, onReader, onReaderNode);
                }
            }

            //Correlation models
            Node corrModelListNode = UserToolkit.getChildNode(modelNode, XMLKeyword.CORR_MODELS.key);
            ArrayList<Node> corrModelNodes;
            if (corrModelListNode != null) {
                corrModelNodes = UserToolkit.getChildElements(corrModelListNode);
            } else {
                corrModelNodes = new ArrayList<Node>();
            }
            CorrelationModelManager corrModelMngr = getElement().getCorrModelManager();
            for (Node corrModelNode : corrModelNodes) {
                Node corrModelNameNode = UserToolkit.getTextNode(corrModelNode, XMLKeyword.CORR_MODEL_NAME.key);
                String corrModelName = "";
                if ((corrModelNameNode == null) || ((corrModelName = corrModelNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing correlation model name");
                }
                Node phaseDetNode = UserToolkit.getChildNode(corrModelNode, XMLKeyword.PHASE_DET.key);
                if (phaseDetNode == null) {
                    throw new Exception("Missing phase determiner");
                }
                Node phaseDetTypeNameNode = UserToolkit.getTextNode(phaseDetNode, XMLKeyword.PHASE_DET_TYPE.key);
                String phaseDetTypeName = "";
                if ((phaseDetTypeNameNode == null) || ((phaseDetTypeName = phaseDetTypeNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing phase determiner type");
                }
                // The correlation model is built from the phase determiner type, and its phases
                // are then read from getPhaseManager().
                CorrelationModel corrModel = new CorrelationModel(phaseDetTypeName);
                corrModel.setName(corrModelMngr.generateName(corrModelName));
                corrModelMngr.addElement(corrModel);
                RunPHM.runphm.projectChanged(corrModel);
                // Tags are resolved against the project-wide tag manager, while the signals
                // created from them belong to this correlation model.
                ObservedTagManager obsTagMngr = getElement().getObsTagManager();
                ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                Node obsTagListNode = UserToolkit.getChildNode(corrModelNode, XMLKeyword.OBS_TAGS.key);
                if (obsTagListNode == null) {
                    throw new Exception("Missing correlation model input signals");
                }
                ArrayList<Node> obsTagNodes = UserToolkit.getChildElements(obsTagListNode);
                for (Node obsTagNode : obsTagNodes) {
                    Node obsTagNameNode = UserToolkit.getTextNode(obsTagNode, XMLKeyword.TAG.key);
                    String obsTagName = "";
                    if ((obsTagNameNode == null) || ((obsTagName = obsTagNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing observed tag");
                    }
                    ObservedTag obsTag = obsTagMngr.getElement(obsTagName);
                    if (obsTag == null) {
                        // An unknown tag name aborts the whole import.
                        throw new Exception("Missing observed tag " + obsTagName);
                    }
                    ObservedSignal obsSig = obsSigMngr.createObservedSignal(obsTag);
                    obsSigMngr.addElement(obsSig);
                }
                // A single change notification covers all observed signals added above.
                RunPHM.runphm.projectChanged(obsSigMngr);
                PhaseDeterminer phaseDet = corrModel.getPhaseManager().getPhaseDet();
                // Parameters are set before the input signals are assigned.
                setParameters(phaseDet, phaseDetNode);
                Node phaseDetObsTagListNode = UserToolkit.getChildNode(phaseDetNode, XMLKeyword.OBS_TAGS.key);
                // Phase determiner inputs are optional; without the element, setInputSignals is
                // not called.
                if (phaseDetObsTagListNode != null) {
                    ArrayList<Node> phaseDetObsTagNodes = UserToolkit.getChildElements(phaseDetObsTagListNode);
                    ArrayList<Signal> phaseDetObsSigs = new ArrayList<Signal>();
                    for (Node phaseDetObsTagNode : phaseDetObsTagNodes) {
                        Node phaseDetObsTagNameNode = UserToolkit.getTextNode(phaseDetObsTagNode, XMLKeyword.TAG.key);
                        String phaseDetObsTagName = "";
                        if ((phaseDetObsTagNameNode == null) || ((phaseDetObsTagName = phaseDetObsTagNameNode.getNodeValue().trim()).length() < 1)) {
                            throw new Exception("Missing phase determiner tag name");
                        }
                        ObservedTag phaseDetObsTag = obsTagMngr.getElement(phaseDetObsTagName);
                        if (phaseDetObsTag == null) {
                            throw new Exception("Missing phase determiner tag " + phaseDetObsTagName);
                        }
                        // A tag known to the project but not among this correlation model's
                        // observed signals matches nothing here. It is skipped without error and
                        // adds no input.
                        for (ObservedSignal obsSig : obsSigMngr.getElements()) {
                            if (!obsSig.getTag().equals(phaseDetObsTag)) {
                                continue;
                            }
                            ArrayList<String> inParamNames = phaseDet.getInputParamNames();
                            // The type check is positional: the n-th collected signal is checked
                            // against the n-th input parameter name. Signals beyond the parameter
                            // count are added unchecked.
                            if (((phaseDetObsSigs.size() < inParamNames.size())) && 
                                    (!phaseDet.isCompatibleInputType(obsSig.getTag().getDataType(), inParamNames.get(phaseDetObsSigs.size())))) {
                                throw new Exception("Incompatible data type for phase determiner tag " + phaseDetObsTag.getName());
                            }
                            // Input order follows the order of tags in the document.
                            phaseDetObsSigs.add(obsSig);
                            break;
                        }
                    }
                    phaseDet.setInputSignals(phaseDetObsSigs);
                }
                
                Node phaseListNode = UserToolkit.getChildNode(corrModelNode, XMLKeyword.PHASES.key);
                if (phaseListNode == null) {
                    throw new Exception("Missing phases");
                }
                // Starts as every phase of the correlation model. Each phase named in the document
                // is removed, and the rest are disabled at the end of the loop. Named phases are
                // not explicitly enabled.
                ArrayList<Phase> disabledPhases = corrModel.getPhaseManager().getElements();
                ArrayList<Node> phaseNodes = UserToolkit.getChildElements(phaseListNode);
                for (Node phaseNode : phaseNodes) {
                    Node phaseNameNode = UserToolkit.getTextNode(phaseNode, XMLKeyword.PHASE_NAME.key);
                    String phaseName = "";
                    if ((phaseNameNode == null) || ((phaseName = phaseNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing phase name");
                    }
                    Phase phase = corrModel.getPhaseManager().getElement(phaseName);
                    if (disabledPhases.contains(phase)) {
                        disabledPhases.remove(phase);
                    }
                    PredictiveModelManager predModelMngr = phase.getPredModelManager();
                    
                    //Predictive models
                    Node predModelListNode = UserToolkit.getChildNode(phaseNode, XMLKeyword.PRED_MODELS.key);
                    if (predModelListNode != null) {
                        ArrayList<Node> predModelNodes = UserToolkit.getChildElements(predModelListNode);
                        for (Node predModelNode : predModelNodes) {
                            Node predModelNameNode = UserToolkit.getTextNode(predModelNode, XMLKeyword.PRED_MODEL_NAME.key);
                            String predModelName = "";
                            if ((predModelNameNode == null) || ((predModelName = predModelNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing predictive model name");
                            }
                            Node predModelTypeNameNode = UserToolkit.getTextNode(predModelNode, XMLKeyword.PRED_MODEL_TYPE.key);
                            String predModelTypeName = "";
                            if ((predModelTypeNameNode == null) || ((predModelTypeName = predModelTypeNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing predictive model type");
                            }
                            // The instance is created from the type name. Its parameters are set
                            // before its inputs, and it is added to the manager only after the
                            // inputs are set.
                            PredictiveModel predModel = PredictiveModelManager.newInstance(predModelTypeName);
                            predModel.setName(predModelMngr.generateName(predModelName));
                            setParameters(predModel, predModelNode);
                            Node predModelObsTagListNode = UserToolkit.getChildNode(predModelNode, XMLKeyword.OBS_TAGS.key);
                            if (predModelObsTagListNode != null) {
                                ArrayList<Node> predModelObsTagNodes = UserToolkit.getChildElements(predModelObsTagListNode);
                                ArrayList<Signal> predModelObsSigs = new ArrayList<Signal>();
                                BoundParamPredictiveModel bPredModel = null;
                                UnboundParamPredictiveModel uPredModel = null;
                                HybridParamPredictiveModel hPredModel = null;
                                // Only these three kinds receive input signals. For any other
                                // predictive model type the tags are still looked up and
                                // collected, but never assigned.
                                if (predModel instanceof BoundParamPredictiveModel) {
                                    bPredModel = (BoundParamPredictiveModel) predModel;
                                } else if (predModel instanceof UnboundParamPredictiveModel) {
                                    uPredModel = (UnboundParamPredictiveModel) predModel;
                                } else if (predModel instanceof HybridParamPredictiveModel) {
                                    hPredModel = (HybridParamPredictiveModel) predModel;
                                }
                                for (Node predModelObsTagNode : predModelObsTagNodes) {
                                    Node predModelObsTagNameNode = UserToolkit.getTextNode(predModelObsTagNode, XMLKeyword.TAG.key);
                                    String predModelObsTagName = "";
                                    if ((predModelObsTagNameNode == null) || ((predModelObsTagName = predModelObsTagNameNode.getNodeValue().trim()).length() < 1)) {
                                        throw new Exception("Missing predictive model tag name");
                                    }
                                    ObservedTag predModelObsTag = obsTagMngr.getElement(predModelObsTagName);
                                    if (predModelObsTag == null) {
                                        throw new Exception("Missing predictive model tag " + predModelObsTagName);
                                    }
                                    for (ObservedSignal obsSig : obsSigMngr.getElements()) {
                                        if (!obsSig.getTag().equals(predModelObsTag)) {
                                            continue;
                                        }
                                        if (bPredModel != null) {
                                            ArrayList<String> inParamNames = bPredModel.getInputParamNames();
                                            if (((predModelObsSigs.size() < inParamNames.size())) && 
                                                    (!bPredModel.isCompatibleInputType(obsSig.getTag().getDataType(), inParamNames.get(predModelObsSigs.size())))) {
                                                throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                            }
                                        } else if (uPredModel != null) {
                                            // Unbound models accept any number of inputs, each
                                            // checked against a single type rule with no parameter
                                            // name.
                                            if (!uPredModel.isCompatibleInputType(obsSig.getTag().getDataType())) {
                                                throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                            }
                                        } else if (hPredModel != null) {
                                            // Hybrid models split the tags by position. With 2
                                            // bound parameter names and 5 tags, tags 1 and 2 are
                                            // checked against the bound parameter of the same
                                            // index, and tags 3 to 5 are each checked as unbound
                                            // input.
                                            ArrayList<String> bInParamNames = hPredModel.getBoundInputParamNames();
                                            if (predModelObsSigs.size() < bInParamNames.size()) {
                                                if (!hPredModel.isCompatibleBoundInputType(obsSig.getTag().getDataType(), bInParamNames.get(predModelObsSigs.size()))) {
                                                    throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                                }
                                            } else  if (!hPredModel.isCompatibleUnboundInputType(obsSig.getTag().getDataType())) {
                                                throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                            }
                                        }
                                        predModelObsSigs.add(obsSig);
                                        break;
                                    }
                                }
                                if (bPredModel != null) {
                                    bPredModel.setInputSignals(predModelObsSigs);
                                } else if (uPredModel != null) {
                                    uPredModel.setInputSignals(predModelObsSigs);
                                } else if (hPredModel != null) {
                                    ArrayList<Signal> bInSigs = new ArrayList<Signal>();
                                    int boundInSigSize = hPredModel.getBoundInputParamNames().size();
                                    // predModelObsSigs must hold at least boundInSigSize signals.
                                    // Otherwise get(j) throws, and the catch at the end of the
                                    // method reports the failure.
                                    for (int j = 0; j < boundInSigSize; j ++) {
                                        bInSigs.add(predModelObsSigs.get(j));
                                    }
                                    hPredModel.setBoundInputSignals(bInSigs);
                                    ArrayList<Signal> uInSigs = new ArrayList<Signal>();
                                    for (int j = boundInSigSize; j < predModelObsSigs.size(); j ++) {
                                        uInSigs.add(predModelObsSigs.get(j));
                                    }
                                    hPredModel.setUnboundInputSignals(uInSigs);
                                }
                            }
                            // The model is added only after its inputs are set.
                            predModelMngr.addElement(predModel);
                            updateProjectFileDir(predModel);
                            RunPHM.runphm.projectChanged(predModel);
                        }
                    }
                    
                    //Fault detectors
                    Node faultDetListNode = UserToolkit.getChildNode(phaseNode, XMLKeyword.FAULT_DETS.key);
                    // Fault detectors are read after every predictive model of this phase has been
                    // added. This lets them name predicted or residual signals of those models.
                    // Only this phase's managers are searched.
                    if (faultDetListNode != null) {
                        FaultDetectorManager faultDetMngr = phase.getFaultDetManager();
                        ArrayList<Node> faultDetNodes = UserToolkit.getChildElements(faultDetListNode);
                        for (Node faultDetNode : faultDetNodes) {
                            Node faultDetNameNode = UserToolkit.getTextNode(faultDetNode, XMLKeyword.FAULT_DET_NAME.key);
                            String faultDetName = "";
                            if ((faultDetNameNode == null) || ((faultDetName = faultDetNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing fault detector name");
                            }
                            Node faultDetTypeNameNode = UserToolkit.getTextNode(faultDetNode, XMLKeyword.FAULT_DET_TYPE.key);
                            String faultDetTypeName = "";
                            if ((faultDetTypeNameNode == null) || ((faultDetTypeName = faultDetTypeNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing fault detector type");
                            }
                            FaultDetector faultDet = FaultDetectorManager.newInstance(faultDetTypeName);
                            faultDet.setName(faultDetMngr.generateName(faultDetName));
                            setParameters(faultDet, faultDetNode);
                            // The signal is required, and its name is matched exactly without
                            // trimming on the signal side.
                            Node faultDetSigNameNode = UserToolkit.getTextNode(faultDetNode, XMLKeyword.FAULT_DET_SIG.key);
                            String faultDetSigName = "";
                            if ((faultDetSigNameNode == null) || ((faultDetSigName = faultDetSigNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing fault detector signal name");
                            }
                            //Look the signal up among observed, then predicted, then residual signals
                            Signal faultDetSig = null;
                            for (ObservedSignal obsSig : obsSigMngr.getElements()) {
                                // Observed signals are matched by the text of their tag.
                                if (faultDetSigName.equals(obsSig.getTag().toString())) {
                                    faultDetSig = obsSig;
                                    break;
                                }
                            }
                            if (faultDetSig == null) {
                                for (PredictedSignal predSig : predModelMngr.getPredSignalManager().getElements()) {
                                    // Predicted signals are matched as "<model>.<tag>" and
                                    // residuals as "<model>.<tag>_R". For model "M1" and tag "T3"
                                    // these are "M1.T3" and "M1.T3_R". Observed signals are tried
                                    // first, so a name matching both resolves to the observed one.
                                    if (faultDetSigName.equals(predSig.getPredictiveModel().toString() + "." + predSig.getTag())) {
                                        faultDetSig = predSig;
                                        break;
                                    }
                                }
                            }
                            if (faultDetSig == null) {
                                for (ResidualSignal resSig : predModelMngr.getResSignalManager().getElements()) {
                                    if (faultDetSigName.equals(resSig.getPredictiveModel().toString() + "." + resSig.getTag() + "_R")) {
                                        faultDetSig = resSig;
                                        break;
                                    }
                                }
                            }
                            if (faultDetSig == null) {
                                throw new Exception("Missing fault detector signal " + faultDetSigName);
                            }
                            faultDet.setInputSignal(faultDetSig);
                            faultDetMngr.addElement(faultDet);
                            updateProjectFileDir(faultDet);
                            RunPHM.runphm.projectChanged(faultDet);
                        }
                    }
                }
                // Phases left out of the document are disabled, with one notification each.
                for (Phase phase : disabledPhases) {
                    phase.setEnabled(false);
                    RunPHM.runphm.projectChanged(phase);
                }
            }
            
            //Save project
            Node modelNameNode = UserToolkit.getTextNode(modelNode, XMLKeyword.MODEL_NAME.key);
            // Unlike the other names, the model name is not trimmed.
            String modelName = modelNameNode.getNodeValue();
            File projectDir = new File(ApplicOptions.getProjectDirPath(), "");
            File modelFileDir = new File(ApplicOptions.getProjectDirPath(), modelName);
            File modelFile = new File(modelFileDir, modelName + ".svm");
            // Both the folder and the .svm file must resolve inside the project directory. A name
            // such as "../other" resolves outside it and is rejected before anything is created on
            // disk.
            if (!isInsideDir(projectDir, modelFileDir) || !isInsideDir(projectDir, modelFile)) {
                throw new Exception("Invalid model name " + modelName);
            }
            if (!modelFileDir.exists()) {
                // mkdir creates only the last folder, so the project directory must already exist.
                // Its result is not checked before saving.
                modelFileDir.mkdir();
            }
            saveModel(modelFile, null, null);
        } catch (Throwable th) {
            // Any Throwable, including runtime errors from malformed content, leads to
            // createModel() being called again before the message is shown. This is the same call
            // that prepared the model before parsing.
            createModel();
            ErrorDialog.showErrorDialog(this, "Unable to create wizard model", th);
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test. The
     * separator is appended so that a base of "/proj" accepts "/proj/a" but not "/projX/a". An
     * IOException from canonicalisation propagates to the caller's catch.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

}
