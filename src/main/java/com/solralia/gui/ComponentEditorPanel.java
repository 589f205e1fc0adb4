/*
 * Lets the user edit one MComponent's display settings: whether its name shows beside it, and
 * which image represents it. The constructor stacks three sections: a selector row with the name
 * label and the Display Name check box, a scrollable image area, and a button row. setElement
 * copies the component's name, image URL and label flag into these widgets. changeImage keeps a
 * newly chosen image in imageData until apply writes it, together with the check box, back to the
 * component and notifies RunPHM.runphm. projectChanged reacts to manager or component changes by
 * refreshing the widgets or closing the editor.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ImagePreview;
import com.solralia.gui.utils.PHMIconManager;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.SignalManager;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A property editor for Component objects. It allows a user to view and modify these objects' properties.
 * <p>
 * This editor allows the user to choose whether the Component's name is shown alongside it in the
 * Design Window (by using the <i>Display Name</i> check box), and to select an image to
 * represent the Component.
 * </p>
 */
public class ComponentEditorPanel extends EditorPanel<MComponent> implements ProjectAccessingListener {


   /** Component's text label */
   private JLabel compLabel;

   /** Panel popup menu */
   private JPopupMenu popupMenu;
   /** Change Image menu item */
   private JMenuItem changeImageMenuItem;

   /** main panel */
   private JPanel mainPanel;
   /** selector panel */
   private JPanel selectPanel;
   /** image display panel */
   private JPanel imagePanel;
   /** dialog buttons */
   private JButton applyButton, okButton, cancelButton, helpButton;
   /**
    * Loaded from the component display's isDisplayLabel in initialize, and read back by apply.
    */
   private JCheckBox displayNameCheckBox;

   private DesignWindow designWin;
   private ActionHandler actionHandler;
   private MouseHandler mouseHandler;

   /** Image data */
   private URL imageData;

   /**
    * Stays null for an element that already belongs to a manager. When set, apply adds the element
    * to this manager once and then clears it, and projectChanged only reacts to changes from this
    * manager.
    */
   private ComponentManager newCompManager;


   /**
    * ComponentEditorPanel constructor.
    *
    * @param designWinIn the Design Window
    */
   public ComponentEditorPanel(DesignWindow designWinIn) {
      super(designWinIn);
      setVisible(false);
      designWin = designWinIn;

      // The handlers must exist before the builders below run, because they pass actionHandler and
      // mouseHandler to the menu item, buttons and image panel; built later, those widgets would
      // get null listeners.
      actionHandler = new ActionHandler();
      mouseHandler = new MouseHandler();

      buildPopupMenus();

      selectPanel = buildSelectPanel();
      imagePanel = buildImagePanel();
      // The image panel sits inside a scroll pane, so an image larger than the editor can be
      // scrolled.
      JScrollPane scrollImage = new JScrollPane();
      scrollImage.getViewport().add(imagePanel);
      scrollImage.setBorder(GUIToolkit.getPrefTitledBorder("Image"));

      // Row 0 (selector) and row 2 (buttons) stretch only horizontally with weighty 0. Row 1
      // (image) has weighty 1 and fill BOTH, so it takes all extra height when the editor grows.
      mainPanel = new JPanel();
      GridBagLayout mainPanelLayout = new GridBagLayout();
      GridBagConstraints mainPanelConstraints = new GridBagConstraints();
      mainPanel.setLayout(mainPanelLayout);
      mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
      mainPanelConstraints.gridx = 0;
      mainPanelConstraints.gridy = 0;
      mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
      mainPanelConstraints.weightx = 1.0;
      mainPanelConstraints.weighty = 0.0;
      mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
      mainPanelConstraints.gridy++;
      mainPanelConstraints.fill = GridBagConstraints.BOTH;
      mainPanelConstraints.weightx = 1.0;
      mainPanelConstraints.weighty = 1.0;
      mainPanelLayout.setConstraints(scrollImage, mainPanelConstraints);
      mainPanelConstraints.gridy++;
      mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
      mainPanelConstraints.weightx = 1.0;
      mainPanelConstraints.weighty = 0.0;
      JPanel buttonPanel = buildButtonPane();
      mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);

      mainPanel.add(selectPanel);
      mainPanel.add(scrollImage);
      mainPanel.add(buttonPanel);

      setLayout(new GridBagLayout());
      // A single cell with weights 1,1 and fill BOTH makes mainPanel fill the whole editor.
      GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
      add(mainPanel, gc);
      setMinimumSize(new Dimension(363, 230));
   }


   /**
    * Builds the Popup Menus for this window.
    *
    */
   private void buildPopupMenus() {
      popupMenu = new JPopupMenu("Component Actions");
      popupMenu.add(changeImageMenuItem = GUIToolkit.getPrefMenuItem("Change Image", actionHandler));
   }


   /**
    * Builds the Selector panel for this window.
    *
    * @return the selector panel
    */
   private JPanel buildSelectPanel() {
      JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Component"));
      UserGBConstraints gbc = new UserGBConstraints(panel);
      gbc.insets = GUIToolkit.PREF_INSETS;
      gbc.xSpanRem().setWeight(1, 0).add(compLabel = GUIToolkit.getPrefLabel("Component Name")).add(displayNameCheckBox = GUIToolkit.getPrefCheckBox("Display Name", "Diplay Name alongside the Component in the Design Window")).
         resetFill().resetWeight().add(Box.createGlue());
      return panel;
   }


   private JPanel buildImagePanel() {
      JPanel panel = new JPanel(new GridBagLayout());
      UserGBConstraints gbc = new UserGBConstraints(panel);
      // The panel starts with a red placeholder label and no image. initialize later replaces its
      // contents.
      imageData = null;
      JLabel compImage = GUIToolkit.getPrefLabel("No Element Defined");
      compImage.setForeground(Color.red);
      gbc.add(compImage);
      // The listener is on the panel rather than the label, so a right click anywhere in the image
      // area opens the popup and a left double-click starts changeImage.
      panel.addMouseListener(mouseHandler);

      return panel;
   }


   /**
    * Builds the Button panel for this window.
    *
    * @return the panel
    */
   private JPanel buildButtonPane() {
      JPanel panel = new JPanel();
      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      panel.setLayout(gbl);

      applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler);
      okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler);
      cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler);
      // Unlike the other buttons, Help gets no actionHandler; HTMLHelp.enableHelpOnButton wires up
      // its action.
      helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
      HTMLHelp.enableHelpOnButton(helpButton, "Configuring Components");

      gbc.insets = GUIToolkit.PREF_INSETS;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weighty = 0.0;
      gbl.setConstraints(applyButton, gbc);
      gbc.gridx++;
      gbl.setConstraints(okButton, gbc);
      gbc.gridx++;
      gbl.setConstraints(cancelButton, gbc);
      gbc.gridx++;
      gbl.setConstraints(helpButton, gbc);
      panel.add(applyButton);
      panel.add(okButton);
      panel.add(cancelButton);
      panel.add(helpButton);
      return panel;
   }


   /**
    * exit runs first, then true is returned unconditionally.
    */
   @Override
   public boolean closeEditor() {
      boolean result = true;
      exit();
      return result;  // Closing is never cancelled.
   }

   /**
    * A null result from the chooser (no selection) leaves everything unchanged. A chosen image
    * only changes imageData and the preview; the component itself is updated by apply.
    */
   private void changeImage() {
      File imageFile = browseComponentImageFile(designWin);
      if (imageFile != null) {
         Icon ic = null;
         try {
            imageData = imageFile.toURI().toURL();
            ic = PHMIconManager.getIcon(imageData, false);
            // The icon is registered with PHMIconManager only when it is not already cached, then
            // looked up again. A second null lookup is raised as an IOException, so one dialog
            // covers both conversion and load failures, and the preview is left as it was.
            if (ic == null) {
               PHMIconManager.addIcon(imageData);
            }
            ic = PHMIconManager.getIcon(imageData, false);
            if (ic == null) {
               throw new IOException("Error was encountered when loading the image"); // Image was an acceptable type; however it cannot be loaded correctly
            }
         } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, UserToolkit.getDetailedErrorMessage(ex), "Unable to load image", JOptionPane.ERROR_MESSAGE);
            return;
         }
         JLabel compImage = new JLabel(ic);
         // The old preview label is removed before the new one is added. validate then lays out
         // the replaced contents.
         imagePanel.removeAll();
         UserGBConstraints gbc = new UserGBConstraints(imagePanel);
         gbc.setInsets(4).add(compImage);
         validate();
      }
   }


   /**
    * Each entry in groups is paired by index with the entry in descs: groups[1] holds ".jpeg" and
    * ".jpg" and matches descs[1], "JPEG File". The dialog opens in
    * ApplicOptions.getDefaultImageDir(). Being static, it needs only a parent component and no
    * editor instance.
    */
   public static File browseComponentImageFile(Component parent) {
      ArrayList<ArrayList<String>> groups = new ArrayList<>();
      ArrayList<String> descs = new ArrayList<>();
      ArrayList<String> gifGroup = new ArrayList<>();
      gifGroup.add(".gif");
      groups.add(gifGroup);
      descs.add("GIF File");
      ArrayList<String> jpegGroup = new ArrayList<>();
      jpegGroup.add(".jpeg");
      jpegGroup.add(".jpg");
      groups.add(jpegGroup);
      descs.add("JPEG File");
      ArrayList<String> pngGroup = new ArrayList<>();
      pngGroup.add(".png");
      groups.add(pngGroup);
      descs.add("PNG File");

      UserFileChooser imageFileDialog = GUIToolkit.getPrefUserFileChooser("Select Image", groups, descs);
      // Without the "All files" filter, only the three image filters above can be picked.
      imageFileDialog.setAcceptAllFileFilterUsed(false); //disable the "All files" option.
      imageFileDialog.setAccessory(new ImagePreview(imageFileDialog));
      return imageFileDialog.openFile(parent, ApplicOptions.getDefaultImageDir());
   }


   /* (non-Javadoc)
    * @see com.solralia.model.ProjectAccessingListener#projectOpened(com.solralia.project.model.Project)
    */
   @Override
   public void projectOpened(Project model) throws Exception {
   }


   /* (non-Javadoc)
    * @see com.solralia.model.ProjectAccessingListener#projectClosed(com.solralia.project.model.Project)
    */
   @Override
   public void projectClosed(Project model) throws Exception {
   }


   /* (non-Javadoc)
    * @see com.solralia.model.ProjectAccessingListener#projectChanged(java.lang.Object)
    */
   @Override
   public void projectChanged(Object source) throws Exception {
      // Other sources are ignored. The source's owning ComponentManager is found first. With no
      // pending manager, a change is ignored unless it comes from the element's own manager, and
      // the editor closes if the element has no manager at all. With a pending manager, only that
      // manager counts, and the editor closes if the manager does not contain the element. Any
      // surviving case ends in setElement, which reloads the widgets.
      if (source instanceof ComponentManager || source instanceof MComponent) {
         ComponentManager sourceCompMngr = UserToolkit.getParent(ComponentManager.class, source);
         if (sourceCompMngr == null) {
            return;
         }
         if (newCompManager == null) { // No new Component Manager defined
            ComponentManager compMngr = UserToolkit.getParent(ComponentManager.class, getElement());
            if (compMngr == null || compMngr != sourceCompMngr) {
               if (compMngr == null) {
                  exit();
               }
               return;
            }
         }
         else { // A new Component Manager has been assigned for the element after the Editor window was created.
            if (newCompManager != sourceCompMngr) {
               return;
            }
            else if (!sourceCompMngr.contains(getElement())) { // The element is not part of the new Component Manager, so close the editor.
               exit();
               return;
            }
         }

         // If we made it here, then we need to update the display with any new contents in the Component.
         setElement(getElement());
      }
   }


   /**
    * Sets the manager that the next successful apply adds the element to.
    */
   public void setNewCompManager(ComponentManager newCompManagerIn) {
      newCompManager = newCompManagerIn;
   }


   /* (non-Javadoc)
    * @see com.solralia.gui.EditorPanel#setElement(java.lang.Object)
    */
   @Override
   public void setElement(MComponent comp) throws Exception {
      super.setElement(comp);
      compLabel.setText(getElement().getName());
      // Any image choice or check box change not yet applied is overwritten with the component's
      // stored values.
      initialize();
   }


   private void initialize() {
      MComponent comp = getElement();
      imageData = comp.getCompDisplay().getImageData();
      displayNameCheckBox.setSelected(comp.getCompDisplay().isDisplayLabel());
      // If no icon is found for the URL (for example when it is null), the label stays empty and
      // no placeholder is shown.
      Icon ic = PHMIconManager.getIcon(imageData);
      JLabel compImage = new JLabel();
      if (ic != null) {
         compImage.setIcon(ic);
      }
      imagePanel.removeAll();
      UserGBConstraints gbc = new UserGBConstraints(imagePanel);
      gbc.setInsets(4).add(compImage);
   }


   /**
    * elementChanged runs first; if it throws, an error is shown and nothing is written to the
    * component. Any later Throwable also gives false, which stops OK from closing the editor.
    */
   private boolean apply() {
      MComponent comp = getElement();
      try {
         elementChanged();
      } catch (Exception e) {
         ErrorDialog.showErrorDialog(designWin, "Cannot update Component", e);
         return false;
      }
      try {
         comp.getCompDisplay().setImageData(imageData);
         comp.getCompDisplay().setDisplayLabel(displayNameCheckBox.isSelected());

         // If this is a new Component, then it will have a new Component Manager assigned to add it to.
         // Add the new Component to the rest of the Elements in the given Manager.
         if (newCompManager != null) {
            // newCompManager is cleared right after adding, so a later Apply cannot add the
            // component a second time.
            newCompManager.addElement(comp);
            ComponentManager compManager = newCompManager;
            newCompManager = null;
            // Places the new component's image 5 units below the lowest y reported by
            // SignalManager for the design window's element. For example, if maxY is 200, y
            // becomes 205.
            int maxY = SignalManager.getMaxY(designWin.getElement());
            comp.getCompDisplay().getImageBounds().y = maxY + 5;
            // The manager's listeners are notified first; update then notifies them of the
            // component itself.
            RunPHM.runphm.projectChanged(compManager);
         }
         return update();
      } catch (Throwable t) {
         ErrorDialog.showErrorDialog(this, "Unable to apply changes", t);
         return false;
      }
   }


   /**
    * Broadcasts the element as changed through RunPHM.runphm, showing an error dialog and
    * returning false if that fails.
    */
   private boolean update() {
      try {
         RunPHM.runphm.projectChanged(getElement());
         return true;
      } catch (Throwable tt) {
         ErrorDialog.showErrorDialog(designWin, "Unable to update model", tt);
         return false;
      }
   }

   private void exit() {
      super.exitEditor();
   }


   //--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==
   //--==--==> ActionListener class
   //--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==

   class ActionHandler extends WindowAdapter implements ActionListener {


      @Override
      public void windowClosing(WindowEvent event) {
         // Closing the window discards unapplied changes, the same as Cancel.
         exit();
      }


      @Override
      public void actionPerformed(ActionEvent event) {
         Object source = event.getSource();
         // Sources are matched by identity against the widget fields, so only those four controls
         // do anything here.
         if (source == applyButton) {
            apply();
         }
         else if (source == okButton) {
            // OK closes the editor only when apply succeeds; on failure it stays open with the
            // edits intact.
            if (apply()) {
               exit();
            }
         }
         else if (source == cancelButton) {
            exit();
         }
         else if (source == changeImageMenuItem) {
            changeImage();
         }
      }

   } // End of ActionHandler class


   //--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==
   //--==--==> Mouse Listener class
   //--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==

   class MouseHandler extends MouseAdapter {


      @Override
      public void mouseClicked(MouseEvent event) {
         // The popup appears at the click point relative to imagePanel. A left click acts only
         // from the second click on.
         if (SwingUtilities.isRightMouseButton(event)) {
            popupMenu.show(imagePanel, event.getX(), event.getY());
         }
         else if (SwingUtilities.isLeftMouseButton(event)) {
            if (event.getClickCount() > 1) {
               changeImage();
            }
         }
      }
   } // End of MouseHandler class
}
