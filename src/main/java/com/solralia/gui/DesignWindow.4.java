package com.solralia.gui;
import com.solralia.core.FixableException;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.datastore.DataStore;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.RecentFilePaths;
import com.solralia.utils.FileLockUtil;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import org.w3c.dom.Node;

public class DesignWindow
    extends EnvironmentWindow<Project>
    implements ProjectAccessingListener, EditorPanel.EditorPanelHandler
{

  private static final Logger
      log = Logger.getLogger(DesignWindow.class.getName());
  private boolean promptCommitChanges = false;

  private JSplitPane rightPane;
  private JTabbedPane rightTopPane, processPane;

  private boolean saved;
  private File currFile;
  private boolean writePwdRequired;

  // Applies single-value, authentication and multi-value parameters read from the
  // XML node to the object through its setter methods.
  private void setParameters(Object obj, Node node) throws Exception
  {
    Class<?> clazz = obj.getClass();

    Node singListNode = UserToolkit.getChildNode(node, XMLKeyword.PARAMS.key);
    if (singListNode != null)
    {
      ArrayList<Node> singNodes = UserToolkit.getChildElements(singListNode);
      for (Node singNode : singNodes)
      {
        Node paramNameNode = UserToolkit.getTextNode(singNode, XMLKeyword.NAME.key);
        String paramName = "";
        if (paramNameNode != null
            && (paramName = paramNameNode.getNodeValue().trim()).length() >= 1)
        {
          Node paramTypeNameNode = UserToolkit.getTextNode(singNode, XMLKeyword.VAL_TYPE.key);
          String paramTypeName = "";
          if (paramTypeNameNode != null
              && (paramTypeName = paramTypeNameNode.getNodeValue().trim()).length() >= 1)
          {
            // Primitive type names are resolved first; anything else has to be a class name
            // Class.forName can load.
            Class<?> paramType = UserToolkit.getPrimitiveClass(paramTypeName);
            if (paramType == null)
            {
              paramType = Class.forName(paramTypeName);
            }

            Node paramValNode = UserToolkit.getTextNode(singNode, XMLKeyword.VAL.key);
            String paramVal = "";
            if (paramValNode != null
                && (paramVal = paramValNode.getNodeValue().trim()).length() >= 1)
            {
              // The setter is tried first with the upper-cased first letter and then with the
              // lower-cased one. If neither exists with exactly this parameter type, the entry is
              // skipped and only logged at FINE.
              String methodName = "set" + Character.toUpperCase(paramName.charAt(0))
                  + paramName.substring(1);
              Method paramMethod;
              try
              {
                paramMethod = clazz.getMethod(methodName, new Class<?>[]{paramType});
              }
              catch (NoSuchMethodException e)
              {
                methodName = "set" + Character.toLowerCase(paramName.charAt(0))
                    + paramName.substring(1);
                try
                {
                  paramMethod = clazz.getMethod(methodName, new Class<?>[]{paramType});
                }
                catch (NoSuchMethodException ee)
                {
                  if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Missing method {0}", methodName);
                  continue;
                }
              }

              paramMethod.invoke(obj, UserToolkit.parseAs(paramVal, paramType));
            }
            else
              throw new Exception("Missing parameter value");
          }
          else
            throw new Exception("Missing parameter type");
        }
        else
          throw new Exception("Missing parameter name");
      }
    }

    Node authListNode = UserToolkit.getChildNode(node, XMLKeyword.AUTHS.key);
    if (authListNode != null)
    {
      ArrayList<Node> authNodes = UserToolkit.getChildElements(authListNode);
      for (Node authNode : authNodes)
      {
        Node paramNameNode = UserToolkit.getTextNode(authNode, XMLKeyword.NAME.key);
        String paramName = "";
        if (paramNameNode != null
            && (paramName = paramNameNode.getNodeValue().trim()).length() >= 1)
        {
          Node paramUserNameNode = UserToolkit.getTextNode(authNode, XMLKeyword.USER_NAME.key);
          String paramUserName = "";
          if (paramUserNameNode != null
              && (paramUserName = paramUserNameNode.getNodeValue().trim()).length() >= 1)
          {
            Node passwordNode = UserToolkit.getTextNode(authNode, XMLKeyword.USER_PWD.key);
            String password = "";
            if (passwordNode != null
                && (password = passwordNode.getNodeValue().trim()).length() >= 1)
            {
              String methodName = "set" + Character.toUpperCase(paramName.charAt(0))
                  + paramName.substring(1);
              Method paramMethod;
              try
              {
                paramMethod = clazz.getMethod(methodName,
                    new Class<?>[]{PasswordAuthentication.class});
              }
              catch (NoSuchMethodException e)
              {
                methodName = "set" + Character.toLowerCase(paramName.charAt(0))
                    + paramName.substring(1);
                try
                {
                  paramMethod = clazz.getMethod(methodName,
                      new Class<?>[]{PasswordAuthentication.class});
                }
                catch (NoSuchMethodException ee)
                {
                  if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Missing method {0}", methodName);
                  continue;
                }
              }

              // User name and password are trimmed, then joined with a comma into one string for
              // parseAs.
              paramMethod.invoke(obj, UserToolkit.parseAs(
                  paramUserName + "," + password,
                  PasswordAuthentication.class));
            }
            else
              throw new Exception("Missing authentication password");
          }
          else
            throw new Exception("Missing authentication user name");
        }
        else
          throw new Exception("Missing authentication parameter name");
      }
    }

    Node multListNode = UserToolkit.getChildNode(node, XMLKeyword.MULTI_VALS.key);
    if (multListNode != null)
    {
      ArrayList<Node> multNodes = UserToolkit.getChildElements(multListNode);

      for (Node multNode : multNodes)
      {
        Node paramNameNode = UserToolkit.getTextNode(multNode, XMLKeyword.NAME.key);
        String paramName = "";
        if (paramNameNode != null
            && (paramName = paramNameNode.getNodeValue().trim()).length() >= 1)
        {
          Node paramTypeNameNode = UserToolkit.getTextNode(multNode, XMLKeyword.VAL_TYPE.key);
          String paramTypeName = "";
          if (paramTypeNameNode != null
              && (paramTypeName = paramTypeNameNode.getNodeValue().trim()).length() >= 1)
          {
            // Only Class.forName is used here, so the type has to be a loadable class name.
            Class<?> paramType = Class.forName(paramTypeName);

            Node paramValListNode = UserToolkit.getChildNode(multNode, XMLKeyword.VALS.key);
            // An entry without a value list is skipped; no setter is called.
            if (paramValListNode != null)
            {
              ArrayList<Object> paramVals = new ArrayList<>();

              ArrayList<Node> paramValNodes = UserToolkit.getChildElements(paramValListNode);
              for (Node paramValNode : paramValNodes)
              {
                Node paramValTxtNode = UserToolkit.getTextNode(paramValNode, XMLKeyword.VAL.key);
                paramVals.add(UserToolkit.parseAs(paramValTxtNode.getNodeValue(), paramType));
              }

              String methodName = "set" + Character.toUpperCase(paramName.charAt(0))
                  + paramName.substring(1);
              Method paramMethod;
              try
              {
                // getMethod matches exactly, so the setter has to be declared with an ArrayList
                // parameter.
                paramMethod = clazz.getMethod(methodName, new Class<?>[]{ArrayList.class});
              }
              catch (NoSuchMethodException e)
              {
                methodName = "set" + Character.toLowerCase(paramName.charAt(0))
                    + paramName.substring(1);
                try
                {
                  paramMethod = clazz.getMethod(methodName, new Class<?>[]{ArrayList.class});
                }
                catch (NoSuchMethodException ee)
                {
                  if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Missing method {0}", methodName);
                  continue;
                }
              }

              paramMethod.invoke(obj, paramVals);
            }
          }
          else
            throw new Exception("Missing multi-value parameter type");
        }
        else
          throw new Exception("Missing multi-value parameter name");
      }
    }
  }

  /**
   * Binds each named stream of the reader to an observed tag. A stream name the reader does not
   * offer, or a missing name or tag, throws.
   */
  private <T extends DataReader> void setStreamBindings(DataSet<T> dSet, T reader, Node node)
      throws Exception
  {
    ObservedTagManager obsTagMngr = getElement().getObsTagManager();

    ArrayList<DataStream> readerDStreams = reader.getDataStreams();

    Node dStreamListNode = UserToolkit.getChildNode(node, XMLKeyword.DATA_STREAMS.key);
    if (dStreamListNode != null)
    {
      ArrayList<Node> dStreamNodes = UserToolkit.getChildElements(dStreamListNode);

      ArrayList<StreamBinding> streamBindings = new ArrayList<>();
      for (Node dStreamNode : dStreamNodes)
      {
        Node dStreamNameNode = UserToolkit.getTextNode(dStreamNode, XMLKeyword.NAME.key);
        String dStreamName = "";
        if (dStreamNameNode != null
            && (dStreamName = dStreamNameNode.getNodeValue().trim()).length() >= 1)
        {
          DataStream selDStream = null;
          for (DataStream dStream : readerDStreams)
          {
            if (dStream.getName().equals(dStreamName))
            {
              selDStream = dStream;
              break;
            }
          }
          if (selDStream == null)
            throw new Exception("Missing selected data stream " + dStreamName);

          Node tagNameNode = UserToolkit.getTextNode(dStreamNode, XMLKeyword.TAG.key);
          String tagName = "";
          if (tagNameNode != null
              && (tagName = tagNameNode.getNodeValue().trim()).length() >= 1)
          {
            ObservedTag obsTag = obsTagMngr.getElement(tagName);

            // A tag missing from the manager, or one without a name, is created from the stream's
            // description, unit, data type and encoding. It is registered at once, so it stays
            // registered even if a later check throws.
            if (obsTag == null || obsTag.getName() == null)
            {
              obsTag = new ObservedTag();
              obsTag.setName(tagName);
              obsTag.setDescription(selDStream.getDescription());
              obsTag.setUnit(selDStream.getUnit());
              obsTag.setDataType(selDStream.getDataType());
              obsTag.setEncoding(selDStream.getEncoding());
              obsTagMngr.addElement(obsTag);
            }

            streamBindings.add(new StreamBinding(selDStream, obsTag));
          }
          else
          {
            throw new Exception("Missing data stream tag name");
          }
        }
        else
        {
          throw new Exception("Missing data stream name");
        }
      }

      // An observed tag may be bound only once within this reader's bindings.
      for (int i = 0; i < streamBindings.size(); i++)
      {
        StreamBinding sb1 = streamBindings.get(i);
        for (int j = i + 1; j < streamBindings.size(); j++)
        {
          StreamBinding sb2 = streamBindings.get(j);
          if (sb1.getObservedTag().equals(sb2.getObservedTag()))
            throw new Exception("Non-unique observed tag " + sb1.getObservedTag());
        }
      }

      // The same tag may also not be bound by any other reader in the set; the reader itself is
      // skipped because its old bindings are being replaced.
      for (T dReader : dSet.getElements())
      {
        if (dReader == reader)
          continue;

        ArrayList<StreamBinding> otherStreamBindings = dSet.getStreamBindings(dReader);
        if (otherStreamBindings == null)
          continue;

        for (StreamBinding sb1 : streamBindings)
        {
          for (StreamBinding sb2 : otherStreamBindings)
          {
            if (sb1.getObservedTag().equals(sb2.getObservedTag()))
              throw new Exception("Non-unique observed tag " + sb1.getObservedTag());
          }
        }
      }

      // Bindings are stored only after every check has passed. A node with no data-stream list
      // leaves the reader's bindings unchanged.
      dSet.setStreamBindings(streamBindings, reader);
      RunPHM.runphm.projectChanged(obsTagMngr);
      RunPHM.runphm.projectChanged(dSet);
    }
  }

  public boolean saveModel()
  {
    boolean saveSuccess = false;
    // With no file yet the save dialog is shown; success is judged by currFile having been set
    // afterwards.
    if (currFile == null)
    {
      saveNewModel();
      saveSuccess = currFile != null;
    }
    else
    {
      try
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        saveExistingModel();
        JOptionPane.showMessageDialog(this,
            currFile.getName() + " saved successfully",
            "Save Successful",
            JOptionPane.INFORMATION_MESSAGE);
        saveSuccess = true;
      }
      catch (Throwable t)
      {
        ErrorDialog.showErrorDialog(this, "Error saving project file", t);
      }
      finally
      {
        setCursor(Cursor.getDefaultCursor());
      }
    }

    return saveSuccess;
  }

  public boolean saveModelBeforeRun()
  {
    if (currFile != null)
    {
      try
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Writes only when the project is not already marked saved.
        saveExistingModelIfChanged();
      }
      catch (Throwable t)
      {
        ArrayList<String> fixes = new ArrayList<>();
        fixes.add("It seems that the project has been changed. Try saving the project as new project");
        fixes.add("OR Try reopening the same project by using File->Open menu");
        fixes.trimToSize();
        ErrorDialog.showErrorDialog(this,
            "Unable to Update Project Before Run",
            new FixableException("Error saving project file", t, this, fixes));
        return false;
      }
      finally
      {
        setCursor(Cursor.getDefaultCursor());
      }
    }
    else
    {
      saveNewModel();
    }

    // False when the new-file dialog left no file chosen.
    return currFile != null;
  }

  public boolean projectSaveRequired() throws Exception
  {
    // True when the project differs from its file; false without a file or project.
    if (currFile != null && getElement() != null)
    {
      return getElement().compareToProjectFile(currFile,
          new File(ApplicOptions.getDefaultTmpDir()),
          RunPHM.runphm.isPasswordProtected(currFile));
    }
    else
    {
      return false;
    }
  }

  private void saveModel(File file, char[] newWritePwd, char[] newReadPwd)
      throws Exception
  {
    // Saving to the same file only replaces a password that actually differs. A different file
    // takes both new passwords and clears writePwdRequired, because that lock belonged to the old
    // file.
    if (currFile != null && currFile.getCanonicalPath().equals(file.getCanonicalPath()))
    {
      if (!Arrays.equals(newWritePwd, getElement().getWritePassword()))
        getElement().setWritePassword(newWritePwd);
      if (!Arrays.equals(newReadPwd, getElement().getReadPassword()))
        getElement().setReadPassword(newReadPwd);
    }
    else
    {
      getElement().setWritePassword(newWritePwd);
      getElement().setReadPassword(newReadPwd);

      writePwdRequired = false;
    }

    // currFile is switched to the target before the save check, so projectSaveRequired compares
    // the project against the file being written, not the one previously open.
    currFile = file;

    boolean saveRequired = projectSaveRequired();
    // A new history version is forced when changed content is saved on an uncalibrated project, or
    // when the identifier is still Long.MIN_VALUE; a rename below also forces one.
    boolean newVersionRequired = saveRequired && !getElement().isCalibrated();
    newVersionRequired = newVersionRequired || getElement().getIdentifier() == Long.MIN_VALUE;

    // Nothing differs from the file on disk, so it is marked saved without any write, and the
    // write-protection checks below are not reached.
    if (!saveRequired)
    {
      saved = true;
      promptCommitChanges = false;
      return;
    }

    if (file.exists() && !file.canWrite())
      throw new Exception("The file is write-protected");

    if (writePwdRequired)
      throw new Exception("The file is write-protected by a password");

    // The backup sits beside the file: "pump.svm" gives project name "pump" and backup
    // "pump_bak.svm". lastIndexOf matches ".svm" anywhere, so "a.svm.old" gives name "a". Without
    // ".svm" no backup is made and the name is the whole file name.
    String name = currFile.getName();
    String bPath = null;
    int indx;
    if ((indx = name.lastIndexOf(".svm")) != -1)
    {
      name = name.substring(0, indx);
      bPath = currFile.getParent() + File.separator + name + "_bak.svm";
    }

    if (currFile.exists() && bPath != null)
      UserToolkit.copyFile(currFile.getPath(), bPath);

    boolean changed = false;
    // The project name always follows the file name, so saving under a new name counts as a change
    // and starts a new version.
    if (getElement().getName() == null
        || !getElement().getName().equals(name))
    {
      changed = true;
      newVersionRequired = true;
    }

    getElement().setName(name);
    updateProjectFileDir();

    try
    {
      if (getElement().getWritePassword() != null)
      {
        File xmlFile = new File(currFile.getPath() + ".tmp");
        try
        {
          UserToolkit.encodeXMLDoc(new ProjectLibrary(
              getElement(), "3.7.0"), xmlFile);
          RunPHM.runphm.encrypt(xmlFile, currFile);
        }
        finally
        {
          xmlFile.delete();
        }
      }
      else
      {
        UserToolkit.encodeXMLDoc(new ProjectLibrary(
            getElement(), "3.7.0"), currFile);
      }
    }
    catch (Throwable t)
    {
      // On any write failure the file is restored from the backup when one was taken; with no
      // ".svm" in the name there is nothing to restore.
      if (currFile.exists() && bPath != null)
        UserToolkit.copyFile(bPath, currFile.getPath());
      throw new Exception(t);
    }

    RecentFilePaths.add(currFile.getCanonicalPath());
    refillRecentFilePaths();

    try
    {
      // setTitle is private and takes no arguments, so it is looked up reflectively to be run on
      // the event dispatch thread.
      Method m = DesignWindow.class.getDeclaredMethod("setTitle");
      m.setAccessible(true);
      EDTExecThread.invokeOnEDT(this, m, new Object[0]);
    }
    catch (NoSuchMethodException e)
    {
    }

    if (changed)
    {
      try
      {
        RunPHM.runphm.projectChanged(getElement());
      }
      catch (Throwable tt)
      {
        ErrorDialog.showErrorDialog(this, "Unable to update Project", tt);
      }
    }

    try
    {
      backupModelToTmpFolder();
    }
    catch (Throwable tt)
    {
      ErrorDialog.showErrorDialog(this, "Error saving project", tt);
    }

    saved = true;
    DataStore dStore = getElement().getDataStore();
    // History is written only when the data store has storages. The open history is closed first,
    // then either a new version is made or the current one is updated.
    if (dStore.existsStorages())
    {
      try
      {
        getElement().closeProjectHistory();

        if (newVersionRequired)
          getElement().makeHistory(currFile);
        else
          getElement().updateHistory(currFile);
      }
      catch (Throwable t)
      {
        ErrorDialog.showErrorDialog(
            this,
            "Error saving project information to data store",
            t);
      }
    }
  }

  public void saveExistingModel() throws Exception
  {
    saveModel(currFile,
        getElement().getWritePassword(), getElement().getReadPassword());
  }

  public void saveExistingModelIfChanged() throws Exception
  {
    if (!saved)
      saveExistingModel();
  }

  public void saveNewModel()
  {
    new ModelSaveDialog().setVisible(true);
  }

  private void closeModel()
      throws Exception
  {
    closeModel(true);
  }

  /**
   * diffModel true also tears down the UI for this project: its threads, windows, process and
   * editor panels. The data store is closed before the file lock is released.
   */
  private void closeModel(boolean diffModel)
      throws Exception
  {
    if (getElement() != null)
    {
      getElement().deleteUnnecessaryDataStorages();
      getElement().closeProjectHistory();
      getElement().getDataStore().close();
    }

    if (currFile != null)
      FileLockUtil.releaseLock(currFile.getAbsolutePath());
    deleteTmpFiles();

    if (diffModel)
    {
      RunPHM.runphm.projectClosed(getElement());
      RunPHM.runphm.getUIThreadReg().cancelAllUIThreads();
      RunPHM.runphm.getWinReg().hide(Window.class, DesignWindow.class, true);

      processPane.removeAll();
      rightPane.resetToPreferredSizes();
      RunPHM.runphm.getProcessPanelReg().unregisterAll();

      for (JPanel panel : RunPHM.runphm.getEditorPanelReg().getElements())
      {
        rightTopPane.remove(panel);
      }
      RunPHM.runphm.getEditorPanelReg().unregisterAll();
      hideProperties();
    }
  }

  /**
   * Returns the prefix, or "prefix 2", "prefix 3" and so on: the first name whose folder is absent
   * or lacks "<name>.svm". The project dir path is joined to the name with no separator added.
   */
  private String generateName(String prefix)
  {
    File dir, file;
    int i = 2;
    String gName = prefix;
    while (true)
    {
      dir = new File(ApplicOptions.getProjectDirPath() + gName);
      if (!dir.exists())
        break;
      else
      {
        file = new File(dir, gName + ".svm");
        if (!file.exists())
          break;
        else
        {
          gName = prefix + " " + (i++);
        }
      }
    }

    return gName;
  }

  private void setTitle()
  {
    String path;
    if (currFile != null)
    {
      try
      {
        // Shown relative to the working directory; any failure falls back to the absolute path.
        path = UserToolkit.getRelativePath(currFile.getAbsolutePath(), System.getProperties().getProperty("user.dir"), ".");
      }
      catch (Throwable t)
      {
        path = currFile.getAbsolutePath();
      }
    }
    else
    {
      // An unsaved project shows the path it would get in the project directory.
      path = ApplicOptions.getProjectDirPath() + getElement().getName()
          + File.separator + getElement().getName() + ".svm";
    }

    // "[Read Only]" appears when a write password is still required or the file cannot be written.
    setTitle("Follow The Evidence - " + path
        + (!writePwdRequired && (currFile == null || currFile.canWrite()) ? "" : " [Read Only]"));

    repaint();
  }

  public void setAutoTimeRange(OfflineDataSet dSet, boolean autoRng)
  {
    // Only a real change is applied. If elementChanged throws, the data set is left untouched.
    if (dSet.isAutoTimeRange() != autoRng)
    {
      try
      {
        EditorPanel.elementChanged();
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Cannot update Data Set",
            ex);
        return;
      }

      dSet.setAutoTimeRange(autoRng, true);

      try
      {
        RunPHM.runphm.projectChanged(dSet);
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Error Updating Data Set",
            ex);
      }
    }
  }

  public void setSyncSource(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception ex)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot update Data Set",
          ex);
      return;
    }

    // A negative index means no change was chosen.
    int p = getSyncSource(dSet);
    if (p >= 0)
    {
      dSet.setSyncSourceIndx(p);
      try
      {
        RunPHM.runphm.projectChanged(dSet);
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Error Updating Data Set",
            ex);
      }
    }
  }

  private int getSyncSource(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception e)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot edit sampling period ",
          e.getMessage());
      return -1;
    }

    DataReader syncReader = dSet.getSyncSource();
    // Readers are offered in sorted order, but the returned index is looked up in the unsorted
    // getElements list, which is the order setSyncSourceIndx receives.
    ArrayList<? extends DataReader> dReaders = (ArrayList<? extends DataReader>) dSet.getElements();
    ArrayList<DataReader> sortedReaders = new ArrayList<>();
    sortedReaders.addAll(dReaders);
    Collections.sort(sortedReaders);

    DataReader newSyncReader = (DataReader) JOptionPane.showInputDialog(
        this,
        "Select Sync Source",
        "Data Set Sync Source",
        JOptionPane.PLAIN_MESSAGE,
        /* icon */ null,
        sortedReaders.toArray(),
        syncReader);
    // Cancel returns null; choosing a reader with the current sync source's name is treated as no
    // change. Both give -1.
    if (newSyncReader == null)
      return -1;
    else if (newSyncReader.getName().equals(syncReader.getName()))
      return -1;
    else
      return dReaders.indexOf(newSyncReader);
  }

  public void setSamplingPeriod(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception ex)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot update Data Set",
          ex);
      return;
    }

    int p = getSamplingPeriod(dSet);
    // Only a period of at least 1 is applied.
    if (p > 0)
    {
      dSet.setSamplePeriod(p);
      try
      {
        RunPHM.runphm.projectChanged(dSet);
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Error Updating Data Set",
            ex);
      }
    }
  }

  private int getSamplingPeriod(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception e)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot edit sampling period ",
          e.getMessage());
      return -1;
    }

    String newPeriod = (String) JOptionPane.showInputDialog(
        this,
        "Sampling Period (# Data Points)",
        "Data Sampling for " + dSet.getName(),
        JOptionPane.QUESTION_MESSAGE,
        /* icon */ null,
        null,
        Integer.valueOf(dSet.getSamplePeriod()));
    if (newPeriod != null)
    {
      try
      {
        // Non-numeric input and values below 1 both show the error and return -1.
        int p = Integer.parseInt(newPeriod);
        if (p < 1)
          throw new Exception("Invalid sampling period");

        return p;
      }
      catch (Exception nfe)
      {
        ErrorDialog.showErrorDialog(this,
            "Data Sampling Invalid Input",
            "Please specify a valid number for sampling period");
      }
    }

    return -1;
  }
}
