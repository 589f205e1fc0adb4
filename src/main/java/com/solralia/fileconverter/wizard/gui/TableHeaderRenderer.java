package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.util.Constants;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a table column header in the dark panel colors of a theme, centered with a raised border.
 */
public class TableHeaderRenderer extends DefaultTableCellRenderer
{
   public TableHeaderRenderer(Constants.COLOR_THEME theme)
   {
      super();
      setBackground(theme.panelBackGroundDark);
      setForeground(theme.panelForeGroundDark);
      setHorizontalAlignment(SwingConstants.CENTER);
      setBorder(BorderFactory.createRaisedBevelBorder());
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
   {
      setText(value == null ? "" : value.toString());
      return this;
   }
}
