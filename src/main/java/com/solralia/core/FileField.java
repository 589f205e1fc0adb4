/*
 * Swing panel with a path text field and a "..." browse button that selects either a directory or
 * a file matching given extension groups. A chosen or typed path is made relative to the working
 * directory where possible and, for files with no recognized extension, gets the first allowed
 * extension appended, which also updates the description. getFile re-syncs the stored File from
 * the text field, and the browse handler calls it before opening the chooser. The folder that
 * browsing starts in is static, so every instance shares it.
 */
package com.solralia.core;

import com.solralia.gui.utils.UserFileChooser;
import com.solralia.utils.ApplicationConstants;
import com.solralia.utils.ExtensionFileFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FileField extends JPanel {
	/**
	 * Static start folder for any FileField's chooser; after each successful pick it becomes the
	 * picked directory or the picked file's parent.
	 */
	private static File defaultDir = ApplicationConstants.getDefaultDocsDir();

	private String description = "Directory";
	private boolean allowNewFiles = false;
	private JTextField fileField;
	private JButton browseButton;
	private ActionHandler actionHandler;
	private File file;
	private boolean dirSelecting;
	/**
	 * Groups of extensions, each group matched by position to one entry of extDesc.
	 */
	private ArrayList<ArrayList<String>> extName;
	private ArrayList<String> extDesc;

	public FileField(boolean dirSelectingIn, String toolTipIn) {
		super();
		this.dirSelecting = dirSelectingIn;
		this.actionHandler = new ActionHandler();

		this.setLayout(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(this);
		// The text field takes the spare width; the browse button below gets zero x-weight and a
		// fixed size so it never stretches.
		gbc.add(this.fileField = GUIToolkit.getPrefTextField(true, toolTipIn));
		this.browseButton = GUIToolkit.getPrefButton("...",
				"Browse for file", this.actionHandler);
		this.browseButton.setHorizontalAlignment(SwingConstants.LEFT);
		Dimension prefSize = new Dimension(this.browseButton.getPreferredSize());
		prefSize.width = GUIToolkit.PREF_BROWSE_BUTTON_WIDTH;
		this.browseButton.setPreferredSize(prefSize);
		this.browseButton.setMinimumSize(prefSize);
		this.browseButton.setMaximumSize(prefSize);
		gbc.setXWeight(0.0).add(this.browseButton);
	}

	public FileField(ArrayList<ArrayList<String>> extNameIn, ArrayList<String> extDescIn,
			String toolTipIn) {
		this(false, toolTipIn);
		this.extName = extNameIn;
		this.extDesc = extDescIn;
	}

	public FileField(String extNameIn, String extDescIn, String toolTipIn) {
		this(false, toolTipIn);
		ArrayList<String> ext = new ArrayList<>();
		ext.add(extNameIn);
		this.extName = new ArrayList<>();
		this.extName.add(ext);
		this.extDesc = new ArrayList<>();
		this.extDesc.add(extDescIn);
	}

	public void setFileSaveMode(boolean b) {
		this.allowNewFiles = b;
	}

	public boolean isFileSaveMode() {
		return this.allowNewFiles;
	}

	/**
	 * Applies a chooser result using only the extensions of the filter that was selected; the
	 * description was already set by the caller from that filter.
	 */
	private void setFile(File fileIn, ArrayList<String> extNameList) {
		if ((fileIn != null) && !fileIn.getPath().equals("")) {
			String path = "";
			try {
				path = UserToolkit.getRelativePath(fileIn.getAbsolutePath(),
						System.getProperty("user.dir"), ".");
			} catch (Throwable t) {
				path = fileIn.getAbsolutePath();
			}

			if (!this.dirSelecting) {
				boolean extDefined = false;
				for (String ext : extNameList) {
					// Counts as a match if the extension, or its upper-case form, appears anywhere
					// in the path, not only at its end.
					if ((path.lastIndexOf(ext) > -1) ||
							(path.lastIndexOf(ext.toUpperCase()) > -1)) {
						extDefined = true;
						break;
					}
				}

				// A path has no extension when it has no '.', or its last '.' comes before a
				// separator, e.g. "./v1.2/data", where the dot belongs to a folder name.
				if (!extDefined &&
						((path.lastIndexOf('.') == -1) ||
								(path.indexOf(File.separatorChar, path.lastIndexOf('.')) != -1))) {
					// Appends only the first extension, e.g. "data" with ".csv" becomes
					// "data.csv"; an empty list appends nothing.
					for (String ext : extNameList) {
						path = path + ext;
						break;
					}
				}
			}

			this.file = new File(path);
			this.fileField.setText(path);
		} else {
			this.file = null;
			this.fileField.setText("");
		}
	}

	/**
	 * Public variant that searches every extension group; the index of the first matching group
	 * picks the description, if extDesc has that many entries.
	 */
	public void setFile(File fileIn) {
		if ((fileIn != null) && !fileIn.getPath().equals("")) {
			String path = "";
			try {
				path = UserToolkit.getRelativePath(fileIn.getAbsolutePath(),
						System.getProperty("user.dir"), ".");
			} catch (Throwable t) {
				path = fileIn.getAbsolutePath();
			}

			if (!this.dirSelecting) {
				boolean extDefined = false;
				int indx = 0;
				for (ArrayList<String> extNameList : this.extName) {
					for (String ext : extNameList) {
						if ((path.lastIndexOf(ext) > -1) ||
								(path.lastIndexOf(ext.toUpperCase()) > -1)) {
							extDefined = true;
							if (this.extDesc.size() > indx) {
								this.description = this.extDesc.get(indx);
							}
							break;
						}
					}
					indx++;
					if (extDefined) {
						break;
					}
				}

				if (!extDefined &&
						((path.lastIndexOf('.') == -1) ||
								(path.indexOf(File.separatorChar, path.lastIndexOf('.')) != -1))) {
					// With no match, the first extension of the first group is appended and the
					// first description is used.
					indx = 0;
					for (ArrayList<String> extNameList : this.extName) {
						for (String ext : extNameList) {
							path = path + ext;
							if (this.extDesc.size() > indx) {
								this.description = this.extDesc.get(indx);
							}
							extDefined = true;
							break;
						}
						indx++;
						if (extDefined) {
							break;
						}
					}
				}
			}

			this.file = new File(path);
			this.fileField.setText(path);
		} else {
			this.file = null;
			this.fileField.setText("");
		}
	}

	/**
	 * Re-parses only when the text differs from the stored path, so typed edits get normalized;
	 * that may rewrite the text field, e.g. adding an extension.
	 */
	public File getFile() {
		String currPath = this.fileField.getText();
		if ((currPath == null) || currPath.equals("")) {
			this.file = null;
		} else if (this.file == null || !currPath.equals(this.file.getPath())) {
			this.setFile(new File(currPath));
		}
		return this.file;
	}

	public String getDescription() {
		return this.description;
	}

	private void setDescription(String desc) {
		this.description = desc;
	}

	/**
	 * Greys out the text field so the disabled state is visible, and enables or disables the field
	 * and button together.
	 */
	@Override
	public void setEnabled(boolean enabledIn) {
		this.browseButton.setEnabled(enabledIn);
		this.fileField.setEnabled(enabledIn);
		this.fileField.setBackground(enabledIn ? Color.white : Color.lightGray);
	}

	class ActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == FileField.this.browseButton) {
				// Called first so a hand-typed path sets the folder the dialog opens in.
				FileField.this.getFile();
				File selFile = null;
				ArrayList<String> extNames = new ArrayList<>();
				if (FileField.this.dirSelecting) {
					UserFileChooser browseDialog =
							GUIToolkit.getPrefUserFileChooser("Select Directory");
					try {
						selFile = browseDialog.selectDirectory(FileField.this,
								FileField.this.file != null ?
										FileField.this.file.getCanonicalPath() :
										FileField.defaultDir.getCanonicalPath());
					} catch (Throwable e2) {
						selFile = null;
					}
					FileField.this.setDescription("Directory");
				} else {
					UserFileChooser browseDialog =
							GUIToolkit.getPrefUserFileChooser("Select File", FileField.this.extName,
									FileField.this.extDesc);
					try {
						if (!FileField.this.allowNewFiles) {
							selFile = browseDialog.selectFile(FileField.this,
									(FileField.this.file != null &&
											FileField.this.file.getParentFile() != null) ?
													FileField.this.file.getParentFile().getCanonicalPath() :
													FileField.defaultDir.getCanonicalPath(),
													FileField.this.file);
						} else {
							selFile = browseDialog.saveFile(FileField.this,
									(FileField.this.file != null &&
											FileField.this.file.getParentFile() != null) ?
													FileField.this.file.getParentFile().getCanonicalPath() :
													FileField.defaultDir.getCanonicalPath(),
													FileField.this.file);
						}
						// The filter active when the dialog closes decides which extensions may be
						// appended and the description; if this throws after a file was chosen,
						// the file is still applied with no extensions.
						extNames.addAll(
								((ExtensionFileFilter)browseDialog.getFileFilter()).getExtensions());
						FileField.this.setDescription(
								((ExtensionFileFilter)browseDialog.getFileFilter()).getDescription());
					} catch (Throwable e2) {
						// keep any file already selected
					}
				}
				// Cancel or error leaves the current file and shared start folder unchanged.
				if (selFile == null) {
					return;
				}
				if (FileField.this.dirSelecting) {
					FileField.this.setFile(selFile);
				} else {
					FileField.this.setFile(selFile, extNames);
				}
				FileField.defaultDir = FileField.this.dirSelecting ?
						selFile : selFile.getParentFile();
			}
		}
	}
}
