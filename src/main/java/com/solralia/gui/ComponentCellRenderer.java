package com.solralia.gui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * This is a wrapper renderer designed to run custom Components in the JTable
 * cells, which normally support only strings. Values that are not Components
 * are passed to an optional default renderer.
 */
public class ComponentCellRenderer extends DefaultTableCellRenderer {

    TableCellRenderer defaultRenderer = null;
  
    public ComponentCellRenderer() {
  
        super();
    }
  
    /**
     * A null default renderer leaves defaultRenderer null, so non-Component values fall back to
     * the placeholder button.
     */
    public ComponentCellRenderer(TableCellRenderer defRenderer){
  
      super();
      
      if(defRenderer != null){
        
          defaultRenderer = defRenderer;
      }
    }
  
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                   boolean focused, int row, int column){
  
      Component renderer = null;
      
      // Component values are returned as they are. The same instance is painted in the cell and is
      // the one that receives forwarded mouse events.
      if(value instanceof Component){
        
          renderer = (Component)value;
      } else if(defaultRenderer != null){
        
          renderer= defaultRenderer.getTableCellRendererComponent(table, value, selected, focused, row, column);
      } else{
            
          renderer = new JButton("Default");
      }
      
      // The cell's enabled state follows the table; a null table counts as enabled.
      renderer.setEnabled(table == null || table.isEnabled());
      return renderer;
    }
}
