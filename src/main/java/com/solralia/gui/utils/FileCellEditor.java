/*
 * Edits File values in a JTable cell through a text field with a narrow "..." browse button beside
 * it. The table calls getTableCellEditorComponent, which loads the value through setFile, and
 * getCellEditorValue re-parses any typed text through the same setFile rules. The browse button's
 * inner handler first syncs the typed text into the field, then opens a file or directory chooser,
 * stores the choice and stops editing. The starting folder for browsing is static, so every
 * instance shares it and each successful browse updates it.
 */
package com.solralia.gui.utils;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.ApplicOptions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class FileCellEditor extends AbstractCellEditor
		implements TableCellEditor {
		
	/**
	 * Static, so setDefaultDir on any instance and every successful browse change the starting
	 * folder for all editors.
	 */
	private static File defaultDir = new File(ApplicOptions.getDefaultDataDir());	
	
	private JPanel editorPanel;
	private JButton browseButton;
    private JTextField fileField;
	private ActionHandler actionHandler;
	private File file;
	/**
	 * When true, browsing picks directories and setFile never appends an extension.
	 */
	private boolean dirSelecting;
	/**
	 * Appended as given, so a value of ".csv" turns "out/data" into "out/data.csv"; it is null for
	 * editors built with the two-argument constructor.
	 */
	private String extName;
	private String extDesc;
		
    /**
     * The tooltip goes on the text field; the extension fields stay null, so no extension is
     * enforced.
     */
    public FileCellEditor(boolean dirSelectingIn, String toolTip) {
		
		dirSelecting = dirSelectingIn;
		actionHandler = new ActionHandler(); 
        editorPanel = new JPanel(new GridBagLayout());
        UserGBConstraints editorGBC = new UserGBConstraints(editorPanel);
		
		editorGBC.add(fileField = GUIToolkit.getPrefTextField(true, toolTip));
		
		browseButton = GUIToolkit.getPrefButton("...", "Browse for file", actionHandler);
		browseButton.setHorizontalAlignment(SwingConstants.LEFT);
		// The preferred size is copied so the button's own Dimension is not changed; setting
		// minimum and maximum as well keeps GridBagLayout from resizing the 16-pixel width, and
		// the zero x weight leaves extra space to the text field.
		Dimension prefSize = new Dimension(browseButton.getPreferredSize());
		prefSize.width = 16;
		browseButton.setPreferredSize(prefSize);
		browseButton.setMinimumSize(prefSize);
		browseButton.setMaximumSize(prefSize);		
		editorGBC.setXWeight(0.0).add(browseButton);
	}

    /**
     * Always a file-selecting editor (dirSelecting false) that appends extNameIn to paths lacking
     * it.
     */
    public FileCellEditor(String extNameIn, String extDescIn, String tooTipIn) {
		this(false, tooTipIn);
		extName = extNameIn;
		extDesc = extDescIn;
	}
	
	/**
	 * A null argument is stored as is; a non-null path that does not exist falls back to the
	 * application's default data directory.
	 */
	public void setDefaultDir(File dirIn) {
		File dataDir = dirIn;
		
        if ((dataDir != null) && (!dataDir.exists())) {
			dataDir = new File(ApplicOptions.getDefaultDataDir());
		}
		defaultDir = dataDir;
	}
	
	public void setFile(File fileIn) {
		
		String path = "";
		
		// A null or empty path clears both the stored file and the visible text.
		if ((fileIn == null) || (fileIn.getPath().equals(""))) {
			file = null; 
			fileField.setText("");
			return;
		}
		
		// Ensure that file name has the correct extension
		try {
			// The path is made relative to the working directory when possible; any failure,
			// including unchecked ones, keeps the absolute path.
			path = UserToolkit.getRelativePath(fileIn.getAbsolutePath(), System.getProperty("user.dir"), ".");
		} catch (Throwable t) {
			path = fileIn.getAbsolutePath();
		}

        // Appends only when the path contains neither extName nor its upper-case form and its last
        // dot, if any, is followed by a separator: with ".csv", "a.d/data" becomes "a.d/data.csv"
        // while "out/data.txt" stays unchanged.
        if ((!dirSelecting) && (!UserToolkit.isNullOrEmpty(extName))) {
			if ((path.lastIndexOf(extName) == -1) && (path.lastIndexOf(extName.toUpperCase()) == -1)) {
                if ((path.lastIndexOf('.') == -1) || (path.indexOf(File.separatorChar, path.lastIndexOf('.')) != -1)) {
					path += extName;
				}
			}
		}
		// The stored path and the field text are kept identical, which getCellEditorValue relies
		// on to detect typing.
		file = new File(path);		
		fileField.setText(path);
	}
	
	/**
	 * Typed text that differs from the stored path is re-run through setFile, so extension and
	 * relative-path rules also apply to manual edits; empty text yields null.
	 */
	public Object getCellEditorValue() {
		String currPath = fileField.getText();
		
        if ((currPath == null) || (currPath.equals(""))) {
			file = null;
		} else if ((file == null) || (!currPath.equals(file.getPath()))) {
			setFile(new File(currPath));
		}
		return file;
	}
	
    /**
     * The value must be a File or null, since it is cast; the selection, row and column arguments
     * are ignored.
     */
    public Component getTableCellEditorComponent(JTable table,
            Object value, boolean isSelected, int row, int column) {
		setFile((File)value);
		return editorPanel;
	}
	
	class ActionHandler implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			File selFile = null;
			
			if (source == browseButton) {
				// Called for its side effect: it pulls any typed text into the stored file, so the
				// chooser starts from what the user sees.
				getCellEditorValue();
				if (dirSelecting) {
					UserFileChooser browseDialog = GUIToolkit.getPrefUserFileChooser("Select Directory");
					try {
						// Starts at the current directory or the shared default; any exception,
						// including one from getCanonicalPath, is swallowed and leaves selFile
						// null.
						selFile = browseDialog.selectDirectory(editorPanel,
								file != null ? file.getCanonicalPath() : defaultDir.getCanonicalPath());
					} catch (Throwable ex) {// Do nothing
					}
				} else {
					UserFileChooser browseDialog = UserToolkit.isNullOrEmpty(extName) ? 
							GUIToolkit.getPrefUserFileChooser("Select File") :
							GUIToolkit.getPrefUserFileChooser("Select File", extName, extDesc);
					try {
						// Starts in the current file's parent when there is one, otherwise in the
						// default directory, and passes the current file, which may be null.
						selFile = browseDialog.selectFile(editorPanel,
								file != null && file.getParentFile() != null ? file.getParentFile().getCanonicalPath() : 
									defaultDir.getCanonicalPath(),
									file);
					} catch (Throwable ex) {// Do nothing
					}
				}
                // A cancelled or failed chooser leaves editing active and the value unchanged.
                if (selFile == null) {
                    return;
				}

				setFile(selFile);
				// Remembers the chosen location for the next browse from any editor.
				defaultDir = dirSelecting ? selFile : selFile.getParentFile();
				// Stopping editing makes the table read getCellEditorValue and commit the new
				// File.
				fireEditingStopped();
			}	
		}		
	}		
}
