/*
 * File-chooser accessory that shows the chosen file as an image in a 100x100 etched box, or a red
 * "No image selected" message otherwise. It listens to every property change the chooser fires and
 * rebuilds the icon on each one.
 */
package com.solralia.gui.utils;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.MediaTracker;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ImagePreview extends JPanel implements PropertyChangeListener {

	private static final int PREF_BOX_SIZE = 100;
	private JLabel imageLabel;
	private JPanel imagePanel;

	public ImagePreview(JFileChooser fileChooser) {
		super();
		setLayout(new GridBagLayout());
		UserGBConstraints mainGBC = new UserGBConstraints(this);

		imagePanel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(imagePanel);
		imagePanel.setPreferredSize(new Dimension(PREF_BOX_SIZE, PREF_BOX_SIZE));
		imagePanel.setBorder(BorderFactory.createEtchedBorder());
		mainGBC.setInsets(4, UserGBConstraints.Side.LEFT).add(imagePanel);
		imageLabel = GUIToolkit.getPrefLabel();
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel.setForeground(Color.red);
		gbc.noneFilled().setWeight(0.0).add(imageLabel);
		// The preview registers itself, so it receives all of the chooser's property changes, not
		// only selection changes.
		fileChooser.addPropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		ImageIcon imageIcon = null;
		try {
			// When the event's new value is not a File the cast throws, and when it is null
			// getPath throws; the catch below turns both cases, and any load error, into "no
			// image".
			imageIcon = new ImageIcon(((File) e.getNewValue()).getPath());
			if (imageIcon.getImageLoadStatus() == MediaTracker.ERRORED 
					|| imageIcon.getImageLoadStatus() == MediaTracker.ABORTED) {
				imageIcon = null;
			}
		} catch (Throwable t) {
			imageIcon = null;
		}

		if (imageIcon != null) {
			// The image is scaled only when it exceeds the panel less a 5-pixel margin on either
			// side.
			if (imageIcon.getIconWidth() > Math.max(0, imagePanel.getWidth() - 5)
					|| imageIcon.getIconHeight() > Math.max(0, imagePanel.getHeight() - 5)) {
				int minPanelLen = Math.min(
						Math.max(0, imagePanel.getWidth() - 5),
						Math.max(0, imagePanel.getHeight() - 5));
				// The longer side is fitted to the panel's smaller inner side, and -1 lets the
				// other side follow the aspect ratio; a square image counts as wide. E.g. panel
				// 100x100 and image 400x200: minPanelLen 95, so the image is scaled to width 95
				// with height -1.
				int newImageWidth = (imageIcon.getIconWidth() >= imageIcon.getIconHeight()) 
						? minPanelLen : -1;
				int newImageHeight = (imageIcon.getIconHeight() > imageIcon.getIconWidth()) 
						? minPanelLen : -1;
				imageIcon = new ImageIcon(imageIcon.getImage().getScaledInstance(
						newImageWidth, newImageHeight, java.awt.Image.SCALE_SMOOTH));
			}
			imageLabel.setText(null);
		} else {
			imageLabel.setText("No image selected");
		}
		imageLabel.setIcon(imageIcon);
	}
}
