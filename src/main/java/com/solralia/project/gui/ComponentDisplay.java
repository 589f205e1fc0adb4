package com.solralia.project.gui;

import com.solralia.core.ImageFolderListener;
import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.utils.DisplayerListener;
import com.solralia.gui.utils.ImageFigure;
import com.solralia.gui.utils.PHMIconManager;
import com.solralia.project.model.ApplicOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Defines the graphical representation of a component.
 
 */
public class ComponentDisplay extends StateDisplay implements ImageFolderListener {
	/** Define the logger for this class.
	 
	 */
	private static final Logger log = Logger.getLogger(ComponentDisplay.class.getName());
	/** Define the bounding rectangle of the image.  If this rectangle has dimension
	 * 0 by 0, its bounds will default to a preferred size and its layout will place
	 * the label above the image.
	 
	 */
	private Rectangle imageBounds = new Rectangle();
	/** Define the filename of the image data.
	 
	 */
	private URL imageData = null;
	/** Defines whether the label of the component is displayed.
	 
	 */
	private boolean displayLabel = true;
	/** Specifies the component position in the Z-Axis within the image layer.
	 
	 */
	private int positionInImageLayer = 0;
	/** Specifies the component position in the Z-Axis within the label layer.
	 
	 */
	private int positionInLabelLayer = 0;
	/** Defines the component associated with the state display.
	 
	 */
	private MComponent comp;
	/** Defines the image figure for the component.
	 
	 */
	private transient ImageFigure imageFigure;
	/** Sets the component associated with the state display.
	 * 
	 * @param compIn the component associated with the state display.
	 * @see #getComp
	 
	 */
	public void setComp(MComponent compIn) {
		comp = compIn;
	}
	/** Returns the component associated with the state display.
	 * 
	 * @return the component associated with the state display.
	 * @see #setComp
	 
	 */
	public MComponent getComp() {
		return comp;
	}
	/** Sets the bounding rectangle of the image.  If this rectangle has dimension
	 * 0 by 0, its bounds will default to a preferred size and its layout will place
	 * the label above the image.
	 * @param imageBoundsIn the bounding rectangle of the image.
	 * 
	 * @see #getImageBounds
	 
	 */
	public void setImageBounds(Rectangle imageBoundsIn) {
		if (imageFigure != null) imageFigure.setBounds(imageBoundsIn);
		imageBounds = imageBoundsIn;
	}
	/** Returns the bounding rectangle of the image.  If this rectangle has dimension
	 * 0 by 0, its bounds will default to a preferred size and its layout will place
	 * the label above the image.
	 * @return the bounding rectangle of the image.
	 * 
	 * @see #setImageBounds
	 
	 */
	public Rectangle getImageBounds() {
		// Once figures exist, the figure's current bounds take precedence over the stored field.
		if (imageFigure != null) return imageFigure.getBounds();
		return imageBounds;
	}
	/** Sets the binary data of the default image representing this component.
	 * The image file will be saved to the default image folder if it exists
	 * and is writable.
	 * @param imageDataIn the binary data of the default image representing this
	 * component.
	 * 
	 * @see #getImageData
	 * @see ApplicOptions#getDefaultImageDir
	 
	 */
	public void setImageData(byte[] imageDataIn) {
		// Cleared first, so null input, a missing or unwritable folder, or a failed write all
		// leave no image rather than the previous one.
		imageData = null;
		if (imageDataIn != null) {
			File imagesFolder = new File(ApplicOptions.getDefaultImageDir());
			if (imagesFolder.exists() && imagesFolder.canWrite()) {
				// The file is named after the millisecond clock with a .gif extension.
				File imgFile = new File(imagesFolder, System.currentTimeMillis() + ".gif");
				try {
					FileOutputStream imgStream = new FileOutputStream(imgFile);
					try {
						imgStream.write(imageDataIn);
					} finally {
						imgStream.close();
					}
					// The URL is assigned only after the bytes are written and the stream is
					// closed. An IOException therefore leaves imageData null.
					imageData = imgFile.toURI().toURL();
					PHMIconManager.addIcon(imageData);
				} catch (IOException ioe) {
					if (log.isLoggable(Level.WARNING))
						log.log(Level.WARNING,"Unable to create icon file {0}",UserToolkit.getDetailedErrorMessage(ioe));
				}
			}
		}
		// Only this overload pushes the image to an existing figure; setImageData(URL) just stores
		// the URL.
		if (imageFigure != null) imageFigure.setImageData(imageData);
	}
	/** Sets the URL for the image representing this component.
	 * @param url the URL of the image representing this component.
	 * @see #getImageData
	 
	 */
	public void setImageData(URL url) {
		imageData = url;
	}
	/** Returns the URL for the image representing this component.
	 * @return the URL of the image representing this component.
	 * @see #setImageData
	 
	 */
	public URL getImageData() {
		return imageData;
	}
	/** Defines whether the label of the component is displayed.
	 * @param displayLabelIn if true, display the label of the component.
	 * @see #isDisplayLabel
	 
	 */
	public void setDisplayLabel(boolean displayLabelIn) {
		displayLabel = displayLabelIn;
		// The label figure exists only after createFigures. Before that only the flag is kept, and
		// createFigures applies it.
		if (getLabelFigure() != null) getLabelFigure().setVisible(displayLabelIn);
	}
	/** Returns true if the label of the component is displayed.
	 * @return true if the label of the component is displayed.
	 * @see #setDisplayLabel
	 
	 */
	public boolean isDisplayLabel() {
		return displayLabel;
	}
	/** Sets the component position in the Z-Axis within the image layer.
	 * @param positionInImageLayerIn the component position in the Z-Axis within the 
	 * image layer.
	 * @see #getPositionInImageLayer
	 
	 */
	public void setPositionInImageLayer(int positionInImageLayerIn) {
		positionInImageLayer = positionInImageLayerIn;
	}
	/** Returns the component position in the Z-Axis within the image layer.
	 * @return the component position in the Z-Axis within the image layer.
	 * @see #setPositionInImageLayer
	 
	 */
	public int getPositionInImageLayer() {
		return positionInImageLayer;
	}
	/** Sets the component position in the Z-Axis within the label layer.
	 * @param positionInLabelLayerIn the component position in the Z-Axis within the 
	 * label layer.
	 * @see #getPositionInLabelLayer
	 
	 */
	public void setPositionInLabelLayer(int positionInLabelLayerIn) {
		positionInLabelLayer = positionInLabelLayerIn;
	}
	/** Returns the component position in the Z-Axis within the label layer.
	 * @return the component position in the Z-Axis within the label layer.
	 * @see #setPositionInLabelLayer
	 
	 */
	public int getPositionInLabelLayer() {
		return positionInLabelLayer;
	}
	/** Locks the size of the figure.  A locked figure cannot be resized
	 * by the mouse or keyboard.
	 * @param sizeLockedIn if true, the size of the figure is locked (set to pinned).
	 
	 */
	@Override public void setSizeLocked(boolean sizeLockedIn) {
		super.setSizeLocked(sizeLockedIn);
		// The figures read the flag back from the superclass after it is stored, so they always
		// match isSizeLocked().
		if (imageFigure != null) imageFigure.setSizeLocked(isSizeLocked());
		if (getLabelFigure() != null) getLabelFigure().setSizeLocked(isSizeLocked());
	}
	/** Locks the position of the figure.  A locked figure cannot be moved by
	 * the mouse or keyboard.
	 * @param positionLockedIn if true, the position of the figure is locked (set
	 * to pinned).
	 
	 */
	@Override public void setPositionLocked(boolean positionLockedIn) {
		super.setPositionLocked(positionLockedIn);
		if (getLabelFigure() != null) getLabelFigure().setPositionLocked(isPositionLocked());
		if (imageFigure != null) imageFigure.setPositionLocked(isPositionLocked());
	}
	/** Returns the label text, which is the name of the component.
	 * @return the label text.
	 
	 */
	@Override public String getLabelText() {
		// Throws NullPointerException if no component has been set.
		return comp.getName();
	}
	/** A helper routine to build the figures of the component.
	 * Builds the label and state figures, then the image figure. If the image
	 * bounds are empty, the figures are stacked vertically and centered.
	 * @param displayerListenerIn the optional listener that will
	 * 			receive displayer events.
	 * @return an array list of component figures.
	 
	 */
	@Override public ArrayList<Component> createFigures(DisplayerListener displayerListenerIn) {
		// The superclass must build its figures first, because the image figure is created with
		// getLabelFigure(), which exists only after that call.
		super.createFigures(displayerListenerIn);
		// Read before imageFigure is replaced. On a rebuild this returns the old figure's bounds
		// rather than the stored field.
		Rectangle prefBounds = getImageBounds();
		imageFigure = new ImageFigure(this,displayerListenerIn,getLabelFigure());
		imageFigure.setImageData(imageData);
		// Empty bounds, meaning zero width or height, trigger the automatic layout: figures are
		// stacked vertically and centred on the widest one.
		if (prefBounds.isEmpty()) {
			Point prefLoc = new Point(prefBounds.x,prefBounds.y);
			Dimension prefSize = imageFigure.getPreferredSize();
			prefBounds = new Rectangle(prefBounds.x,prefBounds.y,prefSize.width,prefSize.height);
			int xLineup = 0;
			ArrayList<Component> comps = getFigures();
			// getFigures returns a new list, so reversing it does not reorder the display's
			// figures. The image figure, appended last, is laid out first.
			Collections.reverse(comps);
			for (Component figure : comps) {
				Dimension size = figure.getPreferredSize();
				// xLineup is half the widest preferred width. For example, widths 80 and 40 give
				// 40, so the 40-wide figure starts at x+20 and both centres fall at x+40.
				if ((size.width/2) > xLineup) xLineup = size.width/2;
			}
			int yLineup = 0,yGap = 5;
			for (Component figure : comps) {
				Dimension size = figure.getPreferredSize();
				if (figure == imageFigure) {
					// The image figure is not moved here. Its position goes into prefBounds, which
					// setImageBounds applies below.
					prefBounds.x = prefLoc.x + xLineup - (size.width/2);
					prefBounds.y = prefLoc.y + yLineup;
				} else {
					figure.setLocation(prefLoc.x + xLineup - (size.width/2),prefLoc.y + yLineup);
				}
				// Each figure starts 5 pixels below the previous one's preferred height. For
				// example, heights 32 and 16 place the second figure at y+37.
				yLineup += (size.height + yGap);
			}
		}
		setImageBounds(prefBounds);
		// Applies the label visibility and lock flags stored before the figures existed, since the
		// setters skip null figures.
		getLabelFigure().setVisible(displayLabel);
		getLabelFigure().setSizeLocked(isSizeLocked());
		getLabelFigure().setPositionLocked(isPositionLocked());
		imageFigure.setSizeLocked(isSizeLocked());
		imageFigure.setPositionLocked(isPositionLocked());
		return getFigures();
	}
	/** Returns an array list of component figures.
	 * @return an array list of component figures.
	 
	 */
	@Override public ArrayList<Component> getFigures() {
		// A new list is built on each call, so callers may reorder or modify it without affecting
		// the display.
		ArrayList<Component> figures = new ArrayList<Component>();
		figures.addAll(super.getFigures());
		if (imageFigure != null) figures.add(imageFigure);
		return figures;
	}
	/** Displays the specified state of the containing component.
	 * @param nextState the state to display.
	 
	 */
	@Override public void displayState(State nextState) {
		Method method;
		try {
			// The method name must match displayStateEDT exactly. If it is renamed,
			// getDeclaredMethod throws NoSuchMethodException, which is only logged at FINE, and
			// the state is never shown.
			method = ComponentDisplay.class.getDeclaredMethod("displayStateEDT",new Class[] {State.class});
			// Needed because displayStateEDT is protected and is invoked through reflection.
			method.setAccessible(true);
			EDTExecThread.invokeOnEDT(this,method,new Object[] {nextState});
		} catch (NoSuchMethodException ex) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Error displaying state");
				log.fine(UserToolkit.getDetailedErrorMessage(ex));
				log.fine(UserToolkit.getDetailedErrorMessage(ex,UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		}
	}
	/** Displays the specified state of the containing component.
	 * @param nextState the state to display.
	 
	 */
	@Override protected void displayStateEDT(State nextState) {
		try {
			super.displayStateEDT(nextState);
			if (imageFigure != null && getLabelFigure() != null) {
				Color labelBg = getLabelFigure().getBackground(), bgColor = labelBg;
				// The image takes the label's background colour. The method returns early when the
				// two colours already match.
				if (bgColor.equals(imageFigure.getBackground())) return;
				imageFigure.setBackground(bgColor);
			}
		} catch (Exception ex) {
			log.log(Level.WARNING,"Unable to display state {0}",UserToolkit.getDetailedErrorMessage(ex));
		}
	}
	/** Notification that the associated image folder has changed.
	 * @param dir the folder where icons are loaded from.
	 
	 */
	@Override public void imageFolderChanged(File dir) {
		// Only an image whose icon the icon manager cannot find is relinked, by searching the new
		// folder for the same file.
		if (imageData == null) return;
		if (PHMIconManager.getIcon(imageData,false) == null) {
			File searchResult;
			try {
				// URL paths escape characters such as spaces as %20, so the path is decoded before
				// the file is searched for.
				searchResult = UserToolkit.searchFile(new File(URLDecoder.decode(imageData.getPath(),"UTF-8")),dir);
			} catch (UnsupportedEncodingException ue) {
				searchResult = null;
			}
			if (searchResult != null) {
				URL imageDataTmp = imageData;
				try {
					 imageData = searchResult.toURI().toURL();
				} catch (MalformedURLException ioe) {
					// On a malformed URL the previous value is kept. When no file is found,
					// imageData is also left unchanged.
					imageData = imageDataTmp;
				}
			}
		}
	}
}
