/*
 * Declares one method for registering a WizardListener with an implementer.
 */
package com.solralia.wizard.gui;

public interface WizardPanel
{
    public void addWizardListener(WizardListener listener);
}
