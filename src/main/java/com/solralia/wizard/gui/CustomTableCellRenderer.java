/*
 * Renders JTable cells in the colors of a color theme, choosing background and foreground by
 * whether the cell is editable and, optionally, by row parity. Each call recomputes the enabled
 * state and colors, then hands off to DefaultTableCellRenderer for the value and selection
 * handling. Afterwards it reapplies a black frame to editable cells, but only when the
 * three-argument constructor built one.
 */
package com.solralia.wizard.gui;

import com.solralia.wizard.util.Constants;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRenderer extends DefaultTableCellRenderer
{
   /**
    * Set only by the three-argument constructor; when false, every row of a kind gets the same
    * colors.
    */
   private boolean alternateRowColor = false;
   /**
    * Stays null unless the three-argument constructor runs, so the other constructors never frame
    * editable cells.
    */
   private Border cellBorder = null;
   private Constants.COLOR_THEME theme;
   
   public CustomTableCellRenderer()
   {
      this(Constants.COLOR_THEME.DEFAULT);
   }
   
   public CustomTableCellRenderer(Constants.COLOR_THEME theme)
   {
      super();
      this.theme = theme;
   }
   
   public CustomTableCellRenderer(Constants.COLOR_THEME theme, boolean alternateRowColor)
   {
      super();
      this.theme = theme;
      this.alternateRowColor = alternateRowColor;
      
      // Create a border to be rendered surrounding the cell
      cellBorder = BorderFactory.createCompoundBorder();
      // Nests four matte borders, each 2 pixels on one side only, giving a 2-pixel black frame on
      // all four sides.
      cellBorder = BorderFactory.createCompoundBorder(cellBorder,BorderFactory.createMatteBorder(2,0,0,0, Color.black));
      cellBorder = BorderFactory.createCompoundBorder(cellBorder,BorderFactory.createMatteBorder(0,2,0,0, Color.black));
      cellBorder = BorderFactory.createCompoundBorder(cellBorder,BorderFactory.createMatteBorder(0,0,2,0, Color.black));
      cellBorder = BorderFactory.createCompoundBorder(cellBorder,BorderFactory.createMatteBorder(0,0,0,2, Color.black));
   }
   
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
   {
      // Update 'this' component on all paints, incase there are changes to its desired state
      this.setEnabled(table == null || table.isEnabled());
      
      // With a null table this method chooses no colors, so the renderer keeps whatever colors it
      // had from its previous call.
      if(table != null)
      {
         // Check to see if cell is editable
         if(!table.isCellEditable(row,col))
         {
            // Not editable, what color?
            if(!alternateRowColor)
            {
               this.setBackground(theme.componentBackGround);
               this.setForeground(theme.componentForeGround);
            }
            else if((row % 2) == 0)
            {
               this.setBackground(theme.componentBackGround);
               this.setForeground(theme.componentForeGround);
            }
            else
            {
               this.setBackground(theme.panelBackGroundDark);
               this.setForeground(theme.componentForeGround);
            }
         }
         else
         {
            // Editable, what color?
            if(!alternateRowColor)
            {
               this.setBackground(theme.editableComponentBackGround);
               this.setForeground(theme.editableComponentForeGround);
            }
            else if((row % 2) == 0)
            {
               this.setBackground(theme.editableComponentBackGround);
               this.setForeground(theme.editableComponentForeGround);
            }
            else
            {
               // Odd editable rows fall back to the non-editable component colors, so editable
               // stripes alternate between the editable and plain colors.
               this.setBackground(theme.componentBackGround);
               this.setForeground(theme.componentForeGround);
            }
            
            // Editable, set custom border
            super.setBorder(cellBorder);
         }
      }
      // DefaultTableCellRenderer's setBackground and setForeground store the colors set above as
      // its unselected colors, so unselected cells show them while selected cells take the table's
      // selection colors.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

      // The base call resets the border, so the editable cell border is applied after it
      if(table != null && cellBorder != null && table.isCellEditable(row,col))
      {
         super.setBorder(cellBorder);
      }

      // One renderer instance serves every cell, which is why all state is set again on each call.
      return this;
   }
}
