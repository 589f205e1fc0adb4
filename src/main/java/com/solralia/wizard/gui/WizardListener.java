/*
 * Declares a single no-argument callback, wizardClosed, that implementers supply.
 */
package com.solralia.wizard.gui;

public interface WizardListener
{
   public void wizardClosed();
}
