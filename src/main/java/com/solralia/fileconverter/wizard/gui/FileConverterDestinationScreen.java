/*
 * Builds step 2 of the wizard, where each source file gets an output format and a save directory.
 * populate fills the format combo box from OfflineDataWriter's type names and turns the incoming
 * FileConversionSpec objects into table rows, filling in a missing writer or save directory on the
 * spec itself. Row i of the table model stands for specs.get(i), because rows are added, updated
 * and removed together with the list. Selection changes refresh the combo and the button states,
 * and the Update, Update All and Remove buttons edit the selected or all specs after a directory
 * chooser or a confirmation. getConversionSpecs hands the edited list to the caller.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.fileconverter.wizard.model.FileConversionSpec;
import com.solralia.fileconverter.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Allows user to specify the conversion format of the file, suggests it based
 * on current reader and defaults the save location to the user's home directory.
 * 
 */
public class FileConverterDestinationScreen extends JPanel implements ActionListener, ListSelectionListener {

	/**
	 * Column order of the table model. The ordinal() of each constant is used as the column index,
	 * so the order must match the header names below.
	 */
	private enum DEST_TABLE_COLUMN {
		READER, FILE, WRITER, DIR
	}

	/**
	 * Holds only specs that got a listed writer type, in table-row order, and is the list returned
	 * to callers.
	 */
	private ArrayList<FileConversionSpec> specs = new ArrayList<FileConversionSpec>();

	/**
	 * Start folder for the directory chooser. populate replaces it with the first kept file's
	 * parent, and each approved choice replaces it again.
	 */
	private File destDir = new File("./");

	/**
	 * Writer type names, sorted in place by populate. They fill the combo box and decide which
	 * specs are kept.
	 */
	private ArrayList<String> writers = OfflineDataWriter.getTypeNames();

	private JLabel title;

	private JLabel helpImage;

	private JLabel writerTypeLabel;

	private JTextArea educationalText;

	private JComboBox writerList;

	private JButton updateButton;

	private JButton updateAllButton;

	private JButton removeButton;

	private JTable destinationTable;

	private JScrollPane destinationPane;

	private JFrame parent;

	private DefaultTableModel destinationModel;

	private Constants.COLOR_THEME theme;

	/**
	 * populate needs the combo box and table model built by initComponents, so that call must come
	 * first. Update and Remove are disabled here because they start enabled, and valueChanged only
	 * toggles them on later selection changes.
	 */
	public FileConverterDestinationScreen(JFrame parent, Constants.COLOR_THEME theme, ArrayList<FileConversionSpec> conversionSpecs) {
		this.parent = parent;
		this.initComponents(theme);
		this.populate(conversionSpecs);
		this.updateButton.addActionListener(this);
		this.updateAllButton.addActionListener(this);
		this.removeButton.addActionListener(this);
		this.destinationTable.getSelectionModel().addListSelectionListener(this);
		this.destinationTable.clearSelection();
		this.updateButton.setEnabled(false);
		this.removeButton.setEnabled(false);
		this.repaint();
	}

	private void initComponents(final Constants.COLOR_THEME th) {
		this.theme = th;
		this.title = new JLabel();
		this.helpImage = new JLabel();
		this.writerTypeLabel = new JLabel();
		this.educationalText = new JTextArea();
		this.writerList = new JComboBox();
		this.updateButton = new JButton();
		this.updateAllButton = new JButton();
		this.removeButton = new JButton();
		this.destinationTable = new JTable();
		this.destinationPane = new JScrollPane();

		this.helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/fileconverter/wizard/gui/images/help_logo.gif")));

		this.helpImage.setToolTipText("Help");
		this.helpImage.setToolTipText("Help");

		this.helpImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent arg0) {
				String helpText = "Select format and location for converted files.\n"
						+ "First select the source file(s).\n" + "Next select the format for converted file(s).\n"
						+ "Next select the location for converted file(s).\n"
						+ "You can apply a format and a save location to one or more source file(s) by selecting the Update button.\n"
						+ "You can apply a format and a save location to all source files by selecting the UpdateAll button.";
				HelpDialog helpDialog = new HelpDialog(parent, helpText, theme);
				helpDialog.setVisible(true);
			}
		});

		GridBagConstraints gbc = null;
		this.setLayout(new GridBagLayout());
		this.setBackground(th.panelBackGround);
		this.setForeground(th.panelForeGround);

		this.title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11)); // NOI18N
		this.title.setHorizontalAlignment(SwingConstants.CENTER);
		this.title.setText("Step 2 - Select format and location for converted files");
		this.title.setBorder(BorderFactory.createEtchedBorder());
		this.title.setBackground(th.panelBackGround);
		this.title.setForeground(th.panelForeGround);
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 50), 0, 0);
		this.add(this.title, gbc);

		this.helpImage.setBackground(th.panelBackGround);
		this.helpImage.setForeground(th.panelForeGround);
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 735, 0, 10), 0, 0);
		this.add(this.helpImage, gbc);

		this.educationalText.setBackground(th.panelBackGround);
		this.educationalText.setForeground(th.panelForeGround);
		this.educationalText.setColumns(20);
		this.educationalText.setEditable(false);
		this.educationalText.setLineWrap(true);
		this.educationalText.setRows(2);
		this.educationalText.setText("Please specify format for the converted file(s)");
		this.educationalText.setWrapStyleWord(true);
		this.educationalText.setAutoscrolls(false);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 5, 20), 0, 0);
		this.add(this.educationalText, gbc);

		this.writerTypeLabel.setText("File Type");
		this.writerTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.writerTypeLabel.setBackground(th.panelBackGround);
		this.writerTypeLabel.setForeground(th.panelForeGround);
		gbc = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 5, 10), 0, 0);
		this.add(this.writerTypeLabel, gbc);

		this.writerList.setBackground(th.editableComponentBackGround);
		this.writerList.setForeground(th.editableComponentForeGround);
		gbc = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.025, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 250), 0,
				0);
		this.add(this.writerList, gbc);

		this.updateButton.setText("Update");
		this.updateButton.setBackground(th.componentBackGround);
		this.updateButton.setForeground(th.componentForeGround);
		gbc = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 10), 0, 0);
		this.add(this.updateButton, gbc);

		this.updateAllButton.setText("Update All");
		this.updateAllButton.setBackground(th.componentBackGround);
		this.updateAllButton.setForeground(th.componentForeGround);
		gbc = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.025, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 250), 0,
				0);
		this.add(this.updateAllButton, gbc);

		// All four columns are read-only and their classes are String and File, so cells take
		// CustomTableCellRenderer's read-only colors and show each File as its text form.
		this.destinationModel = new DefaultTableModel(new Object[][] {}, new String[] { "Old Format", "File", "New Format", "Save Location" }) {
			Class[] types = new Class[] { java.lang.String.class, java.io.File.class, java.lang.String.class, java.io.File.class };
			boolean[] canEdit = new boolean[] { false, false, false, false };

			public Class getColumnClass(int columnIndex) {
				return this.types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return this.canEdit[columnIndex];
			}
		};
		this.destinationTable.setModel(this.destinationModel);
		this.destinationTable.getTableHeader().setReorderingAllowed(false);
		this.destinationTable.setBackground(th.panelBackGround);
		this.destinationTable.setForeground(th.componentForeGround);
		this.destinationTable.setGridColor(th.editableComponentForeGround);
		// With alternation on and every cell read-only, even rows use componentBackGround and odd
		// rows use panelBackGroundDark.
		CustomTableCellRenderer cr = new CustomTableCellRenderer(th, true);
		TableHeaderRenderer tr = new TableHeaderRenderer(th);
		// APPLY CELL RENDERER
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.READER.ordinal()).setCellRenderer(cr);
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.FILE.ordinal()).setCellRenderer(cr);
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.WRITER.ordinal()).setCellRenderer(cr);
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.DIR.ordinal()).setCellRenderer(cr);
		// APPLY HEADER RENDERER
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.READER.ordinal()).setHeaderRenderer(tr);
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.FILE.ordinal()).setHeaderRenderer(tr);
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.WRITER.ordinal()).setHeaderRenderer(tr);
		this.destinationTable.getColumnModel().getColumn(DEST_TABLE_COLUMN.DIR.ordinal()).setHeaderRenderer(tr);
		this.destinationTable.setRowSelectionAllowed(true);
		// Multiple-interval selection lets Update and Remove act on any set of rows, not only a
		// contiguous block.
		this.destinationTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.destinationTable.setSelectionBackground(theme.selectionBackGround);
		this.destinationTable.setSelectionForeground(theme.selectionForeGround);
		this.destinationPane.setBackground(th.panelBackGround);
		this.destinationPane.setForeground(th.panelForeGround);
		this.destinationPane.setViewportBorder(BorderFactory.createLineBorder(th.panelForeGround));
		this.destinationPane.getViewport().setBackground(th.panelBackGround);
		this.destinationPane.getViewport().setForeground(th.panelForeGround);
		this.destinationPane.setViewportView(this.destinationTable);
		this.destinationPane.setBorder(BorderFactory.createEmptyBorder());
		gbc = new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 20, 5, 20), 0, 0);
		this.add(this.destinationPane, gbc);

		this.removeButton.setText("Remove");
		this.removeButton.setBackground(th.componentBackGround);
		this.removeButton.setForeground(th.componentForeGround);
		gbc = new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 250), 0, 0);
		this.add(this.removeButton, gbc);

		Set<AWTKeyStroke> forwardKeys = this.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		// The returned set can't be modified, so it is copied before Enter is added. Enter then
		// moves focus forward like Tab.
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		// When the panel itself gets focus, focus is passed on to the file type combo box.
		this.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				writerList.requestFocus();
			}
		});
	}

	/**
	 * Returns the live list rather than a copy, so later edits on this screen show up in what the
	 * caller holds.
	 */
	public ArrayList<FileConversionSpec> getConversionSpecs() {
		return this.specs;
	}

	private void populate(ArrayList<FileConversionSpec> conversionSpecs) {
		// Sorting first means the combo box lists types alphabetically and the default writer
		// picked below is the first name in that order.
		Collections.sort(writers);
		Iterator i = writers.iterator();
		String reader;

		while (i.hasNext()) {
			reader = (String) i.next();
			writerList.addItem(reader);
		}

		// specs is rebuilt from scratch from the argument.
		this.specs.clear();

		Iterator iter = conversionSpecs.iterator();
		while (iter.hasNext()) {
			FileConversionSpec spec = (FileConversionSpec) iter.next();
			// A missing writer becomes the first sorted name that differs from the reader type,
			// ignoring case. With writers [CSV, XML] and reader "csv" it becomes XML. If no name
			// differs, the writer stays null.
			if (spec.writerType == null) {
				Iterator i1 = writers.iterator();
				while (i1.hasNext()) {
					String writer = (String) i1.next();
					if (!writer.toLowerCase().equals(spec.readerType.toLowerCase())) {
						spec.writerType = writer;
						break;
					}
				}
			}
			// A missing save directory becomes the user's home directory.
			if (spec.saveDir == null) {
				spec.saveDir = new File(System.getProperty("user.home"));
			}
			// The lookup is exact and case-sensitive. A spec whose writer is null or not a listed
			// name gets no row and is left out of specs, which keeps table rows and specs aligned.
			if (writers.indexOf(spec.writerType) != -1) {
				this.destinationModel.addRow(new Object[] { spec.readerType, spec.inFile, spec.writerType, spec.saveDir });
				specs.add(spec);
			}
		}
		// The chooser then opens in the folder of the first kept file.
		if (specs.size() > 0) {
			this.destDir = specs.get(0).inFile.getParentFile();
		}

	}

	/**
	 * Update and Remove stay enabled only while rows are selected. The file type list is rebuilt
	 * only on non-adjusting events. It then lists every writer except the reader type of the first
	 * selected row and preselects that row's current writer.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			if (this.destinationTable.getSelectionModel().isSelectionEmpty()) {
				this.updateButton.setEnabled(false);
				this.removeButton.setEnabled(false);
			} else {
				this.updateButton.setEnabled(true);
				this.removeButton.setEnabled(true);
				// show available writers only.
				int selectedRow = this.destinationTable.getSelectedRow();

				this.writerList.removeAllItems();

				// Indexing specs by table row relies on rows and specs staying in step.
				String readerType = this.specs.get(selectedRow).readerType;
				String writer;

				Iterator i = writers.iterator();
				while (i.hasNext()) {
					writer = (String) i.next();

					if (!writer.equalsIgnoreCase(readerType)) {
						this.writerList.addItem(writer);
					}
				}

				// Preselects the row's current writer, read back from the table's WRITER column.
				this.writerList.setSelectedItem(this.destinationTable.getValueAt(selectedRow, DEST_TABLE_COLUMN.WRITER.ordinal()));
			}
		} else {
			if (this.destinationTable.getSelectionModel().isSelectionEmpty()) {
				this.updateButton.setEnabled(false);
				this.removeButton.setEnabled(false);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == this.updateButton) {
			String writerType = (String) this.writerList.getSelectedItem();
			int[] selectedRows = this.destinationTable.getSelectedRows();
			// Stops without changes when no rows are reported or when more rows are selected than
			// there are specs.
			if (selectedRows == null || selectedRows.length > this.specs.size()) {
				return;
			}
			// Cancelling the chooser leaves every spec unchanged, but the selection is still
			// cleared below.
			File f = selectDir();
			if (f != null) {
				this.destDir = f;
				FileConversionSpec spec;
				for (int i = 0; i < selectedRows.length; i++) {
					spec = this.specs.get(selectedRows[i]);
					spec.saveDir = f;
					// A chosen type equal to the row's reader type, ignoring case, is skipped, so
					// that row keeps its old writer but still gets the new directory. For example,
					// CSV applied to a csv source changes only the save location.
					if (!writerType.equalsIgnoreCase(spec.readerType)) {
						spec.writerType = writerType;
					}
					// Table cells are written from the spec, so the view shows the values actually
					// stored.
					this.destinationTable.setValueAt(spec.writerType, selectedRows[i], DEST_TABLE_COLUMN.WRITER.ordinal());
					this.destinationTable.setValueAt(spec.saveDir, selectedRows[i], DEST_TABLE_COLUMN.DIR.ordinal());
				}
			}
			this.destinationTable.clearSelection();
			this.repaint();
		} else if (e.getSource() == this.updateAllButton) {
			// Same rules as Update, applied to every row in order. No selection is needed.
			String writerType = (String) this.writerList.getSelectedItem();
			File f = selectDir();
			if (f != null) {
				this.destDir = f;
				FileConversionSpec spec;
				for (int i = 0; i < this.specs.size(); i++) {
					spec = this.specs.get(i);
					spec.saveDir = f;
					if (!writerType.equalsIgnoreCase(spec.readerType)) {
						spec.writerType = writerType;
					}
					this.destinationTable.setValueAt(spec.writerType, i, DEST_TABLE_COLUMN.WRITER.ordinal());
					this.destinationTable.setValueAt(spec.saveDir, i, DEST_TABLE_COLUMN.DIR.ordinal());
				}
			}
			this.destinationTable.clearSelection();
			this.repaint();
		} else if (e.getSource() == this.removeButton) {
			int[] selectedRows = this.destinationTable.getSelectedRows();
			if (selectedRows == null || selectedRows.length > this.specs.size()) {
				return;
			}
			// Rows are removed only after the user confirms in the themed dialog.
			boolean result = OptionDialog.showConfirmDialog(this, this.theme, "Confirm File Removal",
					"Do you want to remove the selected source file(s) from the list?");
			if (result) {
				// Removing from the highest index down keeps lower indices valid. For rows {1, 3},
				// row 3 goes first, whereas removing row 1 first would shift the old row 3 to
				// index 2. The model and specs lose the same index each time.
				Arrays.sort(selectedRows);
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					this.destinationModel.removeRow(selectedRows[i]);
					this.specs.remove(selectedRows[i]);
				}
				this.destinationTable.clearSelection();
			}
		}
	}

	/**
	 * Opens a chooser for a single directory, starting at destDir, and returns the file it
	 * reports as selected, or null if the dialog is not approved.
	 */
	private File selectDir() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setBackground(theme.componentBackGround);
		fileChooser.setForeground(theme.componentForeGround);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setDialogTitle("Select directory for converted files");
		// Opens at the last approved directory, or at the first kept file's folder after populate.
		fileChooser.setCurrentDirectory(this.destDir);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fileChooser.getSelectedFile();
	}

}
