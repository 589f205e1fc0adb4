/*
 * Selects all text in one JTextField when it gains focus and again on the first mouse release
 * after focus was lost. Later clicks then place the caret normally. It works only when added to
 * the field as both a focus listener and a mouse listener.
 */
package com.solralia.core;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

/**
 * Default implementation of FocusListener and MouseAdapter shared among JTextFields in the 
 * PHM framework.
 */
public class TextFieldFocusListener extends MouseAdapter implements FocusListener
{
	private final JTextField tf;
	transient boolean clickSelectAllReq = true;
	
	public TextFieldFocusListener(JTextField tf)
	{
		this.tf = tf;
		this.tf.setFocusable(true);
	}
	
	@Override
	public void focusGained(FocusEvent e) 
	{
		// Focus selection applies only to editable fields, while mouse-release selection does not
		// check editability.
		if(this.tf != null && this.tf.isEditable())
		{
			this.tf.selectAll();
		}
	}

	@Override
	public void focusLost(FocusEvent e) 
	{
		clickSelectAllReq = true;
	}
	
	@Override
	public void mouseReleased(MouseEvent me)
	{
		if(me.getSource() == tf && clickSelectAllReq)
		{
			tf.selectAll();
			clickSelectAllReq = false;
		}
	}	
}
