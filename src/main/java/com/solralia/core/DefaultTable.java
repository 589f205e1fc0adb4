/*
 * A JTable backed by its own inner model, which keeps for every cell both the current value and
 * the value it had before the last write. The model also tracks per-column and per-row editability
 * and typed column defaults. Table-level setters delegate to that model, which can keep a trailing
 * empty row that grows the table when written to. Per-cell editors and renderers wrap a column's
 * existing one in a row-keyed wrapper that picks the override for the row being edited or painted.
 * Preferred height is recomputed from the row count whenever rows are inserted or deleted.
 */
package com.solralia.core;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class DefaultTable extends JTable {

	/**
	 * True when the runtime reports specification version 1.8, and also when the property is
	 * missing, since "1.8" is the fallback.
	 */
	static final boolean JRE8 = System.getProperty("java.specification.version", "1.8").equals("1.8");

	/**
	 * Call-chain fragment matched against UserToolkit.getCallStackInfo() to recognise editing
	 * stopped by a mouse press handled by the table UI; CASE2 below matches editing stopped by a
	 * table key-binding action.
	 */
	static final String CASE1_CALL_STACK = "javax.swing.AbstractCellEditor:fireEditingStopped, javax.swing.DefaultCellEditor$EditorDelegate:stopCellEditing, javax.swing.DefaultCellEditor$3:stopCellEditing, javax.swing.DefaultCellEditor:stopCellEditing, javax.swing.plaf.basic.BasicTableUI$Handler:mousePressed, java.awt.AWTEventMulticaster:mousePressed, java.awt.Component:processMouseEvent, javax.swing.JComponent:processMouseEvent, java.awt.Component:processEvent, java.awt.Container:processEvent, java.awt.Component:dispatchEventImpl, java.awt.Container:dispatchEventImpl, java.awt.Component:dispatchEvent, java.awt.LightweightDispatcher:retargetMouseEvent, java.awt.LightweightDispatcher:processMouseEvent, ";
	static final String CASE2_CALL_STACK = "javax.swing.AbstractCellEditor:fireEditingStopped, javax.swing.DefaultCellEditor$EditorDelegate:stopCellEditing, javax.swing.DefaultCellEditor$3:stopCellEditing, javax.swing.DefaultCellEditor:stopCellEditing, javax.swing.plaf.basic.BasicTableUI$Actions:actionPerformed, javax.swing.SwingUtilities:notifyAction, javax.swing.JComponent:processKeyBinding, javax.swing.JTable:processKeyBinding, javax.swing.JComponent:processKeyBindings,";

	/**
	 * The model built by the constructors, held with its own type so table-level setters reach its
	 * extra methods without casting getModel().
	 */
	private TableData defaultTableDataModel;

	/**
	 * Leaves every column default null, so new rows get the built-in fallback for their type, such
	 * as 0, false or an empty string.
	 */
	public DefaultTable(String[] columnNames, Class<?>[] columnTypes, boolean[] columnEditable,
			boolean emptyRowAdded) {
		Object[] columnDefaults = new Object[columnTypes.length];
		defaultTableDataModel = new TableData(columnNames, columnTypes, columnDefaults, columnEditable, emptyRowAdded);
		setModel(defaultTableDataModel);
	}

	/**
	 * Defaults are not type-checked here, unlike in setColumnDefault. For any type that addRows
	 * handles by name, a mismatched default throws ClassCastException when a row is created, even
	 * during construction if emptyRowAdded is true. For other types the cell just becomes null.
	 */
	public DefaultTable(String[] columnNames, Class<?>[] columnTypes, Object[] columnDefaults, boolean[] columnEditable,
			boolean emptyRowAdded) {
		defaultTableDataModel = new TableData(columnNames, columnTypes, columnDefaults, columnEditable, emptyRowAdded);
		setModel(defaultTableDataModel);
	}

	public void setColumnCheckBox(int column, JCheckBox checkBox) {
		getColumnModel().getColumn(column).setCellEditor(new DefaultCellEditor(checkBox));
	}

	public void setColumnTextField(int column, JTextField field) {
		getColumnModel().getColumn(column).setCellEditor(new DefaultCellEditor(field));
	}

	/**
	 * Editing uses the given password field, while display goes through PasswordRenderer instead
	 * of the column's usual renderer.
	 */
	public void setColumnPasswordField(int column, JPasswordField passwordField) {
		getColumnModel().getColumn(column).setCellEditor(new DefaultCellEditor(passwordField));
		getColumnModel().getColumn(column).setCellRenderer(new PasswordRenderer());
	}

	public void setColumnComboBox(int column, JComboBox comboBox) {
		DefaultCellEditor ce = new DefaultCellEditor(comboBox);
		if (DefaultTable.JRE8) {
			// On Java 8, an editable combo box's typed text is written back to the
			// table explicitly when editing is stopped by a mouse press or key binding
			if (comboBox.isEditable()) {
				final ComboBoxEditor cbe = comboBox.getEditor();
				final int cmbCol = column;
				ce.addCellEditorListener(new CellEditorListener() {
					@Override
					public void editingStopped(ChangeEvent e) {
						// The value is written to the selected row, so nothing happens when no row
						// is selected (-1).
						int selRow = DefaultTable.this.getSelectedRow();
						if (selRow != -1) {
							String callStack = UserToolkit.getCallStackInfo();
							// Only stops whose call chain contains one of the two known fragments
							// trigger the write-back; any other stop is left alone.
							if (callStack.contains(CASE1_CALL_STACK) || callStack.contains(CASE2_CALL_STACK)) {
								// Writes the combo editor's current item, which for an editable
								// combo box can be typed text not in the list, into the edited
								// column of the selected row.
								DefaultTable.this.setValueAt(cbe.getItem(), selRow, cmbCol);
							}
						}
					}

					@Override
					public void editingCanceled(ChangeEvent e) {
					}
				});

			}
		}
		getColumnModel().getColumn(column).setCellEditor(ce);
	}

	public void setColumnEditable(boolean editable, int col) {
		defaultTableDataModel.setColumnEditable(editable, col);
	}

	public void setRowEditable(boolean editable, int row) {
		defaultTableDataModel.setRowEditable(editable, row);
	}

	/**
	 * The first call on a column wraps the column's current editor in a RowCellEditor, which then
	 * serves as the fallback for all other rows; later calls on that column only add a row entry.
	 * Overrides are keyed by row index and are not shifted when rows are deleted.
	 */
	public void setCellEditorAt(TableCellEditor editor, int row, int column) {
		TableCellEditor colEditor = getCellEditor(row, column);
		if (colEditor instanceof RowCellEditor) {
			RowCellEditor rowEditor = (RowCellEditor) colEditor;
			rowEditor.setEditorAt(editor, row);
		} else {
			TableCellEditor defaultEditor;
			// When JTable finds no editor for the cell, a text field editor with a
			// TextFieldFocusListener becomes the fallback for the other rows.
			if (colEditor == null) {
				JTextField tf = new JTextField();
				tf.addFocusListener(new TextFieldFocusListener(tf));
				defaultEditor = new DefaultCellEditor(tf);
			} else {
				defaultEditor = colEditor;
			}
			RowCellEditor rowEditor = new RowCellEditor(defaultEditor);
			rowEditor.setEditorAt(editor, row);
			getColumnModel().getColumn(column).setCellEditor(rowEditor);
		}
	}

	/**
	 * Same wrapping scheme as setCellEditorAt, with a plain DefaultTableCellRenderer as the
	 * fallback when JTable finds no renderer.
	 */
	public void setCellRendererAt(TableCellRenderer renderer, int row, int column) {
		TableCellRenderer colRenderer = getCellRenderer(row, column);
		if (colRenderer instanceof RowCellRenderer) {
			RowCellRenderer rowRenderer = (RowCellRenderer) colRenderer;
			rowRenderer.setRendererAt(renderer, row);
		} else {
			TableCellRenderer defaultRenderer;
			if (colRenderer == null) {
				defaultRenderer = new DefaultTableCellRenderer();
			} else {
				defaultRenderer = colRenderer;
			}
			RowCellRenderer rowRenderer = new RowCellRenderer(defaultRenderer);
			rowRenderer.setRendererAt(renderer, row);
			getColumnModel().getColumn(column).setCellRenderer(rowRenderer);
		}
	}

	@Override
	public int getRowHeight() {
		// Adds 4 pixels to the inherited height; with a base of 16 this returns 20.
		int height = super.getRowHeight();
		height += 4; // extra padding per row
		return height;
	}

	/**
	 * Keeps the preferred width and sets the height to rows times padded row height, e.g. 5 rows
	 * of 20 pixels give 100. TableData calls this after inserting or deleting rows.
	 */
	public void updatePrefSize() {
		Dimension size = getPreferredSize();
		setPreferredSize(new Dimension(size.width, getRowCount() * getRowHeight()));
	}

	/**
	 * The model ignores a value that is not an instance of the column's type, null included; only
	 * rows created afterwards use the new default.
	 */
	public void setColumnDefault(Object columnDefault, int column) {
		defaultTableDataModel.setColumnDefault(columnDefault, column);
	}

	/**
	 * Toggling adds or removes the trailing empty row at once; passing the current value again
	 * changes nothing.
	 */
	public void setEmptyRowAdded(boolean emptyRowAddedIn) {
		defaultTableDataModel.setEmptyRowAdded(emptyRowAddedIn);
	}

	/**
	 * Returns the value the cell held before its latest setValueAt, or null for a cell never
	 * written.
	 */
	public Object getPrevValueAt(int row, int column) {
		return defaultTableDataModel.getPrevValueAt(row, column);
	}

	/**
	 * The index is a model row; the trailing empty row and out-of-range rows are left in place.
	 */
	public void clearData(int row) {
		defaultTableDataModel.deleteRow(row);
	}

	public void clearData() {
		defaultTableDataModel.deleteAllRows();
	}

	/**
	 * Stretches the table to the viewport width only while auto-resize is on and the viewport is
	 * wider than the preferred width; otherwise the table keeps its width and the scroll pane can
	 * scroll horizontally.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		if (autoResizeMode != JTable.AUTO_RESIZE_OFF) {
			if (getParent() instanceof JViewport) {
				return (((JViewport) getParent()).getWidth() > getPreferredSize().width);
			}
		}
		return false;
	}

	/**
	 * Same rule for height: a short table is stretched to fill the viewport, while a taller one
	 * keeps its height and scrolls.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		if (autoResizeMode != JTable.AUTO_RESIZE_OFF) {
			if (getParent() instanceof JViewport) {
				return (((JViewport) getParent()).getHeight() > getPreferredSize().height);
			}
		}
		return false;
	}

	/**
	 * currRows and prevRows are parallel lists holding one Object[] per row, and every insert and
	 * delete touches both so their indices stay aligned. The column arrays are stored as passed,
	 * not copied. They must have matching lengths, because the column count comes from the names
	 * while the row width comes from the types.
	 */
	public final class TableData extends AbstractTableModel {

		/**
		 * Model row indices that are read-only whatever their column allows; deleteRow shifts the
		 * entries after a deleted row down by one.
		 */
		private ArrayList<Integer> notEditableRows;
		private String[] columnNames;
		private Class<?>[] columnTypes;
		private Object[] columnDefaults;
		private boolean[] columnEditable;
		/**
		 * When true, the last row is a placeholder kept empty at the end: writing to it or beyond
		 * appends rows, and deleteRow refuses to remove it.
		 */
		private boolean emptyRowAdded;
		private ArrayList<Object[]> currRows;
		/**
		 * For each cell, the value replaced by the latest setValueAt; new rows start with all
		 * nulls.
		 */
		private ArrayList<Object[]> prevRows;

		public TableData(String[] columnNamesIn, Class<?>[] columnTypesIn, Object[] columnDefaultsIn,
				boolean[] columnEditableIn, boolean emptyRowAddedIn) {
			notEditableRows = new ArrayList<Integer>();
			this.columnNames = columnNamesIn;
			this.columnTypes = columnTypesIn;
			this.columnDefaults = columnDefaultsIn;
			this.columnEditable = columnEditableIn;
			this.emptyRowAdded = emptyRowAddedIn;
			currRows = new ArrayList<Object[]>();
			prevRows = new ArrayList<Object[]>();
			// Creates the initial placeholder, so a fresh table shows one empty row.
			if (emptyRowAdded) {
				addRows(1);
			}
		}

		/**
		 * Clears every row-level read-only mark; column flags are untouched.
		 */
		public void resetRowEditableProperty() {
			notEditableRows = new ArrayList<Integer>();
		}

		public void setRowEditable(boolean editable, int row) {
			// Boxing the index makes remove() delete the matching value rather than the element at
			// that position. Removing first also keeps a row from being listed twice.
			notEditableRows.remove(new Integer(row));
			if (!editable)
				notEditableRows.add(row); // autoboxing to Integer takes place
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return columnTypes[column];
		}

		public void setColumnDefault(Object columnDefault, int column) {
			// isInstance is false for null and for other types, so such values are dropped
			// silently.
			if (columnTypes[column].isInstance(columnDefault)) {
				columnDefaults[column] = columnDefault;
			}
		}

		public Object getColumnDefault(int column) {
			return columnDefaults[column];
		}

		public void setColumnEditable(boolean editable, int column) {
			columnEditable[column] = editable;
		}

		public void setEmptyRowAdded(boolean emptyRowAddedIn) {
			// The flag is cleared before deleting so that deleteRow does not refuse the last row
			// as the placeholder.
			if (emptyRowAdded && !emptyRowAddedIn) {
				emptyRowAdded = emptyRowAddedIn;
				deleteRow(currRows.size() - 1);
			} else if (!emptyRowAdded && emptyRowAddedIn) {
				emptyRowAdded = emptyRowAddedIn;
				addRows(1);
			}
		}

		/**
		 * Appends numberRows rows built from the column defaults; a count of zero or less adds
		 * nothing. Wrapper, atomic, big-number, Date, File and PasswordAuthentication values are
		 * rebuilt from the default, so mutable ones such as Date and AtomicLong are not shared
		 * between rows.
		 */
		public void addRows(int numberRows) {
			int initialRows = currRows.size();
			// i is the index each new row receives, which is used for its insert event.
			for (int i = initialRows; i < initialRows + numberRows; i++) {
				Object[] newRow = new Object[columnTypes.length];
				for (int column = 0; column < columnTypes.length; column++) {
					// A null default falls back per type: false, '\0', zero, an empty string, the
					// epoch Date, a PasswordAuthentication with empty name and password, or the
					// current directory as a File.
					if (columnTypes[column] == Boolean.class) {
						newRow[column] = columnDefaults[column] != null ? ((Boolean) columnDefaults[column])
								.booleanValue() : false;
					} else if (columnTypes[column] == Character.class) {
						newRow[column] = new Character(columnDefaults[column] != null ? ((Character) columnDefaults[column])
								.charValue() : '\0');
					} else if (columnTypes[column] == Byte.class) {
						newRow[column] = new Byte(columnDefaults[column] != null ? ((Byte) columnDefaults[column])
								.byteValue() : (byte) 0);
					} else if (columnTypes[column] == Short.class) {
						newRow[column] = new Short(columnDefaults[column] != null ? ((Short) columnDefaults[column])
								.shortValue() : (short) 0);
					} else if (columnTypes[column] == Integer.class) {
						newRow[column] = new Integer(columnDefaults[column] != null ? ((Integer) columnDefaults[column])
								.intValue() : 0);
					} else if (columnTypes[column] == Long.class) {
						newRow[column] = new Long(columnDefaults[column] != null ? ((Long) columnDefaults[column])
								.longValue() : 0L);
					} else if (columnTypes[column] == Float.class) {
						newRow[column] = new Float(columnDefaults[column] != null ? ((Float) columnDefaults[column])
								.floatValue() : 0F);
					} else if (columnTypes[column] == Double.class) {
						newRow[column] = new Double(columnDefaults[column] != null ? ((Double) columnDefaults[column])
								.doubleValue() : 0D);
					} else if (columnTypes[column] == AtomicInteger.class) {
						newRow[column] = new AtomicInteger(columnDefaults[column] != null ? ((AtomicInteger) columnDefaults[column])
								.intValue() : 0);
					} else if (columnTypes[column] == AtomicLong.class) {
						newRow[column] = new AtomicLong(columnDefaults[column] != null ? ((AtomicLong) columnDefaults[column])
								.longValue() : 0);
					} else if (columnTypes[column] == BigInteger.class) {
						newRow[column] = new BigInteger(columnDefaults[column] != null ? ((BigInteger) columnDefaults[column])
								.toString() : "0");
					} else if (columnTypes[column] == BigDecimal.class) {
						newRow[column] = new BigDecimal(columnDefaults[column] != null ? ((BigDecimal) columnDefaults[column])
								.toString() : "0");
					} else if (columnTypes[column] == String.class) {
						// Strings are immutable, so the default instance itself is reused.
						newRow[column] = columnDefaults[column] != null ? ((String) columnDefaults[column])
								.toString() : "";
					} else if (columnTypes[column] == Date.class) {
						newRow[column] = new Date(columnDefaults[column] != null ? ((Date) columnDefaults[column])
								.getTime() : 0);
					} else if (columnTypes[column] == PasswordAuthentication.class) {
						newRow[column] = new PasswordAuthentication(columnDefaults[column] != null
								? ((PasswordAuthentication) columnDefaults[column]).getUserName()
								: "", columnDefaults[column] != null
								? ((PasswordAuthentication) columnDefaults[column]).getPassword()
								: new char[] {});
					} else if (columnTypes[column] == File.class) {
						newRow[column] = new File(
								columnDefaults[column] != null ? ((File) columnDefaults[column]).getPath() : ("."
										+ File.separator));
					} else {
						// Any other type puts the default instance itself into every row, or
						// stores null when there is no default or the cast fails.
						try {
							if (columnDefaults[column] == null)
								throw new Exception();
							newRow[column] = columnTypes[column].cast(columnDefaults[column]);
						} catch (Throwable tt) {
							newRow[column] = null;
						}
					}
				}
				currRows.add(newRow);
				prevRows.add(new Object[columnTypes.length]);
				// Fires one insert event and one resize per row, so adding n rows fires n events.
				fireTableRowsInserted(i, i);
				updatePrefSize();
			}
		}

		/**
		 * Removes one row only when it is in range and not the placeholder; otherwise it does
		 * nothing and fires no event.
		 */
		public void deleteRow(int row) {
			int lastRow = currRows.size() - 1;
			if (lastRow >= 0 && row >= 0 && row <= lastRow) {
				if (emptyRowAdded && row == lastRow) {
					return; // the trailing empty row is never deleted
				}
				currRows.remove(row);
				prevRows.remove(row);
				int neRow = 0;
				// Drops the deleted row's read-only mark before shifting the rest; e.g. marks {2,
				// 5} with row 3 deleted become {2, 4}.
				notEditableRows.remove(new Integer(row));
				// adjusting notEditableRows
				for (int i = 0; i < notEditableRows.size(); i++) {
					neRow = notEditableRows.get(i);
					if (neRow > row) {
						notEditableRows.set(i, neRow - 1);
					}
				}
				fireTableRowsDeleted(row, row);
				updatePrefSize();
			}
		}

		/**
		 * Removes every row, the placeholder and all read-only marks included, in one delete
		 * event, then recreates the placeholder when enabled. An already empty model fires
		 * nothing.
		 */
		public void deleteAllRows() {
			int lastRow = (currRows.size() - 1);
			if (lastRow < 0) {
				return;
			}
			currRows.clear();
			prevRows.clear();
			notEditableRows.clear();
			fireTableRowsDeleted(0, lastRow);
			if (emptyRowAdded)
				addRows(1);
			else
				updatePrefSize();
		}

		@Override
		public int getRowCount() {
			return (currRows.size());
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// A cell is editable only if its column is editable and its row is not marked
			// read-only; contains(row) boxes to Integer and compares by value.
			return (columnEditable[column] && !notEditableRows.contains(row));
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Writing to the placeholder row or past the end grows the table. E.g. with the
			// placeholder on and 3 rows, writing row 2 adds no data rows (2 - 3 + 1 = 0) but
			// appends a new placeholder, giving 4. Writing row 5 then adds 2 rows to reach 6 and a
			// placeholder to reach 7.
			if (row >= getRowCount() - (emptyRowAdded ? 1 : 0)) {
				int rowsToAdd = row - getRowCount() + 1;
				if (rowsToAdd > 0) {
					addRows(rowsToAdd);
				}
				if (emptyRowAdded) { // keep an empty row at the end
					addRows(1);
				}
			}
			// Bounds are checked after any growth; negative or out-of-range indices are ignored
			// and fire no event.
			if (row < getRowCount() && -1 < row && row < currRows.size() && -1 < column
					&& column < columnNames.length) {
				Object[] currRowValues = currRows.get(row);
				Object[] prevRowValues = prevRows.get(row);
				// The old value is saved before being overwritten; this is what getPrevValueAt
				// returns.
				prevRowValues[column] = currRowValues[column];
				currRowValues[column] = value;
				fireTableCellUpdated(row, column);
			}
		}

		@Override
		public Object getValueAt(int row, int column) {
			// There is no bounds check here: bad indices throw IndexOutOfBoundsException from the
			// list or the array.
			Object[] rowValues = currRows.get(row);
			return rowValues[column];
		}

		public Object getPrevValueAt(int row, int column) {
			Object[] rowValues = prevRows.get(row);
			return rowValues[column];
		}

	};

	class PasswordRenderer extends DefaultTableCellRenderer {

		public PasswordRenderer() {
			super();
		}

		@Override
		public void setValue(Object value) {
			// Null shows as empty. Otherwise the label text comes from UserToolkit.getFixedString
			// with '*' and the length of the value's string form; the value itself is never put on
			// the label.
			if (value == null) {
				setText("");
			} else {
				String pwd = value.toString();
				setText(UserToolkit.getFixedString("*", pwd.length(), '*'));
			}
		}
	}

	/**
	 * Routes each call either to a per-row override or to the column's previous editor. The editor
	 * field remembers the choice made by isCellEditable, shouldSelectCell or
	 * getTableCellEditorComponent. The value, stop and cancel calls go to that stored editor, so
	 * one of those three must run first.
	 */
	class RowCellEditor implements TableCellEditor {
		private TableCellEditor defaultEditor;
		private TableCellEditor editor;
		private HashMap<Integer, TableCellEditor> editors;

		public RowCellEditor(TableCellEditor defaultEditorIn) {
			this.defaultEditor = defaultEditorIn;
			editors = new HashMap<Integer, TableCellEditor>();
		}

		public void setEditorAt(TableCellEditor editor, int row) {
			editors.put(new Integer(row), editor);
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			editor = editors.get(new Integer(row));
			if (editor == null) {
				editor = defaultEditor;
			}
			return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
		}

		public Object getCellEditorValue() {
			return editor.getCellEditorValue();
		}

		public boolean stopCellEditing() {
			return editor.stopCellEditing();
		}

		public void cancelCellEditing() {
			editor.cancelCellEditing();
		}

		public boolean isCellEditable(EventObject anEvent) {
			setCurrEditor((anEvent instanceof MouseEvent) ? (MouseEvent) anEvent : null);
			return editor.isCellEditable(anEvent);
		}

		/**
		 * Listeners reach only the editor that is current at that moment, and they are dropped
		 * when no editor has been chosen yet.
		 */
		public void addCellEditorListener(CellEditorListener l) {
			if (editor != null) {
				editor.addCellEditorListener(l);
			}
		}

		public void removeCellEditorListener(CellEditorListener l) {
			if (editor != null) {
				editor.removeCellEditorListener(l);
			}
		}

		public boolean shouldSelectCell(EventObject anEvent) {
			setCurrEditor((MouseEvent) anEvent);
			return editor.shouldSelectCell(anEvent);
		}

		/**
		 * Picks the editor for the row the event targets. A pointer outside every row gives -1
		 * from rowAtPoint, which has no entry, so the default editor is used.
		 */
		private void setCurrEditor(MouseEvent event) {
			int row;
			if (event == null) { // for ActionEvent or KeyEvent
				// Keyboard and programmatic edits treat the selection anchor row as the row being
				// edited.
				row = DefaultTable.this.getSelectionModel().getAnchorSelectionIndex();
			} else { // for MouseEvent
				row = DefaultTable.this.rowAtPoint(event.getPoint());
			}
			editor = editors.get(new Integer(row));
			if (editor == null) {
				editor = defaultEditor;
			}
		}
	}

	/**
	 * Renderer counterpart of RowCellEditor. The override is looked up afresh for each painted
	 * cell, so there is no required call order.
	 */
	class RowCellRenderer implements TableCellRenderer {
		private TableCellRenderer defaultRenderer;
		private TableCellRenderer renderer;
		private HashMap<Integer, TableCellRenderer> renderers;

		public RowCellRenderer(TableCellRenderer defaultRendererIn) {
			this.defaultRenderer = defaultRendererIn;
			renderers = new HashMap<Integer, TableCellRenderer>();
		}

		public void setRendererAt(TableCellRenderer renderer, int row) {
			renderers.put(new Integer(row), renderer);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			renderer = renderers.get(new Integer(row));
			if (renderer == null) {
				renderer = defaultRenderer;
			}
			return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

}
