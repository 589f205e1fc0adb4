/*
 * Draws File cells with the same text field and 16-pixel button layout as the editor, so a cell
 * looks the same whether or not it is being edited. One panel instance is reused: each call sets
 * its text and returns it.
 */
package com.solralia.gui.utils;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class FileCellRenderer extends JPanel implements TableCellRenderer {

	private JButton browseButton;
    private JTextField fileField;

    public FileCellRenderer() {
        this.setLayout(new GridBagLayout());
        UserGBConstraints rendererGBC = new UserGBConstraints(this);

		rendererGBC.add(fileField = GUIToolkit.getPrefTextField(true, "File"));
		
		// Created without a listener; in a renderer the button is only drawn.
		browseButton = GUIToolkit.getPrefButton("...", "Browse for file");
		browseButton.setHorizontalAlignment(SwingConstants.LEFT);
		Dimension prefSize = new Dimension(browseButton.getPreferredSize());
		prefSize.width = 16;
		browseButton.setPreferredSize(prefSize);
		browseButton.setMinimumSize(prefSize);
		browseButton.setMaximumSize(prefSize);		
		rendererGBC.setXWeight(0.0).add(browseButton);
	}

    /**
     * The value is cast to File; the raw path is shown without the relative-path or extension
     * handling the editor applies, and selection and focus are not shown.
     */
    public Component getTableCellRendererComponent( JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
	
		File newFile = (File)value;
		
        if ((newFile == null) || (newFile.getPath().equals(""))) {
			fileField.setText("");	
		} else {
			fileField.setText(newFile.getPath());
		}
		return this;
	}
}
