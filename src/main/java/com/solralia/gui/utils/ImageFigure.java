/*
 * Shows an image loaded through PHMIconManager in a Swing label that the user can drag and resize
 * on a display. Mouse events go to a FigureMouseHandler, which calls the inner ImageFigureHandler.
 * That handler rejects any change the DisplayerListener reports as out of bounds, and it moves the
 * optional attached LabelFigure by the same offset. It then applies the change and passes the old
 * bounds to boundsChanged. setBounds goes through setSize, so once image data is set, every resize
 * rescales the icon to the new size.
 */
package com.solralia.gui.utils;

import com.solralia.project.gui.Display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.Border;

public class ImageFigure extends JLabel {

	private transient Display display;
	private transient DisplayerListener displayerListener;
	private transient LabelFigure labelFigure;
	private transient FigureMouseHandler figureMouseHandler;
	private transient URL imageData; 

	public ImageFigure() {
		super();
		setOpaque(true);
		setBackground(Color.white);
		setForeground(Color.black);
		setAutoscrolls(true);
	}

	public ImageFigure(Display displayIn, DisplayerListener displayerListenerIn) {
		this(displayIn, displayerListenerIn, null);
	}
	/**
	 * The handler built here calls displayerListener on every mouse move or resize without
	 * checking it for null, so dragging needs a non-null listener. labelFigure may be null, and
	 * then no label moves with the image.
	 */
	public ImageFigure(Display displayIn, DisplayerListener displayerListenerIn, 
			LabelFigure labelFigureIn) {
		this();
		display = displayIn;
		displayerListener = displayerListenerIn;
		labelFigure = labelFigureIn;
		figureMouseHandler = new FigureMouseHandler(this, new ImageFigureHandler(), 
				display, displayerListener);
		addMouseListener(figureMouseHandler);
		addMouseMotionListener(figureMouseHandler);
	}

	public void setImageData(URL imageDataIn) {
		// Bounds are read before setIcon so that the decision below uses the size the figure had
		// before the new image arrived.
		Rectangle imageBounds = getBounds();
		imageData = imageDataIn;
		Icon imageIcon = PHMIconManager.getIcon(imageData);
		if (imageIcon != null) {
			setIcon(imageIcon);
		}
		// A figure with no area yet (width or height <= 0) takes the icon's natural size, or 5x5
		// when no icon could be had; e.g. a 0x0 figure at (3,4) with a 32x24 icon becomes
		// (3,4,32,24). A figure that already has an area keeps it, and the new image is scaled to
		// it.
		if (imageBounds.isEmpty()) {
			setBounds(new Rectangle(imageBounds.x, imageBounds.y,
					imageIcon != null ? imageIcon.getIconWidth() : 5,
							imageIcon != null ? imageIcon.getIconHeight() : 5));
		} else {
			setBounds(imageBounds);
		}
	}
	public URL getImageData() {
		return imageData;
	}
	
	@Override
	public void setSize(Dimension newSize) {
		// The icon is fetched again from the PHMIconManager cache and scaled from there, so
		// repeated resizes start from the cached image rather than from an earlier scaled copy. If
		// no ImageIcon comes back, the method returns without resizing at all. With no image data
		// set, this is a plain resize.
		if (imageData != null) {
			Icon ic = PHMIconManager.getIcon(imageData);
			if (ic != null && ic instanceof ImageIcon) {
				Image oldImage = ((ImageIcon)ic).getImage();
				Image newImage = oldImage.getScaledInstance
				(newSize.width, newSize.height, java.awt.Image.SCALE_SMOOTH);
				setIcon(new ImageIcon(newImage));
			} else {
				return;
			}
		}
		super.setSize(newSize);
	}
	@Override
	public void setBounds(Rectangle newBounds) {
		// Sets the location first, then sets the size through the overridden setSize so that the
		// icon is rescaled, then applies both together.
		super.setLocation(newBounds.getLocation());
		setSize(newBounds.getSize());
		super.setBounds(newBounds);
	}

	/**
	 * These only forward to the mouse handler; on a figure built with the no-argument constructor
	 * there is no handler, so they do nothing.
	 */
	public void setSizeLocked(boolean locked) {
		if (figureMouseHandler != null) {
			figureMouseHandler.setSizeLocked(locked);
		}
	}
	public void setPositionLocked(boolean locked) {
		if (figureMouseHandler != null) {
			figureMouseHandler.setPositionLocked(locked);
		}
	}

	class ImageFigureHandler implements FigureListener {
		@Override
		public void setLocation(Point newLoc) {
			// The proposed location is tested with the current size; a rejected move leaves both
			// the image and the label where they are.
			if (displayerListener.isOutOfBounds(new Rectangle(newLoc, ImageFigure.this.getSize()))) {
				return;
			}

			// Move the attached label along with the image, unless it would leave the bounds
			Point loc = ImageFigure.this.getLocation();
			if (labelFigure != null) {
				Point labelLoc = labelFigure.getLocation();
				// The label keeps its offset from the image. E.g. image at (10,10), label at
				// (10,50), drag to (30,20): the offset is (0,40), so the label goes to (30,60).
				Point labelOffset = new Point((labelLoc.x - loc.x),
						(labelLoc.y - loc.y));
				Point newLabelLoc = new Point(((newLoc.x + labelOffset.x)),
						(newLoc.y + labelOffset.y));
				// If the label would leave the bounds, the whole move is dropped, including the
				// image's own move.
				if (displayerListener.isOutOfBounds(
						new Rectangle(newLabelLoc, labelFigure.getSize()))) {
					return;
				}
				labelFigure.setLocation(newLabelLoc);
			}
			// A copy of the bounds is taken before the move so that boundsChanged receives the
			// pre-move value rather than a live reference.
			Rectangle oldBounds = new Rectangle(ImageFigure.this.getBounds());
			ImageFigure.this.setLocation(newLoc);
			displayerListener.boundsChanged(display, ImageFigure.this, oldBounds);
		}
		@Override
		public Point getLocation() {
			return ImageFigure.this.getLocation();
		}
		@Override
		public void setSize(Dimension newSize) {
			if (displayerListener.isOutOfBounds(
					new Rectangle(ImageFigure.this.getLocation(), newSize))) {
				return;
			}
			Rectangle oldBounds = new Rectangle(ImageFigure.this.getBounds());
			// This goes through the overridden setSize, so a resize by the mouse also rescales the
			// image.
			ImageFigure.this.setSize(newSize);
			displayerListener.boundsChanged(display, ImageFigure.this, oldBounds);
		}
		@Override
		public Dimension getSize() {
			return ImageFigure.this.getSize();
		}
		@Override
		public void setBounds(Rectangle newBounds) {
			if (displayerListener.isOutOfBounds(newBounds)) {
				return;
			}
			// Only the change in location shifts the label; a change in size does not move it.
			if (labelFigure != null) {
				Point loc = ImageFigure.this.getLocation();
				Point labelLoc = labelFigure.getLocation();
				Point newLabelLoc = new Point(labelLoc.x + (newBounds.x - loc.x),
						labelLoc.y + (newBounds.y - loc.y));
				if (displayerListener.isOutOfBounds(
						new Rectangle(newLabelLoc, labelFigure.getSize()))) {
					return;
				}
				labelFigure.setLocation(newLabelLoc);
			}
			Rectangle oldBounds = new Rectangle(ImageFigure.this.getBounds());
			ImageFigure.this.setBounds(newBounds);
			displayerListener.boundsChanged(display, ImageFigure.this, oldBounds);
		}
		@Override
		public Rectangle getBounds() {
			return ImageFigure.this.getBounds();
		}
		@Override
		public void setBorder(Border border) {
			ImageFigure.this.setBorder(border);
		}
		@Override
		public Border getBorder() {
			return ImageFigure.this.getBorder();
		}
	}
}
