package com.solralia.gui;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserToolkit;
import com.solralia.core.Wizard;
import com.solralia.gui.utils.UserOptionPane;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.model.Project;
import com.solralia.project.utils.RecentFilePaths;
import com.solralia.wizard.gui.WizardListener;
import com.solralia.wizard.statictrain.controller.StaticTrainingWizardController;
import com.solralia.wizard.statictrain.gui.StaticTrainingWizardPanel;
import com.solralia.wizard.util.Constants;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class DesignWindow extends EnvironmentWindow<Project> implements
		ProjectAccessingListener, EditorPanel.EditorPanelHandler {
	private static final Logger log = Logger.getLogger(DesignWindow.class
			.getName());

	private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;
	/**
	 * When true, switching projects or exiting prompts to save even if saved is true. Answering No
	 * then restores from the temp folder.
	 */
	private boolean promptCommitChanges = false;
	private List<JMenuItem> openTemplateMenuItems = new ArrayList<>();
	private JMenuItem createMenuItem;
	private JMenuItem openMenuItem;
	private JMenuItem saveMenuItem;
	private JMenuItem saveAsMenuItem;
	private JMenuItem printMenuItem;
	private JMenuItem printDesignMenuItem;
	private JMenuItem exitMenuItem;
	private JCheckBoxMenuItem toolBarMenuItem;
	private JCheckBoxMenuItem explorerPaneMenuItem;
	private JCheckBoxMenuItem displayerPaneMenuItem;
	private JCheckBoxMenuItem propertiesPaneMenuItem;
	private JMenuItem configStoreMenuItem;
	private JMenuItem projHistoryMenuItem;
	private JMenuItem modelSettingMenuItem;
	private JMenuItem wizardMenuItem;
	private JMenuItem verifyMenuItem;
	private JMenuItem corrTrainMenuItem;
	private JMenuItem progTrainMenuItem;
	private JMenuItem projectTrainMenuItem;
	private JMenuItem testMenuItem;
	private JMenuItem monitorMenuItem;
	private JMenuItem updateMenuItem;
	private JMenuItem plotMenuItem;
	private JMenuItem histogramMenuItem;
	private JMenuItem statMenuItem;
	private JMenuItem corrMenuItem;
	private JMenuItem uaMenuItem;
	private JMenuItem applicOptionMenuItem;
	private JMenuItem lastTestReportMenuItem;
	private JMenuItem testArchiveReportMenuItem;
	private JMenuItem trainReportMenuItem;
	private JMenuItem progTrainReportMenuItem;
	private JMenuItem monitorReportMenuItem;
	private JMenuItem configReportMenuItem;
	private JMenuItem aboutApplicMenuItem;
	private ArrayList<JMenuItem> recentFilePathMenuItems;
	private JToolBar toolBar;
	private JButton createButton;
	private JButton openButton;
	private JButton saveButton;
	private JButton wizardButton;
	private JButton verifyButton;
	private JButton trainButton;
	private JButton trainProgModelButton;
	private JButton testButton;
	private JButton monitorButton;
	private JSplitPane centerPane;
	private JSplitPane rightPane;
	private JSplitPane leftPane;
	private DisplayerPane displayerPane;
	private ExplorerPane explorerPane;
	private JTabbedPane processPane;
	private JPanel propertiesPane;
	private boolean saved;
	private File currFile;
	private boolean writePwdRequired = false;
	/**
	 * When true, the save prompt is skipped on exit and when opening a recent file.
	 */
	private boolean currFileLockedByAnotherProcess = false;
	
	// Removes a process tab once its wizard has been closed.
	private class WizardListenerImpl implements WizardListener {
		private JPanel procPanel;
		
		public WizardListenerImpl(JPanel panel) {
			procPanel = panel;
		}
		
		/**
		 * The selection is read before removal, because removing the tab changes what is selected.
		 * An empty pane is hidden; if the removed tab was not the selected one, the first tab is
		 * selected. Unregistering lets train() launch a new calibration panel instead of reusing
		 * this one.
		 */
		public void wizardClosed() {
			boolean currPanel = processPane.getSelectedComponent() == procPanel;
			processPane.remove(procPanel);
			if(processPane.getTabCount() == 0)
				processPane.setVisible(false);
			else if(!currPanel)
				processPane.setSelectedIndex(0);
			rightPane.resetToPreferredSizes();
			RunPHM.runphm.getProcessPanelReg().unregister(procPanel);
		}
	}

	/**
	 * One listener for every menu item and button. Actions are told apart by source identity, and
	 * anything thrown is reported in a dialog.
	 */
	class ActionHandler extends WindowAdapter implements ActionListener {		
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			try {
				// Recent-file items are matched first and by position: index i is also the index
				// passed to RecentFilePaths.getFilePath, so the menu list must stay in the same
				// order as RecentFilePaths.
				if (recentFilePathMenuItems != null) {
					for (int i = 0; i < recentFilePathMenuItems.size(); i++) {
						JMenuItem menuItem = recentFilePathMenuItems.get(i);
						if (source == menuItem) {
							try {
								// Flushes the editor panel. If that throws, the action stops
								// before any prompt or file change.
								EditorPanel.elementChanged();
							} catch (Exception e) {
								ErrorDialog.showErrorDialog(DesignWindow.this,
										"Cannot open Project ", e.getMessage());
								return;
							}
							// No save prompt is shown while another process holds the file lock.
							// Otherwise it appears for unsaved edits or changes pending commit.
							if (!currFileLockedByAnotherProcess
									&& (!saved || promptCommitChanges)) {
								int option = JOptionPane.showConfirmDialog(
										DesignWindow.this, "Save current project first?",
										"Save Project?",
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.WARNING_MESSAGE);
								if (option == JOptionPane.YES_OPTION) {
									saveModel();
									// saveModel reports failure through the saved flag, not by
									// throwing, so a failed or cancelled save keeps the current
									// project open.
									if (!saved)
										return;
									promptCommitChanges = false;
								} else if (option == JOptionPane.NO_OPTION) {
									// Choosing No with uncommitted changes and a current file
									// restores the project from the temp folder. A restore failure
									// is only logged, and opening still goes ahead.
									if(promptCommitChanges && currFile != null)
										try {
											restoreModelFromTmpFolder();
										} catch(Exception ex) {
											log.log(Level.WARNING, "Unable to restore project for {0} : {1}", new Object[] {currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
										}
								} else{
									return;
								}
							}
							final File selectedFile = new File(
									RecentFilePaths.getFilePath(i));
							try {
								DesignWindow.this
										.setCursor(Cursor
												.getPredefinedCursor(Cursor.WAIT_CURSOR));
								openModel(selectedFile);
							} catch (Throwable t) {
								ErrorDialog.showErrorDialog(DesignWindow.this,
										"Unable to open file", t);
								if (!selectedFile.getPath().equals("")) {
									RecentFilePaths.remove(selectedFile
											.getPath());
									refillRecentFilePaths();
								}
								return;
							} finally {
								DesignWindow.this.setCursor(Cursor
										.getDefaultCursor());
							}
							return;
						}
					}
				}

				if (source == createMenuItem || source == createButton) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot create new Project ", e.getMessage());
						return;
					}
					createModel();
				} else if (source == openMenuItem || source == openButton) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot open Project ", e.getMessage());
						return;
					}
					openModel();
				} else if (source == saveMenuItem || source == saveButton) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot save Project", e.getMessage());
						return;
					}
					saveModel();
					promptCommitChanges = false;
				} else if (source == saveAsMenuItem) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot save Project", e.getMessage());
						return;
					}
					saveNewModel();
				} else if (source == printMenuItem) {
					print();
				} else if(source == printDesignMenuItem) {
					printDesignWindow();
				} else if (source == exitMenuItem) {
					if (exit())
						DesignWindow.this.dispose();
				} else if (source == toolBarMenuItem) {
					if (!toolBarMenuItem.isSelected()) {
						DesignWindow.this.remove(toolBar);
						DesignWindow.this.validate();
					} else if (!DesignWindow.this.isAncestorOf(toolBar)) {
						DesignWindow.this.add(toolBar, BorderLayout.NORTH);
						DesignWindow.this.validate();
					}
				} else if (source == explorerPaneMenuItem) {
					if (!explorerPaneMenuItem.isSelected()) {
						// The properties pane sits inside leftPane, so its toggle is disabled
						// while the explorer is hidden. Divider 0.0 gives the whole width to the
						// right side.
						propertiesPaneMenuItem.setEnabled(false);
						leftPane.setVisible(false);
						centerPane.setDividerLocation(0.0d);
						DesignWindow.this.validate();
					} else {
						propertiesPaneMenuItem.setEnabled(true);
						leftPane.setVisible(true);
						centerPane.resetToPreferredSizes();
						DesignWindow.this.validate();
					}
				} else if (source == propertiesPaneMenuItem) {
					if (!propertiesPaneMenuItem.isSelected()) {
						propertiesPane.setVisible(false);
						leftPane.resetToPreferredSizes();
						DesignWindow.this.validate();
					} else {
						// Showing the properties pane goes through the explorer, which refills it
						// for the current selection.
						explorerPane.updatePropertiesPanel();
					}
				} else if (source == displayerPaneMenuItem) {
					if (!displayerPaneMenuItem.isSelected()) {
						rightPane.setVisible(false);
						// Divider 1.0 gives the whole width to the left side while the displayer
						// is hidden.
						centerPane.setDividerLocation(1.0d);
						DesignWindow.this.validate();
					} else {
						rightPane.setVisible(true);
						centerPane.resetToPreferredSizes();
						DesignWindow.this.validate();
					}
				} else if (source == configStoreMenuItem) {
					configStore();
				} else if (source == projHistoryMenuItem) {
					rollbackModel();
				} else if (source == modelSettingMenuItem) {
					changeModelSettings();
				} else if (source == wizardMenuItem
						|| source == wizardButton) {
					openWizard();
				} else if (source == verifyMenuItem || source == verifyButton) {
					verify();
				} else if (source == corrTrainMenuItem || source == trainButton) {
					train();
				} else if (source == progTrainMenuItem || source == trainProgModelButton) {
					trainProgModels();
				} else if (source == projectTrainMenuItem) {
					trainProject();
				} else if (source == testMenuItem || source == testButton) {
					test();
				} else if (source == monitorMenuItem || source == monitorButton) {
					monitor();
				} else if (source == updateMenuItem) {
					update();
				} else if(source == plotMenuItem
						|| (source instanceof JMenuItem && openTemplateMenuItems.contains((JMenuItem)source))) {
					String templateName = source == plotMenuItem ? "" : ((JMenuItem)source).getText();
					plot(templateName);
				} else if (source == histogramMenuItem) {
					histogram();
				} else if (source == statMenuItem) {
					calcStatistics();
				} else if (source == corrMenuItem) {
					calcCorrelations();
				} else if (source == uaMenuItem) {
					calcUA();
				} else if (source == applicOptionMenuItem) {
					changeApplicOptions();
				} else if (source == trainReportMenuItem) {
					openTrainReport();
				} else if (source == progTrainReportMenuItem) {
					openProgTrainReport();
				} else if (source == testArchiveReportMenuItem) {
					openTestReport();
				} else if (source == lastTestReportMenuItem) {
					openLastTestReport();
				} else if (source == monitorReportMenuItem) {
					openMonitorReport();
				} else if (source == configReportMenuItem) {
					openConfigReport();
				} else if (source == aboutApplicMenuItem) {
					about();
				}
			} catch (Throwable lastThrowable) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Design Window Error", lastThrowable);
				log.severe(UserToolkit.getDetailedErrorMessage(lastThrowable, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			
			DesignWindow.this.repaint();
		}

		public void print() {
			try {
				DesignWindow.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				GUIToolkit.printContainer(DesignWindow.this);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Printing Error", new Exception(
								"Cannot process print job", t));
				return;
			} finally {
				DesignWindow.this.setCursor(Cursor.getDefaultCursor());
			}
		}
		
		public void printDesignWindow() {
			try {
				DesignWindow.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				GUIToolkit.printContainer(displayerPane.getLayeredPane(), displayerPane.getDisplayableSize());
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Printing Error", new Exception(
								"Cannot process print job", t));
				return;
			} finally {
				DesignWindow.this.setCursor(Cursor.getDefaultCursor());
			}
		}

		/**
		 * Returns false if the user cancels or the save fails. The caller disposes the window only
		 * on true.
		 */
		public boolean exit() {
			if (!currFileLockedByAnotherProcess
					&& (!saved || promptCommitChanges)) {
				int option = JOptionPane.showConfirmDialog(DesignWindow.this,
						"Save current project first?", "Save Project?",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (option == JOptionPane.YES_OPTION) {
					saveModel();
					if (!saved)
						return false;
				} else if (option == JOptionPane.NO_OPTION) {
					if(promptCommitChanges && currFile != null)
						try {
							restoreModelFromTmpFolder();
						} catch(Exception ex) {
							log.log(Level.WARNING, "Unable to restore project for {0} : {1}", new Object[] {currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
						}
				} else {
					return false;
				}
			}
			// Failures here are ignored so that stopProg still runs and exit still returns true.
			try {
				hideWindow();
			} catch (Throwable e) {
			}
			try {
				RunPHM.runphm.stopProg();
			} catch (Throwable e1) {
			}
			return true;
		}

		private void configStore() {
			DataStoreDialog dialog = new DataStoreDialog(DesignWindow.this);
			try {
				dialog.setElement(DesignWindow.this.getElement()
						.getDataStore());
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Opening Data Store Error", t);
				return;
			}
			dialog.setVisible(true);
		}

		private void rollbackModel() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Cannot Rollback Project", e.getMessage());
				return;
			}
			new ProjectRollbackDialog().setVisible(true);
		}

		private void changeModelSettings() {
			ProjectSettingDialog dialog = new ProjectSettingDialog(DesignWindow.this, ProjectSettingDialog.SettingType.DESIGN);
			dialog.setVisible(true);
		}

		private void openWizard() {
			final ArrayList<String> wizardTypes = Wizard.getTypeNames();
			Object selection = JOptionPane
					.showInputDialog(DesignWindow.this,
							"Select a wizard type?", "Wizard Type",
							JOptionPane.QUESTION_MESSAGE, null,
							wizardTypes.toArray(), wizardTypes.get(0));
			if (selection == null)
				return;
			try {
				final Wizard wizard = Wizard.newInstance((String) selection);
				// All windows are hidden while the wizard runs. If setup fails, the design window
				// is shown again. When the wizard closes, a project is built from its doc file.
				RunPHM.runphm.getWinReg().hide(Window.class);
				wizard.setWizardListener(new com.solralia.core.WizardListener() {
					public void wizardWindowClosed() {
						DesignWindow.this.createModelFromWizard(wizard.getDocFile());
					}
				});
				wizard.openWizardWindow();
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Unable to open wizard", t);
				if (!DesignWindow.this.isShowing())
					DesignWindow.this.setVisible(true);
			}
		}

		private void verify() {
			try {
				DesignWindow.this.getElement().verify();
				// A successful check is also reported through ErrorDialog. Failure details are
				// written to a separate status window.
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Project Verification", "No errors were found");
			} catch (Throwable t) {
				StatusWindow<Object> statusWin = new StatusWindow<Object>("Verification Status");
				GUIToolkit.centerOnComponent(statusWin, DesignWindow.this);
				RunPHM.runphm.getWinReg().show(statusWin);
				statusWin.append(UserToolkit.getDetailedErrorMessage(t));
			}
		}
		
		/**
		 * Checks run in this order: flush the editor and reject read-only projects, require the
		 * latest version, require a saved file, check the write password, then reuse or launch the
		 * calibration panel.
		 */
		private void train() {
			try {
				EditorPanel.elementChanged();
				if(isReadOnlyElement() || isWritePwdRequired())
					throw new Exception("The project is read only. Please create a writeable copy using the File->Save As menu.");
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Cannot Calibrate ", e.getMessage());
				return;
			}
			// Calibration runs only on the latest version, so an older version must be rolled back
			// first.
			if (!DesignWindow.this.getElement().isLatest()) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Calibration Error",
						"Cannot calibrate older version of project.  Rollback is required.");
				return;
			}
			// A project with history but no file must be saved first. After Save As this returns
			// without calibrating, so the user must start calibration again.
			if (DesignWindow.this.getCurrFile() == null && DesignWindow.this.getElement().getProjectHistory() != null) {
				int option = JOptionPane.showConfirmDialog(DesignWindow.this,
						"Project must be saved to file before calibration.  Save?",
						"Saving Required for Calibration",
						JOptionPane.OK_CANCEL_OPTION);
				if (option != JOptionPane.OK_OPTION)
					return;
				try {
					saveNewModel();
					return;
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this,
							"Unable to Save Project", t);
				}
				return;
			}
			if (writePwdRequired) {
				char[] pwd = UserOptionPane.showPasswordPane(DesignWindow.this, "Enter password:", "Project Write Password");
				// A null password means the dialog was cancelled. The typed chars must equal the
				// project's write password exactly.
				if(pwd == null || !Arrays.equals(pwd, getElement().getWritePassword())) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid Write Password", "Invalid Write Password");
					return;
				}
			}
			StaticTrainingWizardPanel modelTrainer;
			ArrayList<JPanel> trainExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(StaticTrainingWizardPanel.class);
			DesignWindow.this.showSystemWindow();
			// Only one calibration panel exists at a time. If one is already registered it is
			// brought to the front rather than started again.
			if (trainExecPanels.size() > 0) {
				modelTrainer = (StaticTrainingWizardPanel)trainExecPanels.get(0);
				processPane.setSelectedComponent(modelTrainer);
				rightPane.resetToPreferredSizes();
			} else {
				try {
					modelTrainer = StaticTrainingWizardController.startWizard(DesignWindow.this.getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch calibration wizard", t);
					return;
				}
				processPane.add(modelTrainer);
				int tabIndx = processPane.indexOfComponent(modelTrainer);
				// A label tab component is used so the tab title takes the theme colours.
				JLabel tabComp = new JLabel("Correlation Model Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				// Registering lets later calls find and reuse this panel. The listener removes and
				// unregisters it when the wizard closes.
				RunPHM.runphm.getProcessPanelReg().register(modelTrainer);
				processPane.setVisible(true);
				processPane.setSelectedComponent(modelTrainer);
				modelTrainer.addWizardListener(new WizardListenerImpl(modelTrainer));
			}
		}
	}
	
}
