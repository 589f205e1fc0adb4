/*
 * Shows a modal, fixed-size help dialog holding wrapped, read-only text in the colors of a theme.
 * The OK button is the only source this class listens to, and it disposes the dialog. When a help
 * file name is given, a Details button is added and passed with that name to
 * HTMLHelp.enableHelpOnButton.
 */
package com.solralia.wizard.gui;

import com.solralia.gui.HTMLHelp;
import com.solralia.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class HelpDialog extends JDialog implements ActionListener
{
   private JTextArea helpTextArea;
   private JButton ok = new JButton("OK");
   /**
    * Null when no help file name is given; it is created and added to the panel only in that case.
    */
   private JButton details;
   private JPanel buttonPanel;
   private JScrollPane helpPane;
   private String htmlHelpFile;

   public HelpDialog(JFrame owner, String text, Constants.COLOR_THEME theme)
   {
      this(owner, text, null, theme);
   }
   
   public HelpDialog(JFrame owner, String text, String htmlHelpFile, Constants.COLOR_THEME theme)
   {
      // Modal, so showing the dialog blocks the caller until OK or the window's close box disposes
      // it.
      super(owner, "Help", true);
      
      ok.setBackground(theme.componentBackGround);
      ok.setForeground(theme.componentForeGround);
      ok.addActionListener(this);
      
      this.htmlHelpFile = htmlHelpFile;
      if(this.htmlHelpFile != null)
      {
         details = new JButton("Details");
         details.setBackground(theme.componentBackGround);
         details.setForeground(theme.componentForeGround);
         HTMLHelp.enableHelpOnButton(details, htmlHelpFile);
      }
      
      helpTextArea = new JTextArea(text);
      helpTextArea.setLineWrap(true);
      helpTextArea.setWrapStyleWord(true);
      helpTextArea.setEditable(false);
      helpTextArea.setBackground(theme.panelBackGround);
      helpTextArea.setForeground(theme.panelForeGround);
      helpTextArea.setAutoscrolls(true);
      helpPane = new JScrollPane(helpTextArea);
      helpPane.setBackground(theme.panelBackGround);
      helpPane.setForeground(theme.panelForeGround);
      
      buttonPanel = new JPanel();
      buttonPanel.add(ok);
      if(this.htmlHelpFile != null) buttonPanel.add(details);
      buttonPanel.setBackground(theme.panelBackGroundDark);
      buttonPanel.setForeground(theme.panelForeGroundDark);
      
      super.getContentPane().setBackground(theme.panelBackGround);
      super.getContentPane().setForeground(theme.panelForeGround);
      super.getContentPane().setLayout(new BorderLayout());
      // The "South" string places the buttons along the bottom edge; helpPane, added with no
      // constraint, fills the center.
      super.getContentPane().add("South", buttonPanel);
      super.getContentPane().add(helpPane);
      
      setResizable(false);
      // Size is fixed at 320 by 255 pixels with resizing off, so longer text has to be scrolled.
      setSize(320,255);
      setLocationRelativeTo(owner);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
   }
   
   @Override
   public void actionPerformed(ActionEvent e)
   {
      // Details is never registered with this listener, so only OK's events reach here.
      if(e.getSource() == ok)
      {
         dispose();
      }
   }
}
