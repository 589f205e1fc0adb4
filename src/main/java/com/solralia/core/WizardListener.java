/*
 * Defines the callback that Wizard.wizardWindowClosed calls when a listener has been set.
 */
package com.solralia.core;

public interface WizardListener
{
  public void wizardWindowClosed();
}
