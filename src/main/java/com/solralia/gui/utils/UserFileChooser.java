package com.solralia.gui.utils;

import com.solralia.gui.ErrorDialog;
import com.solralia.utils.ExtensionFileFilter;

import java.awt.Component;
import java.io.File;
import java.util.AbstractList;

import javax.swing.JFileChooser;

/**
 * Utility class for obtaining Files from the user. This can be used for opening, saving
 * or deleting a file, or for selecting a file to use within the program. Additionally,
 * it can also be used to select a directory to use.
 * Opening, deleting and selecting files verify that the selected file exists before
 * returning it; saving a file does not.
 *
 */
public class UserFileChooser extends JFileChooser {
	
	/**
	 * Relative to the working directory. Each dialog method makes it absolute and canonical before
	 * use.
	 */
	public static final String DEFAULT_CURR_DIR = "." + File.separator;
	
	public enum FileOperation {OPEN_FILE, SAVE_FILE, DELETE_FILE, SELECT_FILE, SELECT_DIR};
	
	/**
	 * Records the last dialog type. The setCurrentDirectory override reads it to decide whether a
	 * directory change clears the selection. It stays null until the first dialog method runs.
	 */
	private FileOperation fileOp = null;
	
	/**
	 * Creates an UserFileChooser using the specified title.
	 * @param dialogTitle String title of the dialog
	 */
	public UserFileChooser(String dialogTitle) {
		setDialogTitle(dialogTitle);
		// Single selection, so getSelectedFile holds the one chosen file.
		setMultiSelectionEnabled(false);
	}
	
	/**
	 * Creates an UserFileChooser using the specified title and list of extension file filters.
	 * @param dialogTitle String title of the dialog
	 * @param extFileFilters AbstractList list of ExtensionFileFilter objects
	 */
	public UserFileChooser(String dialogTitle, AbstractList<ExtensionFileFilter> extFileFilters) {
		setDialogTitle(dialogTitle);
		for (ExtensionFileFilter extFileFilter: extFileFilters)
			addChoosableFileFilter(extFileFilter);
		setMultiSelectionEnabled(false);
	}
	
	/**
	 * Creates an UserFileChooser using the specified title and extension file filter.
	 * @param dialogTitle String title of the dialog
	 * @param extFileFilter ExtensionFileFilter
	 */
	public UserFileChooser(String dialogTitle, ExtensionFileFilter extFileFilter) {
		setDialogTitle(dialogTitle);
		addChoosableFileFilter(extFileFilter);
		setMultiSelectionEnabled(false);
	}	
	
	/**
	 * Opens a file commander from which the user can select a file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified.<br><br>
	 * The default current directory is used when opening this dialog.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */
	public File openFile(Component parent) {
		// Opens in the working directory with nothing preselected.
		return openFile(parent, DEFAULT_CURR_DIR, null);
	}
	
	/**
	 * Opens a file commander from which the user can select a file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of current directory
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */
	public File openFile(Component parent, String currDirName) {
		return openFile(parent, currDirName, null);
	}	
	
	/**
	 * Opens a file commander from which the user can select a file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified.<br><br>
	 * The default current directory is used when opening this dialog.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */
	public File openFile(Component parent, File selectedFile) {
		return openFile(parent, DEFAULT_CURR_DIR, selectedFile);
	}	
	
	/**
	 * Opens a file commander from which the user can select a file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of current directory
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */
	public File openFile(Component parent, String currDirName, File selectedFile) {
		// Must be set before setCurrentDirectory below, because the override clears the selection
		// only for open, delete and select operations.
		fileOp = FileOperation.OPEN_FILE;
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		File currDir = null;
		if (currDirName != null) {
			currDir = new File (currDirName).getAbsoluteFile();
			// The canonical form resolves "." and "..". If that fails, the absolute path is kept.
			try {currDir = currDir.getCanonicalFile();} catch (Throwable e) {}
			// The override ignores a directory that does not exist, and the chooser stays where it
			// was. This call must come before setSelectedFile, because for this operation it
			// clears the selection.
			setCurrentDirectory(currDir);
		}
		// An existing file is preselected by its full path. Otherwise only its name is kept and
		// placed in currDir. For example, a missing "old/run1.dat" with currDir "/home/u/data"
		// becomes "/home/u/data/run1.dat".
		if (currDir != null && selectedFile != null) {
			File selectedFileTmp = selectedFile.getAbsoluteFile();
			try {selectedFileTmp = selectedFileTmp.getCanonicalFile();} catch (Throwable e) {}
			if (selectedFileTmp.exists() && selectedFileTmp.isFile()) {
				setCurrentDirectory(selectedFileTmp.getParentFile());
				setSelectedFile(selectedFileTmp);
			} else
				setSelectedFile(new File(currDir.getAbsolutePath() + File.separator +
						selectedFileTmp.getName()));
		} else {
			// With no directory given, selectedFile is used as passed, including null.
			setSelectedFile(selectedFile);
		}
		setApproveButtonMnemonic(0);
		setApproveButtonToolTipText(null);
		File file;
		// Cancel, closing the dialog and a failed check all end in the null return below.
		if (showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			if ((file = getSelectedFile()) != null) {
				// Rechecked because the user can type a name that does not exist, or the name of a
				// directory.
				if (file.exists() && file.isFile())
					return file;
				else
					ErrorDialog.showErrorDialog(parent, "File Error", "Cannot find " +
							file.getName());				
			}
		}
		return null;
	}

	/**
	 * Opens a file commander from which the user can save a file. The default
	 * current directory is used when opening this dialog.
	 * The name of the selected file may not exist in the file system.
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified. Nothing happens if the user clicks Cancel.
	 * This method returns null in this case.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @return File or null. Null is returned if the the user hit Cancel or there was an error.
	 */
	public File saveFile(Component parent) {
		return saveFile(parent, DEFAULT_CURR_DIR, null);
	}

	/**
	 * Opens a file commander from which the user can save a file. The name of
	 * the selected file may not exist in the file system.
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified. Nothing happens if the user clicks Cancel.
	 * This method returns null in this case.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String of current directory
	 * @return File or null. Null is returned if the the user hit Cancel or there was an error.
	 */
	public File saveFile(Component parent, String currDirName) {
		return saveFile(parent, currDirName, null);
	}

	/**
	 * Opens a file commander from which the user can save a file. The default
	 * current directory is used when opening this dialog.
	 * The name of the selected file may not exist in the file system.
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified. Nothing happens if the user clicks Cancel.
	 * This method returns null in this case.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel or there was an error.
	 */
	public File saveFile(Component parent, File selectedFile) {
		return saveFile(parent, DEFAULT_CURR_DIR, selectedFile);
	}

	/**
	 * Opens a file commander from which the user can save a file. The name of
	 * the selected file may not exist in the file system.
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. It is better for a
	 * valid component to be specified. Nothing happens if the user clicks Cancel.
	 * This method returns null in this case.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of current directory
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel or there was an error.
	 */
	public File saveFile(Component parent, String currDirName, File selectedFile) {
		// Save is not one of the operations the override clears the selection for, so a suggested
		// name stays in the field when the user changes directory.
		fileOp = FileOperation.SAVE_FILE;
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		File currDir = null;
		if (currDirName != null) {
			currDir = new File (currDirName).getAbsoluteFile();
			try {currDir = currDir.getCanonicalFile();} catch (Throwable e) {}
			setCurrentDirectory(currDir);
		}
		// Same preselection rule as openFile. A missing file keeps its name in currDir, which is
		// the usual case when saving.
		if (currDir != null && selectedFile != null) {
			File selectedFileTmp = selectedFile.getAbsoluteFile();
			try {selectedFileTmp = selectedFileTmp.getCanonicalFile();} catch (Throwable e) {}
			if (selectedFileTmp.exists() && selectedFileTmp.isFile())
				setSelectedFile(selectedFileTmp);
			else
				setSelectedFile(new File(currDir.getAbsolutePath() + File.separator +
						selectedFileTmp.getName()));
		} else {
			setSelectedFile(selectedFile);
		}
		setApproveButtonMnemonic(0);
		setApproveButtonToolTipText(null);
		File file;
		if (showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			// No existence check, because the file may be new. An existing file is returned as is.
			if ((file = getSelectedFile()) != null)
				return file;
		}
		return null;
	}
	
	/**
	 * Opens a file commander from which the user can delete a selected file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.<br><br>
	 * The default current directory is used when opening this dialog.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File deleteFile (Component parent) {
		return deleteFile(parent, DEFAULT_CURR_DIR, null);
	}
	
	/**
	 * Opens a file commander from which the user can delete a selected file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of current directory
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File deleteFile (Component parent, String currDirName) {
		return deleteFile(parent, currDirName, null);
	}
	
	/**
	 * Opens a file commander from which the user can delete a selected file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.<br><br>
	 * The default current directory is used when opening this dialog.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File deleteFile (Component parent, File selectedFile) {
		return deleteFile(parent, DEFAULT_CURR_DIR, selectedFile);
	}

	/**
	 * Opens a file commander from which the user can delete a selected file. The selected
	 * file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of current directory
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File deleteFile (Component parent, String currDirName, File selectedFile) {
		// Same setup order as openFile: operation first, then directory, then preselection.
		fileOp = FileOperation.DELETE_FILE;
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		File currDir = null;
		if (currDirName != null) {
			currDir = new File (currDirName).getAbsoluteFile();
			try {currDir = currDir.getCanonicalFile();} catch (Throwable e) {}
			setCurrentDirectory(currDir);
		}
		if (currDir != null && selectedFile != null) {
			File selectedFileTmp = selectedFile.getAbsoluteFile();
			try {selectedFileTmp = selectedFileTmp.getCanonicalFile();} catch (Throwable e) {}
			if (selectedFileTmp.exists() && selectedFileTmp.isFile()) {
				setCurrentDirectory(selectedFileTmp.getParentFile());
				setSelectedFile(selectedFileTmp);
			} else
				setSelectedFile(new File(currDir.getAbsolutePath() + File.separator +
						selectedFileTmp.getName()));
		} else {
			setSelectedFile(selectedFile);
		}
		// Set before showDialog so the custom "Delete" approve button carries them. They stay set
		// on this instance afterwards.
		setApproveButtonMnemonic('D');
		setApproveButtonToolTipText("Delete selected file");
		File file;
		// Nothing is deleted here. The method only returns an existing regular file for the caller
		// to act on.
		if (showDialog(parent, "Delete") == JFileChooser.APPROVE_OPTION) {
			if ((file = getSelectedFile()) != null) {
				if (file.exists() && file.isFile())
					return file;
				else
					ErrorDialog.showErrorDialog(parent, "File Error", "Cannot find " +
							file.getName());	
			}
		}
		return null;
	}	
	
	/**
	 * Opens a file commander from which the user can select a file, but not open it.
	 * The selected file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.<br><br>
	 * The default current directory is used when opening this dialog.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File selectFile (Component parent) {
		return selectFile(parent, DEFAULT_CURR_DIR, null);
	}

	/**
	 * Opens a file commander from which the user can select a file, but not open it.
	 * The selected file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of current directory
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File selectFile (Component parent, String currDirName) {
		return selectFile(parent, currDirName, null);
	}

	/**
	 * Opens a file commander from which the user can select a file, but not open it.
	 * The selected file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.<br><br>
	 * The default current directory is used when opening this dialog.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File selectFile (Component parent, File selectedFile) {
		return selectFile(parent, DEFAULT_CURR_DIR, selectedFile);
	}

	/**
	 * Opens a file commander from which the user can select a file, but not open it.
	 * The selected file must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of current directory
	 * @param selectedFile File of which file to initially select
	 * @return File or null. Null is returned if the the user hit Cancel, selected file does
	 * 		not exist, or there was an error.
	 */	
	public File selectFile (Component parent, String currDirName, File selectedFile) {
		fileOp = FileOperation.SELECT_FILE;
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		File currDir = null;
		if (currDirName != null) {
			currDir = new File (currDirName).getAbsoluteFile();
			try {currDir = currDir.getCanonicalFile();} catch (Throwable e) {}
			setCurrentDirectory(currDir);
		}
		if (currDir != null && selectedFile != null) {
			File selectedFileTmp = selectedFile.getAbsoluteFile();
			try {selectedFileTmp = selectedFileTmp.getCanonicalFile();} catch (Throwable e) {}
			if (selectedFileTmp.exists() && selectedFileTmp.isFile()) {
				setCurrentDirectory(selectedFileTmp.getParentFile());
				setSelectedFile(selectedFileTmp);
			} else
				setSelectedFile(new File(currDir.getAbsolutePath() + File.separator +
						selectedFileTmp.getName()));
		} else {
			setSelectedFile(selectedFile);
		}
		// As in deleteFile, the custom approve button is set up before the dialog opens.
		setApproveButtonMnemonic('S');
		setApproveButtonToolTipText("Select selected file");
		File file;
		if (showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION) {
			if ((file = getSelectedFile()) != null) {
				// Selecting only checks that the file exists. The file is not opened or read.
				if (file.exists() && file.isFile())
					return file;
				else
					ErrorDialog.showErrorDialog(parent, "File Error", "Cannot find " +
							file.getName());	
			}
		}
		return null;
	}	
	
	/**
	 * Opens a file commander from which the user can select a directory.
	 * The selected directory must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.
	 * The default current directory is used when opening this dialog.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @return File or null. Null is returned if the the user hit Cancel, selected directory does
	 * 		not exist, or there was an error.
	 */	
	public File selectDirectory (Component parent) {
		// No overload takes a preselected file. The starting directory itself is preselected
		// instead.
		return selectDirectory(parent, DEFAULT_CURR_DIR);
	}
	
	/**
	 * Opens a file commander from which the user can select a directory.
	 * The selected directory must exist, or an error message will be displayed and null returned.
	 * Nothing happens if the user clicks Cancel. This method returns null in this
	 * case.<br>
	 * It is OK to specify a null component for the parent component. If done so,
	 * then this message dialog will be opened off-center. This is not recommended,
	 * and a better for a valid component to be specified.
	 * @param parent Component to be used as the parent of this dialog. Can be null
	 * @param currDirName String name of directory to work in. If it is null or not a valid
	 * 		directory, it is ignored
	 * @return File or null. Null is returned if the the user hit Cancel, selected directory does
	 * 		not exist, or there was an error.
	 */	
	public File selectDirectory (Component parent, String currDirName) {
		fileOp = FileOperation.SELECT_DIR;
		// Only directories can be chosen. SELECT_DIR also keeps the override from clearing the
		// selection set below.
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		File currDir = null;
		if (currDirName != null) {
			currDir = new File (currDirName).getAbsoluteFile();
			try {currDir = currDir.getCanonicalFile();} catch (Throwable e) {}
			// Browsing starts in the parent so the given directory shows as an entry and can be
			// preselected. For example, "/home/u/runs" opens "/home/u" with "runs" selected. A
			// root has no parent and is opened directly.
			if (currDir.getParent() != null)
				setCurrentDirectory(new File(currDir.getParent()));
			else
				setCurrentDirectory(currDir);
			// Preselected even if it does not exist. The check after the dialog catches that.
			setSelectedFile(currDir);
		}
		setApproveButtonMnemonic('S');
		setApproveButtonToolTipText("Select selected directory");
		File file;
		if (showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION) {
			if ((file = getSelectedFile()) != null) {
				// A typed name may not exist or may be a regular file, hence the recheck.
				if (file.exists() && file.isDirectory())
					return file;
				else
					ErrorDialog.showErrorDialog(parent, "Directory Error", "Cannot find " +
							file.getName());
			}
		}
		return null;
	}	
	
	/**
	 * Also called by the JFileChooser constructor before this class's fields are set. fileOp is
	 * still null then, so nothing is cleared.
	 */
	@Override
	public void setCurrentDirectory(File dir) {
		// A missing path or a regular file is ignored, and the chooser keeps its current
		// directory. Null is passed on, and JFileChooser then uses its default directory.
		if (dir != null && (!dir.exists() || !dir.isDirectory()))
			return;
		super.setCurrentDirectory(dir);
		// For file-picking operations, a directory change drops the selected name so that a name
		// from the previous folder is not carried into the new one. Save and directory selection
		// keep the name.
		if (dir != null && (fileOp == FileOperation.OPEN_FILE || fileOp == FileOperation.DELETE_FILE
				|| fileOp == FileOperation.SELECT_FILE)) {
			// Going through a non-null value first makes the change to null fire a property
			// change, even when the selection was already null. That is what clears the name
			// field.
			setSelectedFile(new File(""));
			setSelectedFile(null);
		}
	}
}
