/*
 * Shows a read-only summary of a ComponentManager as a tabbed pane with a single "Properties" tab.
 * That tab holds a one-column table styled with the given colour theme. Each setElement call
 * clears the table and adds one row describing how many components the manager holds.
 */
package com.solralia.gui;

import com.solralia.project.model.ComponentManager;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A properties panel for ComponentManager objects. It provides a view of a ComponentManager object's properties.
 */
public class ComponentManagerPropertiesPanel extends JTabbedPane {


   /** Table column enumerator */
   private enum TABLE_COLUMN {
      /**
       * CONTENT's ordinal, 0, is the index of the table's only column, used to attach both
       * renderers.
       */
      CONTENT;
   }

   /** Properties panel */
   JPanel propertiesPanel;
   /** Properties table */
   JTable configsTable;
   /** Properties table pane */
   JScrollPane configsTablePane;
   /** Properties table model */
   DefaultTableModel configsTableModel;


   /**
    * ComponentManagerPropertiesPanel constructor.
    *
    */
   public ComponentManagerPropertiesPanel(Constants.COLOR_THEME theme) {
      initComponents(theme);
      this.setMinimumSize(new Dimension(150, 100));
   }


   public void setElement(ComponentManager compMngr) {
      populate(compMngr);
      this.validate();
   }


   private void initComponents(Constants.COLOR_THEME theme) {

      propertiesPanel = new JPanel();
      configsTable = new JTable();
      configsTablePane = new JScrollPane();
      GridBagConstraints gbc = null;

      propertiesPanel.setLayout(new GridBagLayout());
      propertiesPanel.setBackground(theme.panelBackGround);
      propertiesPanel.setForeground(theme.panelForeGround);


      // The types and canEdit arrays are indexed by column, and their one entry each matches the
      // "Contains" column. Every cell is read-only and holds a String.
      configsTableModel = new DefaultTableModel(new Object[][] {}, new String[] {"Contains"}) {
         Class<?>[] types = new Class [] {String.class};
         boolean[] canEdit = new boolean [] {false};

         @Override
         public Class<?> getColumnClass(int columnIndex) {
            return types [columnIndex];
         }

         @Override
         public boolean isCellEditable(int rowIndex, int columnIndex) {
            return canEdit [columnIndex];
         }
      };

      configsTable.setModel(configsTableModel);
      configsTable.getTableHeader().setReorderingAllowed(false);
      configsTable.setBackground(theme.panelBackGround);
      configsTable.setForeground(theme.componentForeGround);
      configsTable.setCellSelectionEnabled(false);
      configsTable.setShowGrid(false);

      CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
      TableHeaderRenderer tr = new TableHeaderRenderer(theme);

      configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setCellRenderer(cr);
      configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setHeaderRenderer(tr);


      configsTablePane.setBackground(theme.panelBackGround);
      configsTablePane.setForeground(theme.panelForeGround);
      configsTablePane.getViewport().setBackground(theme.panelBackGround);
      configsTablePane.getViewport().setForeground(theme.panelForeGround);
      configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
      configsTablePane.setBorder(BorderFactory.createEmptyBorder());
      configsTablePane.setViewportView(configsTable);

      // The table pane fills the panel and grows with it, with a 10-pixel bottom inset.
      gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 10, 1), 0, 0);
      propertiesPanel.add(configsTablePane, gbc);

      
      add("Properties", propertiesPanel);
   }


   
   /**
    * Rows are removed from last to first so each index stays valid as rows shift. Afterwards the
    * table holds exactly one row. compMngr must not be null.
    */
   private void populate(ComponentManager compMngr) {
      // Delete all existing rows
      for (int i = configsTableModel.getRowCount()-1; i>=0; i--) {
         configsTableModel.removeRow(i);
      }
     
      int numComps = compMngr.getElements().size();
      String txt = getContentString(numComps, "Component");
      configsTableModel.addRow(new Object[] {txt});
   }


   /**
    * Builds the summary text from the count and type name. For example, 0 gives "No Component", 1
    * gives "1 Component" and 3 gives "3 Components". A negative count adds no number, leaving "
    * Component" with a leading space.
    */
   private String getContentString(int num, String type) {
      StringBuilder sb = new StringBuilder();
      if (num == 0) {
         sb.append("No");
      }
      else if (num > 0) {
         sb.append(num);
      }

      sb.append(' ').append(type);
      if (num > 1) {
         sb.append('s');
      }

      return sb.toString();
   }

}
