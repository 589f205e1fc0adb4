/*
 * Builds the first wizard step, where the user picks a file format and a list of source files to
 * convert. The list lives twice, in specs and in the table model, row for row in the same order,
 * and add, update and remove edit both at the same index. getConversionSpecs hands out the specs
 * list itself. Table selection events enable Update and Remove and lock the format list, while
 * sourceDir carries the last browsed folder from one file chooser to the next. Building the screen
 * also enlarges and moves the parent frame.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.model.FileConversionSpec;
import com.solralia.fileconverter.wizard.util.Constants;
import com.solralia.project.daccess.OfflineDataSet;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

public class FileConverterSourceScreen extends JPanel implements ActionListener, ListSelectionListener {

    /**
     * Shared by all instances: the first constructor call records the parent's bounds in origR,
     * and every later screen sizes the frame from that record, so going back and forth does not
     * shift the window further each time.
     */
    static boolean firstTime = true;
    static Rectangle origR;
    private ArrayList<FileConversionSpec> specs = new ArrayList<FileConversionSpec>();
    private File sourceDir = new File("");
    private JLabel title;
    private JLabel helpImage;
    private JLabel readerTypeLabel;
    private JTextArea educationalText;
    private JComboBox readerList;
    private JButton addButton;
    private JButton updateButton;
    private JButton removeButton;
    private JTable sourceTable;
    private JScrollPane sourcePane;
    private JFrame parent;
    private DefaultTableModel sourceModel;
    private Constants.COLOR_THEME theme;

    private static enum SOURCE_TABLE_COLUMN {

        READER, FILE;
    }

    /** Creates new form FileConverterSourceScreen */
    public FileConverterSourceScreen(JFrame newParent, Constants.COLOR_THEME theme, ArrayList<FileConversionSpec> conversionSpecs) throws FileNotFoundException, IOException {
        super();
        if (firstTime) {
            origR = new Rectangle(newParent.getBounds());
            firstTime = false;
        }
        parent = newParent;
        // The frame is hidden while the components are built and shown again once it has its new
        // bounds.
        parent.setVisible(false);
        initComponents(theme);
        populate(conversionSpecs);
        addButton.addActionListener(this);
        updateButton.addActionListener(this);
        removeButton.addActionListener(this);
        sourceTable.getSelectionModel().addListSelectionListener(this);
        // Starts with no row selected, so Update and Remove stay off until a row is picked.
        sourceTable.clearSelection();
        updateButton.setEnabled(false);
        removeButton.setEnabled(false);

        // Grows the frame to 800x600 and moves it up and left; a frame first centred at (700, 390)
        // ends at (600, 240).
        Rectangle r = new Rectangle(origR);
        r.x -= 100;
        r.y -= 150;
        r.height = 600;
        r.width = 800;
        parent.setBounds(r);
        parent.setVisible(true);
        repaint();
    }

    private void initComponents(Constants.COLOR_THEME th) throws FileNotFoundException, IOException {
        theme = th;

        title = new JLabel();
        helpImage = new JLabel();
        readerTypeLabel = new JLabel();
        educationalText = new JTextArea();
        readerList = new JComboBox();
        addButton = new JButton();
        updateButton = new JButton();
        removeButton = new JButton();
        sourceTable = new JTable();
        sourcePane = new JScrollPane();

        // Browsing starts in the Data folder under FTE 3.7 in the user's home when that folder
        // exists; otherwise sourceDir stays the empty path.
        File file = new File(System.getProperty("user.home", ".") + File.separator + "FTE 3.7", "Data");
        if (file.exists()) {
            sourceDir = file;
        }

        helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/fileconverter/wizard/gui/images/help_logo.gif")));
        helpImage.setToolTipText("Help");

        helpImage.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                String helpText = "Select source files to be converted.\nFirst select the file format.\nNext select Add/Update to select one or more files."
                        + "\nYou can delete one or more selections by selecting the Remove button.";
                new HelpDialog(parent, helpText, theme).setVisible(true);
            }
        });

        // Now add behavior to the components
        GridBagConstraints gbc = null;   // All constraints in this class will be for GridBagLayout
        setLayout(new GridBagLayout());
        setBackground(theme.panelBackGround);
        setForeground(theme.panelForeGround);

        // title
        title.setFont(new Font("Tahoma", Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 1 - Select files to be converted");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
        title.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 50), 0, 0);
        add(title, gbc);

        // HelpImage
        helpImage.setBackground(theme.panelBackGround);
        helpImage.setForeground(theme.panelForeGround);
        // Shares grid cell (0,0) with the title; the 735-pixel left inset pushes the icon to the
        // right end of that row.
        gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 735, 0, 10), 0, 0);
        add(helpImage, gbc);

        //Screen explanation
        educationalText.setBackground(theme.panelBackGround);
        educationalText.setForeground(theme.panelForeGround);
        educationalText.setColumns(20);
        educationalText.setEditable(false);
        educationalText.setLineWrap(true);
        educationalText.setRows(2);
        educationalText.setText("Please specify format of the file(s) to be converted");
        educationalText.setWrapStyleWord(true);
        educationalText.setAutoscrolls(false);
        gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 5, 20), 0, 0);
        add(educationalText, gbc);

        //File format
        readerTypeLabel.setText("File Type");
        readerTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        readerTypeLabel.setBackground(theme.panelBackGround);
        readerTypeLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 25, 10, 10), 0, 0);
        add(readerTypeLabel, gbc);
        readerList.setBackground(theme.editableComponentBackGround);
        readerList.setForeground(theme.editableComponentForeGround);
        // The 250-pixel right inset keeps the format list narrow; the Update and Remove buttons
        // use the same inset.
        gbc = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.025, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 250), 0, 0);
        add(readerList, gbc);

        // Add files button
        addButton.setText("Add File(s)");
        addButton.setBackground(theme.componentBackGround);
        addButton.setForeground(theme.componentForeGround);
        gbc = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 10), 0, 0);
        add(addButton, gbc);
        // update files button
        updateButton.setText("Update File");
        updateButton.setBackground(theme.componentBackGround);
        updateButton.setForeground(theme.componentForeGround);
        gbc = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 250), 0, 0);
        add(updateButton, gbc);
        // Various source files list
        sourceModel = new DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "Format", "File"}) {

            // Column classes and editable flags are indexed by model column, matching
            // SOURCE_TABLE_COLUMN: READER is 0 (Format) and FILE is 1 (File).
            Class[] types = new Class[]{
                String.class, File.class
            };
            // Cells cannot be edited in the table, yet the update action still changes them
            // through setValueAt, which does not consult this flag.
            boolean[] canEdit = new boolean[]{
                false, false
            };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        sourceTable.setModel(sourceModel);

        // With reordering disabled the view column index stays equal to the model index, so
        // SOURCE_TABLE_COLUMN ordinals address the right columns; with no sorter set, a view row
        // is also the index into specs.
        sourceTable.getTableHeader().setReorderingAllowed(false);
        sourceTable.setBackground(theme.panelBackGround);
        sourceTable.setForeground(theme.componentForeGround);
        sourceTable.setGridColor(theme.editableComponentForeGround);
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        sourceTable.getColumnModel().getColumn(SOURCE_TABLE_COLUMN.READER.ordinal()).setCellRenderer(cr);
        sourceTable.getColumnModel().getColumn(SOURCE_TABLE_COLUMN.FILE.ordinal()).setCellRenderer(cr);
        sourceTable.getColumnModel().getColumn(SOURCE_TABLE_COLUMN.READER.ordinal()).setHeaderRenderer(tr);
        sourceTable.getColumnModel().getColumn(SOURCE_TABLE_COLUMN.FILE.ordinal()).setHeaderRenderer(tr);
        sourceTable.getColumnModel().getColumn(SOURCE_TABLE_COLUMN.READER.ordinal()).setMaxWidth(250);
        sourceTable.setRowSelectionAllowed(true);
        // Single selection means each action works on the one row that getSelectedRow returns.
        sourceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sourceTable.setSelectionBackground(theme.selectionBackGround);
        sourceTable.setSelectionForeground(theme.selectionForeGround);

        sourcePane.setBackground(theme.panelBackGround);
        sourcePane.setForeground(theme.panelForeGround);
        sourcePane.getViewport().setBackground(theme.panelBackGround);
        sourcePane.getViewport().setForeground(theme.panelForeGround);
        sourcePane.getVerticalScrollBar().setBackground(theme.componentBackGround);
        sourcePane.getVerticalScrollBar().setForeground(theme.componentForeGround);

        sourcePane.setViewportView(sourceTable);
        sourcePane.setViewportBorder(BorderFactory.createLineBorder(theme.panelForeGround));
        sourcePane.setBorder(BorderFactory.createEmptyBorder());
        gbc = new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 20, 5, 100), 0, 0);
        add(sourcePane, gbc);

        // remove button
        removeButton.setText("Remove");
        removeButton.setBackground(theme.componentBackGround);
        removeButton.setForeground(theme.componentForeGround);
        gbc = new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 250), 0, 0);
        add(removeButton, gbc);


        Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
        // Enter joins the Tab keys, so pressing it moves focus to the next component.
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                // Focus reaching the panel goes straight on to the format list.
                readerList.requestFocus();
            }
        });
    }

    public ArrayList<FileConversionSpec> getConversionSpecs() {
        return specs;
    }

    private void populate(ArrayList<FileConversionSpec> conversionSpecs) {
        // The combo box lists the type names in sorted order; the returned list itself is sorted
        // in place.
        ArrayList<String> readers = OfflineDataSet.getTypeNames();
        Collections.sort(readers);
        for (String reader : readers) {
            readerList.addItem(reader);
        }

        specs.clear();
        for (FileConversionSpec spec : conversionSpecs) {
            // A spec whose format is not among the known type names is left out of both the table
            // and specs, so the two stay aligned; three incoming specs with one unknown format
            // give two rows.
            if (readers.indexOf(spec.readerType) == -1) {    // Skip formats that are not available
                continue;
            }
            sourceModel.addRow(new Object[]{spec.readerType, spec.inFile});
            specs.add(spec);
        }
        // Start browsing in the directory of the first listed file
        if (specs.size() > 0) {
            // getParentFile returns null for a bare file name, and JFileChooser then falls back to
            // the user's default folder.
            sourceDir = specs.get(0).inFile.getParentFile();
        }
    }

    /**
     * While selecting, the buttons follow the selection and the format list shows the row's
     * format. A final event does the same, including for an empty selection, as produced by
     * clearSelection in actionPerformed.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting() || !sourceTable.getSelectionModel().isSelectionEmpty()) { // Still selecting, or a row is selected
            if (sourceTable.getSelectionModel().isSelectionEmpty()) {
                updateButton.setEnabled(false);
                removeButton.setEnabled(false);
                readerList.setEnabled(true);
            } else {
                updateButton.setEnabled(true);
                removeButton.setEnabled(true);
                int selectedRow = sourceTable.getSelectedRow();
                // Showing the row's format and disabling the list makes Update keep that format,
                // since Update reads the list's current item.
                readerList.setSelectedItem(sourceTable.getValueAt(selectedRow, SOURCE_TABLE_COLUMN.READER.ordinal()));
                readerList.setEnabled(false); // Format cannot be chosen anymore in update mode
            }
        } else if (sourceTable.getSelectionModel().isSelectionEmpty()) { // the selection is finished and empty
            updateButton.setEnabled(false);
            removeButton.setEnabled(false);
            readerList.setEnabled(true);
        }
    }

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == addButton) {
            // If the format list is empty the type is null and the chooser opens without a format
            // filter.
            String readerType = (String) readerList.getSelectedItem();
            File[] files = selectFiles(readerType);
            boolean duplicate = false;
            if (files == null || files.length == 0) {
                return;
            }

            for (File f : files) {
                duplicate = false;
                // Each file is checked against every spec, including those added earlier in this
                // loop, so a file already listed or picked twice is added once; choosing a.csv and
                // b.csv when a.csv is listed adds only b.csv.
                for (FileConversionSpec spec : specs) {
                    if (spec.inFile.equals(f)) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    continue;
                }
                FileConversionSpec newSpec = new FileConversionSpec();
                newSpec.inFile = f;
                newSpec.readerType = readerType;
                // The output folder defaults to the folder of the input file.
                newSpec.saveDir = f.getParentFile();
                specs.add(newSpec);
                sourceModel.addRow(new Object[]{newSpec.readerType, newSpec.inFile});
            }
            // We will set the sourceDir to the directory where the last file is
            sourceDir = files[files.length - 1].getParentFile();
            sourceTable.clearSelection();
            repaint();
        } else if (e.getSource() == updateButton) {
            String readerType = (String) readerList.getSelectedItem();
            int selectedRow = sourceTable.getSelectedRow();
            // The row index addresses both specs and the table, so an index outside specs ends the
            // action.
            if (selectedRow < 0 || selectedRow >= specs.size()) {
                return;
            }
            File f = selectFile(readerType);
            if (f != null) {
                // Here sourceDir holds the chosen file itself; JFileChooser opens the parent
                // folder when given a file that is not a directory.
                sourceDir = f;
                for (FileConversionSpec spec : specs) {
                    // Picking a file that is already listed, including the row's own file, returns
                    // before clearSelection, leaving the row selected and unchanged.
                    if (spec.inFile.equals(f)) {
                        return;
                    }
                }
                // Only inFile and readerType change; the spec's saveDir keeps its earlier value.
                FileConversionSpec spec = specs.get(selectedRow);
                spec.inFile = f;
                spec.readerType = readerType;
                sourceTable.setValueAt(spec.readerType, selectedRow, SOURCE_TABLE_COLUMN.READER.ordinal());
                sourceTable.setValueAt(spec.inFile, selectedRow, SOURCE_TABLE_COLUMN.FILE.ordinal());
            }

            // Clearing the selection fires valueChanged, which turns Update and Remove off and
            // unlocks the format list.
            sourceTable.clearSelection();
            repaint();
        } else if (e.getSource() == removeButton) {
            int selectedRow = sourceTable.getSelectedRow();
            if ((selectedRow < 0) || (selectedRow >= specs.size())) {
                return;
            }
            if (OptionDialog.showConfirmDialog(this, theme, "Confirm File Removal",
                    "Do you want to remove the selected source file from the list?")) {
                // Row and spec are removed at the same index so the table and specs stay in step.
                sourceModel.removeRow(selectedRow);
                specs.remove(selectedRow);
                sourceTable.clearSelection();
            }
        }
    }

    /**
     * Returns null when the dialog is cancelled or closed, otherwise the chosen files; the
     * all-files filter stays available beside the format filter.
     */
    private File[] selectFiles(String type) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setBackground(theme.componentBackGround);
        fileChooser.setForeground(theme.componentForeGround);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setDialogTitle("Select Files to be converted");
        fileChooser.setCurrentDirectory(sourceDir);

        if (type != null) {
            fileChooser.setFileFilter(new FileFormatFilter(type));
        }
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fileChooser.getSelectedFiles();
    }

    /**
     * Single-file counterpart of selectFiles, returning null on cancel.
     */
    private File selectFile(String type) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setBackground(theme.componentBackGround);
        fileChooser.setForeground(theme.componentForeGround);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setDialogTitle("Select File to be converted");
        fileChooser.setCurrentDirectory(sourceDir);

        if (type != null) {
            fileChooser.setFileFilter(new FileFormatFilter(type));
        }
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fileChooser.getSelectedFile();
    }

    /**
     * Matches files by name suffix only: the end of the file name is compared with the trimmed
     * type name, ignoring case.
     */
    class FileFormatFilter extends FileFilter {

        String readerType = null;

        FileFormatFilter(String selectedReader) {
            // Because of the trim, a type of " CSV " matches as CSV; a null type throws here,
            // which is why both callers check for null first.
            readerType = selectedReader.trim();
        }

        @Override
        public boolean accept(File f) {
            // Directories are accepted so the user can still move between folders in the chooser.
            if (f.isDirectory()) {
                return true;
            }
            String fName = f.getName();
            // No dot is required, so CSV accepts report.Csv and also a name that ends in csv with
            // no extension.
            if (fName != null && fName.toLowerCase().endsWith(readerType.toLowerCase())) {
                return true;
            }
            return false;
        }

        @Override
        public String getDescription() {
            // The label shown in the chooser, such as *.csv for CSV.
            return "*." + readerType.toLowerCase();
        }
    }
}
