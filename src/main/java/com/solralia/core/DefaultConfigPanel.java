/*
 * Builds an editing panel for a Pluggable's configurations and writes the edited values back to
 * it. initComponents copies the element's parallel lists of config names, values and types, sorts
 * each config by its exact class into one of six two- or three-column tables, and gives each
 * MultiSelectable config a checkbox table of its own. getConfiguredElement walks the same lists in
 * the same order, so row r of a kind's table is read back as the r-th config of that kind. The new
 * list then replaces the element's configs. setElement clears everything and runs initComponents
 * again for the new element.
 */
package com.solralia.core;

import com.solralia.gui.DefaultNumericCellEditor;
import com.solralia.gui.EncodedCellRenderer;
import com.solralia.gui.utils.FileCellEditor;
import com.solralia.gui.utils.FileCellRenderer;
import com.solralia.project.model.Project;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/*
 * Provides a default layout for the configurations of
 * Pluggables that consist of simple Boolean, Numeric,
 * Text, File, Password and List configurations.
 * 
 */
public class DefaultConfigPanel extends ConfigPanel<Pluggable>
{
	/**
	 * Both arrays are indexed by ConfigTable ordinal, so configTables[ConfigTable.PWD.ordinal()]
	 * is the Password table.
	 */
	private DefaultTable[] configTables = new DefaultTable[ConfigTable.values().length];
	private JPanel[] configTablePanels = new JPanel[ConfigTable.values().length];
	
	/**
	 * Parallel lists copied from the element: the same index in all three is one config. Row
	 * placement and read-back both depend on this alignment.
	 */
	private ArrayList<String> configNames = new ArrayList<String>();
	private ArrayList<Object> configs = new ArrayList<Object>();
	private ArrayList<Class<?>> configTypes = new ArrayList<Class<?>>();
	
	/**
	 * Created by the build methods, and created again on every rebuild, so these fields always
	 * refer to the current tables' components.
	 */
	private JPasswordField pwdField;	 
	private JComboBox selectableComboBox;
	private FileCellEditor fileCellEditor;
	private FileCellRenderer fileCellRenderer;
	
	/**
	 * Both arrays are sized to the number of MultiSelectable configs, and entry n belongs to the
	 * n-th such config in list order.
	 */
	private DefaultTable[] multiChoiceConfigTables;
	private JPanel[] configMultiChoicePanels;
	
	public DefaultConfigPanel(Pluggable elementIn)
	{
		super(elementIn);
		initComponents();
	}
	
	/**
	 * The ordinal indexes the table, panel and row-counter arrays. The label appears in section
	 * headings as "<label> Configurations" and in error messages.
	 */
	public enum ConfigTable
	{
		BOOL("Boolean"),
		NUM("Numeric"),
		TXT("Text"),
		FILE("File"),
		PWD("Password"),
		LIST("List");
		
		public final String label;
		private ConfigTable(String labelIn)
		{
			this.label = labelIn;
		}
		
		@Override
	    public String toString() 
		{
	        return label;
	    }
	}
	
	/**
	 * Tables are built before the element's configs are copied. A counting pass sizes the
	 * multi-choice arrays, and a fill pass puts each config in its row. Only sections that
	 * received rows are then added to this panel.
	 */
	private void initComponents()
	{
		this.setLayout(new GridBagLayout());
		UserGBConstraints centerGBC = new UserGBConstraints(this);
				
		UserGBConstraints[] configTableGBCs = new UserGBConstraints[ConfigTable.values().length];
		// Each of the six kinds gets its own panel, constraints and empty table, even if no config
		// of that kind exists.
		for (ConfigTable tt : ConfigTable.values()) 
		{
			configTablePanels[tt.ordinal()] = new JPanel(new GridBagLayout());
			configTableGBCs[tt.ordinal()] = new UserGBConstraints(configTablePanels[tt.ordinal()]);
			configTables[tt.ordinal()] = tt == ConfigTable.BOOL ? buildBoolTable() : tt == ConfigTable.NUM ? 
					buildNumTable() : tt == ConfigTable.TXT ? buildTxtTable() : tt == ConfigTable.FILE ? 
							buildFileTable() : tt == ConfigTable.PWD ? buildPwdTable() : 
								tt == ConfigTable.LIST ? buildListTable() : null;
		}
				
		// addAll appends, so these lists must be empty first; setElement clears them before it
		// calls this again.
		Pluggable pluggable = this.getElement();
		this.configNames.addAll(pluggable.getConfigNames());
		this.configs.addAll(pluggable.getConfigs());
		this.configTypes.addAll(pluggable.getConfigTypes());
		
		int[] configTableIndices = new int[ConfigTable.values().length];
		
		// Look for possible multiple choice configs and handle these
		// first so that they can be ignored later
		int listCount = 0;
		// The number of MultiSelectable configs is counted first so each multi-choice array can be
		// allocated at its exact size.
		for(Class<?> clazz : configTypes)
			if(clazz == MultiSelectable.class)
				listCount++;
		
		multiChoiceConfigTables = new DefaultTable[listCount];
		UserGBConstraints[] configMultiChoiceGBCs = new UserGBConstraints[listCount];
		configMultiChoicePanels = new JPanel[listCount];
		
		// The counter is reused to fill the arrays in list order. It is reset again below, so the
		// fill pass matches the n-th MultiSelectable config to the n-th table.
		listCount = 0;
		for(int i = 0; i < configTypes.size(); i++)
		{
			Class<?> clazz = configTypes.get(i);
			if(clazz == MultiSelectable.class)
			{
				multiChoiceConfigTables[listCount] = buildMultiListTable(configNames.get(i));
				configMultiChoicePanels[listCount] = new JPanel(new GridBagLayout());
				configMultiChoiceGBCs[listCount] = new UserGBConstraints(configMultiChoicePanels[listCount]);
				listCount++;
			}
		}
		
		// configTableIndices holds the next free row for each kind. For types [Boolean, Integer,
		// String, Integer], the configs land in BOOL row 0, NUM rows 0 and 1, and TXT row 0.
		listCount = 0;
		for(int i = 0; i < configTypes.size(); i++)
		{
			// Classes are compared by identity. int.class, a File subclass or MultiSelectable
			// therefore all give -1 and get no row in the six tables.
			int indx = configTypes.get(i) == Boolean.class ? ConfigTable.BOOL.ordinal() : 
				(configTypes.get(i) == Byte.class || configTypes.get(i) == Short.class || 
				configTypes.get(i) == Integer.class || configTypes.get(i) == Long.class || 
				configTypes.get(i) == Float.class || configTypes.get(i) == Double.class) ? ConfigTable.NUM.ordinal() : 
				(configTypes.get(i) == Character.class || configTypes.get(i) == String.class) ? 
				ConfigTable.TXT.ordinal() : configTypes.get(i) == File.class ? ConfigTable.FILE.ordinal() : 
				configTypes.get(i) == PasswordAuthentication.class ? ConfigTable.PWD.ordinal() : 
				configTypes.get(i) == Selectable.class ? ConfigTable.LIST.ordinal() : -1;

			if(indx != -1)
			{
				// The Value column is typed Double, so each numeric row gets an editor built for
				// its own config class. For example, an Integer config gets an Integer editor.
				if(indx == ConfigTable.NUM.ordinal())
					configTables[indx].setCellEditorAt(new DefaultNumericCellEditor(configTypes.get(i)), 
							configTableIndices[indx], 1);	
				configTables[indx].setValueAt(configNames.get(i), configTableIndices[indx], 0);
				// A Password row stores the user name in column 1 and the password in column 2. A
				// null auth shows both as empty strings.
				if(indx == ConfigTable.PWD.ordinal()) // Specifically handle Pwd configs by splitting into 3 cells
				{
					PasswordAuthentication auth = (PasswordAuthentication)configs.get(i);
					if(auth != null)
					{
						configTables[indx].setValueAt(auth.getUserName(), configTableIndices[indx], 1);
						configTables[indx].setValueAt(new String(auth.getPassword()), configTableIndices[indx], 2);
					}
					else
					{
						configTables[indx].setValueAt("", configTableIndices[indx], 1);
						configTables[indx].setValueAt("", configTableIndices[indx], 2);
					}
				}
				else if(indx == ConfigTable.LIST.ordinal() && configs.get(i) != null) // Specifically handle List configs using combobox in cell
				{
					@SuppressWarnings("unchecked")
					Selectable<Object> choices = (Selectable<Object>)configs.get(i);
					// Each row gets a combo box of its own choices. The shared combo box stays the
					// column's editor for rows without one (null List configs); after filling, it
					// holds the choices of the last non-null List config processed.
					configTables[indx].setCellEditorAt(new DefaultCellEditor(new JComboBox<Object>(
							choices.getChoices().toArray())), configTableIndices[indx], 1);
					this.selectableComboBox.removeAllItems();
					for(Object choice : choices.getChoices())
						this.selectableComboBox.addItem(choice);
					// An empty choice list leaves an empty string in the cell; otherwise the cell
					// shows the config's current selection.
					if(choices.getChoices().size() > 0)
						configTables[indx].setValueAt(choices.getSelection(), configTableIndices[indx], 1);
					else
						configTables[indx].setValueAt("", configTableIndices[indx], 1);
				}
				else
				{
					// A value that is null or not an instance of its declared type is shown as a
					// null cell rather than the stored object.
					if(configTypes.get(i).isInstance(configs.get(i)))
						configTables[indx].setValueAt(configs.get(i), configTableIndices[indx], 1);
					else
						configTables[indx].setValueAt(null, configTableIndices[indx], 1);
				}
				// The row counter only advances for configs placed in a table, so each kind's rows
				// stay dense and in list order.
				configTableIndices[indx]++;
			}
			// Now handle any multiple choice configs...
			else if(configTypes.get(i) == MultiSelectable.class)
			{
				@SuppressWarnings("unchecked")
				MultiSelectable<Object> choices = (MultiSelectable<Object>)configs.get(i);					
				
				// Every choice becomes one row with its box cleared, and r ends as the number of
				// choices.
				DefaultTable table = multiChoiceConfigTables[listCount];
				int r = 0;
				for(Object choice : choices.getChoices())
				{
					table.setValueAt(choice, r, 1);
					table.setValueAt(false, r, 0);
					r++;
				}
				ArrayList<Integer> selIndices = choices.getSelectedIndices();
				// Selected indices at or beyond the choice count are ignored. With 3 choices and
				// selection [0, 5], only row 0 is ticked.
				for(int selIndx : selIndices)
					if(selIndx < r)
						table.setValueAt(true, selIndx, 0);
				
				listCount++;
			}
		}
		
		// A section is shown only when its kind received at least one row, so an element with only
		// Boolean configs shows just the Boolean table.
		for(ConfigTable tt : ConfigTable.values())
		{
			if(configTableIndices[tt.ordinal()] >= 1) // If at least 1 param for config type at all
			{
				configTableGBCs[tt.ordinal()].xSpanRem().setWeight(0.0).add(
						GUIToolkit.getPrefLabel(tt + " Configurations")).
						resetWeight().add(GUIToolkit.getPrefScrollPane(configTables[tt.ordinal()]));
				centerGBC.xSpanRem().add(configTablePanels[tt.ordinal()]);
			}				
		}
		
		// After the fill pass, listCount equals the number of MultiSelectable configs, so every
		// multi-choice table gets its own labelled panel.
		for(int cnt = 0; cnt < listCount; cnt++)
		{			
			configMultiChoiceGBCs[cnt].xSpanRem().setWeight(0.0).add(
					GUIToolkit.getPrefLabel("Multiple Choice Configurations")).
					resetWeight().add(GUIToolkit.getPrefScrollPane(multiChoiceConfigTables[cnt]));
			centerGBC.xSpanRem().add(configMultiChoicePanels[cnt]);
		}
		
		// Lays the panel out again after components were added; this matters on rebuilds, which
		// add to a panel already on screen.
		this.validate();	
	}
	
	@Override
	public void setElement(Pluggable element) throws Exception
	{
		// Switching elements rebuilds all tables from the new element's configs, so the old
		// element's configs and panels go first.
		super.setElement(element);
		this.removeAll();
		// Without these clears, initComponents would append the new element's configs after the
		// old ones and break the name, value and type alignment.
		this.configNames.clear();
		this.configs.clear();
		this.configTypes.clear();
		initComponents();
	}
	
	/**
	 * The returned components are replaced on each setElement, so references fetched earlier point
	 * to the previous tables' components.
	 */
	public JPasswordField getPwdField()
	{
		return this.pwdField;
	}
	
	public JComboBox getSelectableComboBox()
	{
		return this.selectableComboBox;
	}
	
	public FileCellEditor getFileCellEditor()
	{
		return this.fileCellEditor;
	}
	
	public FileCellRenderer getFileCellRenderer()
	{
		return this.fileCellRenderer;
	}
	
	public DefaultTable[] getConfigTables()
	{
		return this.configTables;
	}
	
	public JPanel[] getConfigTablePanels()
	{
		return this.configTablePanels;
	}
	
	public DefaultTable[] getMultiChoiceConfigTables()
	{
		return this.multiChoiceConfigTables;
	}
	
	public JPanel[] getConfigMultiChoicePanels()
	{
		return this.configMultiChoicePanels;
	}
	
	/**
	 * Ends any cell edit in progress so typed values reach the tables. A non-null result from
	 * GUIToolkit.stopCellEditing counts as a rejected edit, and its first entry gives the row used
	 * to name the config.
	 */
	protected void stopTableEditing() throws Exception
	{
		int[] eIndices;
		for(ConfigTable tt : ConfigTable.values())
		{
			// The config's name is read from column 0 of the failing row and mapped back to its
			// declared type through configNames, so the message can name the expected type.
			if((eIndices = GUIToolkit.stopCellEditing(this.configTables[tt.ordinal()])) != null)
			{
				ArrayList<String> fixes = new ArrayList<String>();
				String name = (String)this.configTables[tt.ordinal()].getValueAt(eIndices[0], 0);
				Class<?> c = this.configTypes.get(this.configNames.indexOf(name));
				fixes.add("Please ensure you have entered a value of data type '" + c.getSimpleName() + "'");
				fixes.trimToSize();
				throw new FixableException("Invalid " + tt.label + " configuration value for '" + name + "'", this, fixes);
			}
		}
		// Null before initComponents has allocated the multi-choice array; otherwise each
		// multi-choice table is checked in the same way.
		if(this.multiChoiceConfigTables != null)
		{
			for(DefaultTable table : this.multiChoiceConfigTables)
			{
				if((eIndices = GUIToolkit.stopCellEditing(table)) != null)
				{
					ArrayList<String> fixes = new ArrayList<String>();
					String name = (String)table.getValueAt(eIndices[0], 0);
					@SuppressWarnings("unchecked")
					Selectable<Object> s = (Selectable<Object>)this.configs.get(this.configNames.indexOf(name));
					fixes.add("Please ensure you have selected from the following values: \n" + 
							s.getChoices().toString());
					fixes.trimToSize();
					throw new FixableException("Invalid multiple choice configuration value for '" + name + "'", this, fixes);
				}
			}
		}
	}
	
	/**
	 * Boolean table: a read-only Name column and an editable Flag column typed Boolean.
	 */
	private DefaultTable buildBoolTable()
	{
		Dimension size = new Dimension(200, 150);
		boolean emptyRowAdded = false;
		String[] columnNames = new String[2];
		boolean[] columnEditable = new boolean[2];
		@SuppressWarnings("rawtypes")
		Class[] types = new Class[2];
		columnNames[0] = "Name"; columnNames[1] = "Flag";
		columnEditable[0] = false; columnEditable[1] = true;
		types[0] = String.class; types[1] = Boolean.class;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
		
		return table;
	}
	
	/**
	 * Numeric table: values are edited through the per-row editors set in initComponents, and
	 * column 1 is drawn by EncodedCellRenderer.
	 */
	private DefaultTable buildNumTable()
	{
		Dimension size = new Dimension(200, 150);
		boolean emptyRowAdded = false;
		String[] columnNames = new String[2];
		boolean[] columnEditable = new boolean[2];
		@SuppressWarnings("rawtypes")
		Class[] types = new Class[2];
		columnNames[0] = "Name"; columnNames[1] = "Value";
		columnEditable[0] = false; columnEditable[1] = true;
		types[0] = String.class; types[1] = Double.class;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
		// Column 1 is fetched by position, and header reordering is switched off above, so that
		// position stays the Value column.
		table.getColumnModel().getColumn(1).setCellRenderer(new EncodedCellRenderer());
		
		return table;
	}
	
	private DefaultTable buildTxtTable()
	{
		Dimension size = new Dimension(200, 150);
		boolean emptyRowAdded = false;
		String[] columnNames = new String[2];
		boolean[] columnEditable = new boolean[2];
		@SuppressWarnings("rawtypes")
		Class[] types = new Class[2];
		columnNames[0] = "Name"; columnNames[1] = "Value";
		columnEditable[0] = false; columnEditable[1] = true;
		types[0] = String.class; types[1] = String.class;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
		
		return table;
	}
	
	/**
	 * File table: column 1 uses a file-choosing editor and renderer, and the cell is read back as
	 * a File in getConfiguredElement.
	 */
	private DefaultTable buildFileTable()
	{
		Dimension size = new Dimension(200, 150);
		boolean emptyRowAdded = false;
		String[] columnNames = new String[2];
		boolean[] columnEditable = new boolean[2];
		@SuppressWarnings("rawtypes")
		Class[] types = new Class[2];
		columnNames[0] = "Name"; columnNames[1] = "Value";
		columnEditable[0] = false; columnEditable[1] = true;
		types[0] = String.class; types[1] = String.class;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
				
		String dataTypeName = UserToolkit.getClassName(this.getElement());
		// When the element's class name equals CSV, SDF or TXT, ignoring case, the chooser filters
		// on "." plus that name as written. For example, "csv" gives the filter ".csv". Any other
		// name gets the general editor.
		this.fileCellEditor = (dataTypeName.equalsIgnoreCase("CSV") || dataTypeName.equalsIgnoreCase("SDF") || 
				dataTypeName.equalsIgnoreCase("TXT")) ? new FileCellEditor("." + dataTypeName, 
				"Data Files (*." + dataTypeName + ")", "Configuration file") : new FileCellEditor(false, "Configuration file");
				
		// Get default path from Project settings...
		Project proj = UserToolkit.getParent(Project.class, this.getElement());
		// With no enclosing Project, the editor keeps its own default directory.
		if(proj != null)
			this.fileCellEditor.setDefaultDir(new File(proj.getProjectSettings().getDataDirPath()));
		
		this.fileCellRenderer = new FileCellRenderer();
		table.getColumnModel().getColumn(1).setCellEditor(fileCellEditor);
		table.getColumnModel().getColumn(1).setCellRenderer(fileCellRenderer);
				
		return table;
	}
	
	/**
	 * Password table: a Name column plus editable User Name and Password columns, all holding
	 * Strings.
	 */
	private DefaultTable buildPwdTable()
	{
		Dimension size = new Dimension(200, 150);
		boolean emptyRowAdded = false;
		String[] columnNames = new String[3];
		boolean[] columnEditable = new boolean[3];
		boolean[] columnSecured = new boolean[3];
		@SuppressWarnings("rawtypes")
		Class[] types = new Class[3];
		columnNames[0] = "Name"; columnNames[1] = "User Name"; columnNames[2] = "Password";
		columnEditable[0] = false; columnEditable[1] = true; columnEditable[2] = true;
		columnSecured[0] = false; columnSecured[1] = false; columnSecured[2] = true;
		types[0] = String.class; types[1] = String.class; types[2] = String.class;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
		// Column 2 edits through this password field, which getPwdField exposes.
		this.pwdField = new JPasswordField();
		table.setColumnPasswordField(2, pwdField);
		
		return table;
	}
	
	/**
	 * List table: column 1 holds the selected choice and edits through a shared combo box. Rows
	 * with a choice list get their own combo box in initComponents.
	 */
	private DefaultTable buildListTable()
	{
		Dimension size = new Dimension(200, 150);
		boolean emptyRowAdded = false;
		String[] columnNames = new String[2];
		boolean[] columnEditable = new boolean[2];
		boolean[] columnSecured = new boolean[2];
		@SuppressWarnings("rawtypes")
		Class[] types = new Class[2];
		columnNames[0] = "Name"; columnNames[1] = "Select Value";
		columnEditable[0] = false; columnEditable[1] = true;
		columnSecured[0] = false; columnSecured[1] = true;
		types[0] = String.class; types[1] = Object.class;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
		// This box is reused for every row without its own editor, and initComponents refills it
		// with each List config's choices as it goes.
		this.selectableComboBox = new JComboBox();
		table.setColumnComboBox(1, selectableComboBox);
		
		return table;
	}
	
	/**
	 * One table per MultiSelectable config: an editable checkbox column and a read-only column of
	 * choices, headed by the config's name.
	 */
	private DefaultTable buildMultiListTable(String configName)
	{
		Dimension size = new Dimension(200, 150);
		boolean emptyRowAdded = false;
		String[] columnNames = new String[2];
		boolean[] columnEditable = new boolean[2];
		boolean[] columnSecured = new boolean[2];
		@SuppressWarnings("rawtypes")
		Class[] types = new Class[2];
		columnNames[0] = "Select"; columnNames[1] = configName;
		columnEditable[0] = true; columnEditable[1] = false;
		columnSecured[0] = true; columnSecured[1] = false;
		types[0] = Boolean.class; types[1] = Object.class;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
		
		return table;
	}
	
	/**
	 * Reads every row back in config order and checks each value against its declared type. It
	 * then replaces the element's config list, or throws FixableException at the first bad config.
	 */
	@Override
	public Pluggable getConfiguredElement() throws Exception
	{
		// Commits or rejects any open cell edit first, so the values read below are the ones the
		// user typed.
		this.stopTableEditing();
		// Fresh row counters that advance exactly as in initComponents, so each config reads back
		// the same row it was written to.
		int[] configTableIndices = new int[ConfigTable.values().length];
		
		Pluggable pluggable = this.getElement();
		ArrayList<Object> newConfigs = new ArrayList<Object>();

		int listCount = 0;
		for(int i = 0; i < configTypes.size(); i++)
		{			
			int indx = configTypes.get(i) == Boolean.class ? ConfigTable.BOOL.ordinal() : 
				(configTypes.get(i) == Byte.class || configTypes.get(i) == Short.class || 
				configTypes.get(i) == Integer.class || configTypes.get(i) == Long.class || 
				configTypes.get(i) == Float.class || configTypes.get(i) == Double.class) ? ConfigTable.NUM.ordinal() : 
				(configTypes.get(i) == Character.class || configTypes.get(i) == String.class) ? 
				ConfigTable.TXT.ordinal() : configTypes.get(i) == File.class ? ConfigTable.FILE.ordinal() : 
				configTypes.get(i) == PasswordAuthentication.class ? ConfigTable.PWD.ordinal() : 
				configTypes.get(i) == Selectable.class ? ConfigTable.LIST.ordinal() : -1;
			
			// Each row of this config's table whose checkbox is ticked adds its row number to the
			// selection, which is set on the element's own MultiSelectable object.
			if(configTypes.get(i) == MultiSelectable.class)
			{
				DefaultTable table = multiChoiceConfigTables[listCount];
				@SuppressWarnings("unchecked")
				MultiSelectable<Object> choices = (MultiSelectable<Object>)pluggable.getConfigs().get(i);
				// Rows are counted from the element's current choices, which are the same choices
				// initComponents used to fill the table.
				int numChoices = choices.getChoices().size();
				ArrayList<Integer> selIndices = new ArrayList<Integer>();
				for(int r = 0; r < numChoices; r++)
				{
					if((Boolean)table.getValueAt(r, 0))
						selIndices.add(r);
				}
				choices.setSelectedIndices(selIndices);
				newConfigs.add(choices);
				listCount++;
			}			
			else if(indx == ConfigTable.NUM.ordinal())
			{
				// The numeric cell value is taken as is; the exact-class check below rejects, for
				// example, a Double in an Integer config.
				newConfigs.add(this.configTables[indx].getValueAt(configTableIndices[indx], 1));
			}
			else if(indx == ConfigTable.FILE.ordinal())
			{
				File file = (File)this.configTables[indx].getValueAt(configTableIndices[indx], 1);
				// A null cell or a path that does not exist stops the read-back. The path is added
				// to the message only when it is non-empty, so a null cell gives "File path
				// doesn't exist".
				if(file == null || !file.exists())
				{
					ArrayList<String> fixes = new ArrayList<String>();
					fixes.add("Please select a valid file for '" + 
							this.configTables[indx].getValueAt(configTableIndices[indx], 0) + "'");
					fixes.trimToSize();
					throw new FixableException("File path " + (file != null && !file.getPath().equals("") ? 
							file.getPath() + " " : "") + "doesn't exist", this, fixes);
				}
				newConfigs.add(file);
			}
			else if(indx == ConfigTable.PWD.ordinal()) // Specifically handle pwd configs differently by splitting into 3 cells
			{
				// A blank or whitespace-only user name gives a null config. Otherwise a null
				// password becomes an empty one.
				PasswordAuthentication auth = null;
				String uName = (String)this.configTables[indx].getValueAt(configTableIndices[indx], 1);
				String pwd = (String)this.configTables[indx].getValueAt(configTableIndices[indx], 2);
				if(uName != null && !uName.trim().equals(""))
				{
					if(pwd == null)
						pwd = "";
					auth = new PasswordAuthentication(uName, pwd.toCharArray());
				}
				newConfigs.add(auth);
			}
			else if(indx == ConfigTable.LIST.ordinal()) // Specifically handle List params using combo box
			{
				@SuppressWarnings("unchecked")
				Selectable<Object> choices = (Selectable<Object>)pluggable.getConfigs().get(i);
				// indexOf gives -1 when the cell value is not among the choices, and that -1 is
				// passed on unchanged. A null List config has no choices and is kept as null.
				if(choices != null)
				{
					int selIndex = choices.getChoices().indexOf(this.configTables[indx].getValueAt(configTableIndices[indx], 1));
					choices.setSelectedIndex(selIndex);
				}
				newConfigs.add(choices);
			}
			else if(indx == -1) // A config of a kind with no table has no row, so it is kept as it is
			{
				newConfigs.add(pluggable.getConfigs().get(i));
				continue;
			}
			else
				newConfigs.add(this.configTables[indx].getValueAt(configTableIndices[indx], 1));
			
			// The Text column edits as String, so an edited Character config comes back as a
			// String; one of a single character is that Character.
			if(configTypes.get(i) == Character.class && newConfigs.get(i) instanceof String && ((String)newConfigs.get(i)).length() == 1)
				newConfigs.set(i, ((String)newConfigs.get(i)).charAt(0));
			
			// Types must match exactly, so a subclass value fails too. A null value passes, and so
			// does a one-character String already turned into a Character above.
			if(newConfigs.get(i) != null && configTypes.get(i) != newConfigs.get(i).getClass())
			{
				ArrayList<String> fixes = new ArrayList<String>();
				String name = this.configNames.get(i);
				Class<?> c = this.configTypes.get(i);
				fixes.add("Please ensure you have entered a value of data type '" + c.getSimpleName() + "'");
				fixes.trimToSize();
				throw new FixableException("Invalid configuration value for '" + name + "'", this, fixes);
			}
					
			// The counter advances only after the row passed every check, keeping later configs of
			// the same kind on their own rows.
			if(indx != -1)
				configTableIndices[indx]++;
		}

		// The element's list is replaced only after every config has passed. Selections already
		// set on Selectable and MultiSelectable objects above stay set even if a later config
		// throws.
		pluggable.setConfigs(newConfigs);		
		this.configs.clear();
		this.configs.addAll(newConfigs);
		
		return this.getElement();
	}
}
