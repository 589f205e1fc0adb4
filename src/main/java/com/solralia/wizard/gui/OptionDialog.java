/*
 * Shows modal error or confirmation dialogs through two static methods. Each stores the chosen
 * theme in a static field first, because the constructor reads it for every color. Each then
 * builds a new dialog, keeps it in a static field, disables the message area and blocks in
 * setVisible until the dialog is disposed. The confirm variant then returns whether OK was
 * pressed. The layout puts an icon beside a scrollable message, with OK below and Cancel only for
 * confirmations.
 */
package com.solralia.wizard.gui;

import com.solralia.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class OptionDialog extends JDialog implements ActionListener
{
   /**
    * Loaded once when the class initializes and shown on confirmation dialogs.
    */
   private static final ImageIcon QUESTION_ICON = new ImageIcon(OptionDialog.class.getResource("/com/solralia/wizard/gui/images/help_logo.gif"));
   /**
    * Holds the most recently created dialog; actionPerformed disposes through this field rather
    * than through the instance receiving the event.
    */
   private static OptionDialog dialog;
   /**
    * Must be assigned before the constructor runs; both static show methods do so first.
    */
   private static Constants.COLOR_THEME theme;
   /**
    * An instance field, so it is loaded for each dialog before the constructor body runs and is
    * ready when the icon is chosen.
    */
   public final ImageIcon ERROR_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/Error.gif"));
   /**
    * Starts false and only OK sets true, so closing the window by its frame reports no
    * confirmation.
    */
   private boolean confirm = false;
   private JTextArea errorDisplayArea; 
   private JScrollPane errorScroll;
   /**
    * Chooses the icon and whether the Cancel button is shown.
    */
   public enum DIALOG_TYPE { ERROR, CONFIRM };
   
   /** Creates a modal error or confirmation dialog */
   private OptionDialog(Frame frame, String title, String err, DIALOG_TYPE type)
   {
      super(frame, title, true);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      
      ImageIcon icon = (type == DIALOG_TYPE.ERROR ? ERROR_ICON : QUESTION_ICON);
      
      JButton okButton = new JButton("OK");
      okButton.setActionCommand("OK");
      okButton.addActionListener(this);
      okButton.setBackground(theme.componentBackGround);
      okButton.setForeground(theme.componentForeGround);
      // The default button lets Enter activate OK.
      getRootPane().setDefaultButton(okButton);
      
      // Built for both types but only added to the panel for CONFIRM.
      JButton cancelButton = new JButton("Cancel");
      cancelButton.setActionCommand("Cancel");
      cancelButton.addActionListener(this);
      cancelButton.setBackground(theme.componentBackGround);
      cancelButton.setForeground(theme.componentForeGround);

      errorDisplayArea = new JTextArea();
      errorDisplayArea.setRows(4);
      errorDisplayArea.setColumns(20);
      errorDisplayArea.setEditable(true);
      errorDisplayArea.setLineWrap(true);
      errorDisplayArea.setWrapStyleWord(true);
      errorDisplayArea.setAutoscrolls(false);
      errorDisplayArea.setText(err);
      // Places the caret at the start of the message text.
      errorDisplayArea.select(0,0);
      errorDisplayArea.setBackground(theme.panelBackGround);
      errorDisplayArea.setForeground(theme.panelForeGround);
      
      errorScroll = new JScrollPane();
      errorScroll.setBorder(BorderFactory.createEmptyBorder());
      errorScroll.setBackground(theme.panelBackGroundDark);
      errorScroll.setForeground(theme.panelForeGroundDark);
      errorScroll.getViewport().add(errorDisplayArea);
      
      // Set up a List Pane with the Following 2 Fields:
      // 1. Icon Field
      // 2. Message Field
      JPanel listPane = new JPanel();
      listPane.setLayout(new GridBagLayout());
      
      GridBagConstraints gbc = null;
      
      // icon field
      JLabel label = new JLabel();
      label.setIcon(icon);
      // The icon sits in column 0 with zero weight, keeping its natural size. The message in
      // column 1 has weights of 1, so it takes all extra space.
      gbc = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(10,2,10,2),0,0);
      listPane.add(label,gbc);
      
      // error message field
      gbc = new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.PAGE_START,GridBagConstraints.BOTH,new Insets(2,0,10,2),0,0);
      listPane.add(errorScroll,gbc);
      listPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      listPane.setBackground(theme.panelBackGround);
      listPane.setForeground(theme.panelForeGround);
      
      // Set up a Button Pane with the Following Button Fields:
      // 1. OK Button Field
      // 2. Cancel Button Field (confirm dialogs only)
      JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new BoxLayout(buttonPane,BoxLayout.LINE_AXIS));
      buttonPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
      buttonPane.add(Box.createHorizontalGlue());
      buttonPane.add(okButton);
      if(type == DIALOG_TYPE.CONFIRM)
      {
         buttonPane.add(Box.createHorizontalStrut(10));
         buttonPane.add(cancelButton);
      }
      buttonPane.add(Box.createHorizontalGlue());
      buttonPane.setBackground(theme.panelBackGround);
      buttonPane.setForeground(theme.panelForeGround);

      // Grab the Content Pane
      Container contentPane = getContentPane();
      
      // Add the List Pane to the Content Pane
      contentPane.add(listPane,BorderLayout.CENTER);

      // Add the Button Pane to the Content Pane
      contentPane.add(buttonPane,BorderLayout.PAGE_END);
      
      contentPane.setBackground(theme.panelBackGround);
      contentPane.setForeground(theme.panelForeGround);
      
      // Size depends on the title alone, not the message. With a 'W' 11 pixels wide, a
      // 10-character title gives 11 × 15 = 165 pixels. A 16-pixel font height gives 160 pixels.
      // Longer messages scroll.
      FontMetrics fm = getFontMetrics(getFont());
      int width = 0;
      int height = fm.getHeight();
      width += fm.charWidth('W')*(title.length()+5);
      
      setMinimumSize(new Dimension(width,10*height));
      setSize(getMinimumSize());
      setLocationRelativeTo(frame);
   }

   public static void showErrorDialog(Component frameComp, Constants.COLOR_THEME selectedTheme, String title, String errMessage)
   {
      Frame frame = JOptionPane.getFrameForComponent(frameComp);
      theme = selectedTheme;
      dialog = new OptionDialog(frame, title, errMessage, DIALOG_TYPE.ERROR);
      // Disabled after construction so the message cannot be edited, even though the constructor
      // made the area editable.
      dialog.errorDisplayArea.setEnabled(false);
      dialog.setVisible(true);
   }
   
   public static boolean showConfirmDialog(Component frameComp, Constants.COLOR_THEME selectedTheme, String title, String message)
   {
      Frame frame = JOptionPane.getFrameForComponent(frameComp);
      theme = selectedTheme;
      dialog = new OptionDialog(frame, title, message, DIALOG_TYPE.CONFIRM);
      dialog.errorDisplayArea.setEnabled(false);
      dialog.setVisible(true);
      // Read only after setVisible returns, which for this modal dialog happens once a button or
      // the close box has disposed it.
      return dialog.confirm;
   }
   
   @Override
   public void actionPerformed(ActionEvent event)
   {
      // Matches the action commands given to the two buttons in the constructor.
      if(event.getActionCommand().equals("OK"))
      {
         confirm = true;
         dialog.dispose();
      }
      else if(event.getActionCommand().equals("Cancel"))
      {
         confirm = false;
         dialog.dispose();
      }
   }
}
