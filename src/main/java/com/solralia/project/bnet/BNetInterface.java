/*
 * Contract for a belief network backend: BNet builds it once per run, then each step retracts
 * findings, enters fault node findings and reads beliefs for decision node states, and finally
 * destroys it.
 */
package com.solralia.project.bnet;

import com.solralia.core.DiagnosticModelException;

public interface BNetInterface
{
    public void buildBNet(BNet bbn) throws DiagnosticModelException;
    public void destroyBNet() throws DiagnosticModelException;
    public void retractFindings();
    public void enterFinding(FaultNode fNode, String stateName) throws DiagnosticModelException;
    public float getBelief(DecisionNode dNode, String stateName) throws DiagnosticModelException;
    public void exportToFile(String fileName) throws DiagnosticModelException;
}
