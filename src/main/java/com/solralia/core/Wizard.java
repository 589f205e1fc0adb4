/*
 * Serves as the base for wizards loaded by name from the plugin.wizard package. Subclasses open
 * the window, and the base holds a document file and the listener that wizardWindowClosed
 * notifies. newInstance upper-cases the name, resolves the class through UserToolkit and creates
 * an instance with the no-argument constructor. getTypeNames merges the built-in names with the
 * upper-cased directory names under DIRECTORY and keeps only the names that newInstance can
 * create.
 */
package com.solralia.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class Wizard 
{
  public static final String PACKAGE = "plugin.wizard";
  /**
   * Relative to the working directory: for example, ./plugin/wizard/ when the separator is '/'.
   */
  public static final String DIRECTORY = "." + File.separator + PACKAGE.replace('.', File.separatorChar) + File.separator;

  private File docFile;
  private WizardListener wizardListener;

  public final void setDocFile(File docFileIn)
  {
    docFile = docFileIn;
  }

  public final File getDocFile()
  {
    return docFile;
  }

  public final void setWizardListener(WizardListener wizardListenerIn)
  {
    wizardListener = wizardListenerIn;
  }

  public final WizardListener getWizardListener()
  {
    return wizardListener;
  }

  /**
   * Does nothing when no listener has been set.
   */
  public final void wizardWindowClosed()
  {
    if (wizardListener != null)
      wizardListener.wizardWindowClosed();
  }
  
  public abstract void openWizardWindow();

  public static Wizard newInstance(String typeName)
         throws ClassNotFoundException, InstantiationException, IllegalAccessException 
  {
    Class<?> clas;

    clas = UserToolkit.getClass(PACKAGE, typeName.toUpperCase());
    return (Wizard) clas.newInstance();
  }

  public static ArrayList<String> getTypeNames()
  {
    ArrayList<String> typeNames;
    ArrayList<String> inBuiltTypeNames;
    Wizard wizard;

    typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(DIRECTORY));
    inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.WIZARD);

    // Directory names already present are skipped. The rest are appended to the list returned by
    // getInbuiltTypes.
    for (String name : typeNames)
      if (!inBuiltTypeNames.contains(name))
        inBuiltTypeNames.add(name);

    // Drop every type that cannot be instantiated
    for (Iterator<String> iter = inBuiltTypeNames.iterator();
         iter.hasNext();)
    {
      String typeName = iter.next();

      try
      {
        // Each check creates a full instance, so every wizard's constructor runs while the names
        // are being listed.
        wizard = newInstance(typeName);

        if (wizard == null)
          throw new Exception();
      }
      catch (Throwable t)
      {
        // Any Throwable, including errors from class loading or from the constructor, removes the
        // name. Removing through the iterator keeps the loop valid.
        iter.remove();
      }
    }

    return inBuiltTypeNames;
  }
}
