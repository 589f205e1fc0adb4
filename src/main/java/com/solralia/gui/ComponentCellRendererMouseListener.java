/*
 * A MouseListener attached to a JTable that finds the cell under the pointer and, when that cell's
 * value is itself an AWT Component, re-dispatches the event to it. Each of the five mouse
 * callbacks takes the same path through forwardEventToComponentCellRenderer.
 */
package com.solralia.gui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

/**
 * Custom mouse event listener, which forwards mouse events to the
 * Component rendered in the JTable cell under the mouse.
 */
public class ComponentCellRendererMouseListener implements MouseListener {

    private JTable table;
  
    /**
     * The row comes from dividing y by the table's single row height, which assumes all rows are
     * the same height; events outside the rows, or outside the columns (index −1), are dropped.
     */
    private void forwardEventToComponentCellRenderer(MouseEvent e){
  
      table = (JTable) e.getSource();
      TableColumnModel cm = table.getColumnModel();
      int col = cm.getColumnIndexAtX(e.getX());
      int row = e.getY() / table.getRowHeight();
      Object value;
      MouseEvent compEvt;
    
      if(row < 0 || row >= table.getRowCount() || col < 0 || col > table.getColumnCount()){
        
        return;
      }
    
      value = table.getValueAt(row, col);
      
      if(value instanceof Component == false){
      
          return;
      }
    
      // Converts the coordinates into the component's own space before dispatching, then repaints
      // the table so any change in the component's state shows in the cell.
      compEvt = SwingUtilities.convertMouseEvent(table, e, (Component) value);
      ((Component)value).dispatchEvent(compEvt);
      table.repaint();
    
      return;
  }

  @Override
  public void mouseClicked(MouseEvent me){

    forwardEventToComponentCellRenderer(me);
  }

  @Override
  public void mousePressed(MouseEvent me){

    forwardEventToComponentCellRenderer(me);
  }

  @Override
  public void mouseReleased(MouseEvent me){

    forwardEventToComponentCellRenderer(me);
  }

  @Override
  public void mouseEntered(MouseEvent me){
    
    forwardEventToComponentCellRenderer(me);
  }

  @Override
  public void mouseExited(MouseEvent me){

    forwardEventToComponentCellRenderer(me);
  }
}
