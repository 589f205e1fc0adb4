/*
 * Renders cells of the failure simulation table: it appends the observed tag's unit after the
 * magnitude, adds a per-time-unit for drift, and formats start and stop times with an
 * EncodingFormatter. Columns are identified by FailureSimulationScreen.FAILSIM_TABLE_COLUMN
 * ordinals compared against the view column index, so the table's displayed column order must
 * match that enum's declaration order.
 */
package com.solralia.wizard.modeltest.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.core.ObservedTag;
import com.solralia.utils.FailSimulator;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Component;

import javax.swing.JTable;

public class SuffixedCellRenderer extends CustomTableCellRenderer {

	/**
	 * The drift suffix is skipped when tf is null.
	 */
	EncodingFormatter tf = null;
	
	public SuffixedCellRenderer(EncodingFormatter tfIn) {
		// Only this constructor checks that tf is non-null and is both a GMTFormatter and a
		// GMTTranslator, and it checks only when assertions are enabled.
		assert(tfIn != null && tfIn instanceof GMTFormatter && tfIn instanceof GMTTranslator);
		tf = tfIn;
	}
	
	public SuffixedCellRenderer(EncodingFormatter tfIn, Constants.COLOR_THEME th) {
		super(th);
		tf = tfIn;
	}
	
	public SuffixedCellRenderer(EncodingFormatter tfIn, Constants.COLOR_THEME th, boolean alternate) {
		super(th, alternate);
		tf = tfIn;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean selected, boolean focused, int row, int column) {

		super.getTableCellRendererComponent(table, value, selected, focused, row,
				column);

		// Example: a magnitude shown as 2.5, for a tag with unit degC under DRIFT with a time unit
		// of hour, becomes "2.5 degC per hour". A unit of ND or null adds no unit text.
		if (column == FailureSimulationScreen.FAILSIM_TABLE_COLUMN.MAG.ordinal()) {
			String suffix = "";
			Object obj = table.getValueAt(row, FailureSimulationScreen.FAILSIM_TABLE_COLUMN.OBS_TAG.ordinal());
			ObservedTag obsTag = null;
			if(obj != null) {
				obsTag = (ObservedTag)obj;
			}
			
			FailSimulator.FailMode type = null;
			obj = table.getValueAt(row, FailureSimulationScreen.FAILSIM_TABLE_COLUMN.TYPE.ordinal());
			if(obj != null) {
				type = (FailSimulator.FailMode)obj;
			}
			
			if(obsTag != null) {
				String unit = obsTag.getUnit(); 
				if(unit != null && !"ND".equals(unit)) {
					suffix += unit;
				}
				
				if(type != null) {
					switch(type) {
						case DRIFT:
							//Drift magnitude is given per time unit of the formatter
							if(tf != null) {
								suffix += " per " + ((GMTFormatter)tf).getTimeUnit();
							}
							break;
						default:
							break;
					}
				}

				// The space is appended even when the suffix is empty, so a unitless, non-drift
				// magnitude ends with a trailing space; with no tag in the row, the text is left
				// as is.
				setText(getText() + " " + suffix);
			}
		} else if((selected && focused) && 
				(column == FailureSimulationScreen.FAILSIM_TABLE_COLUMN.OBS_TAG.ordinal() || 
				column == FailureSimulationScreen.FAILSIM_TABLE_COLUMN.TYPE.ordinal())) {
			// Writing the MAG value back onto itself while the tag or type cell is selected and
			// focused sends it through setValueAt again, so the magnitude cell is re-rendered with
			// a suffix that matches the current tag or type.
			table.setValueAt(table.getValueAt(row, FailureSimulationScreen.FAILSIM_TABLE_COLUMN.MAG.ordinal()), row, FailureSimulationScreen.FAILSIM_TABLE_COLUMN.MAG.ordinal());
		} else if(column == FailureSimulationScreen.FAILSIM_TABLE_COLUMN.START_TIME.ordinal() ||
					column == FailureSimulationScreen.FAILSIM_TABLE_COLUMN.STOP_TIME.ordinal()) {
			setText(tf.format(value));
		}
		return this;
	}
	

}
