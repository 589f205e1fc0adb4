// Stand-in for the JAI image codec library (com.sun.media.jai.codec.ImageEncoderImpl), which no
// registry serves. It encodes through the JDK's javax.imageio writers. The image is first drawn
// onto an RGB image, because the JDK's JPEG and BMP writers refuse an alpha channel.
package com.sun.media.jai.codec;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public abstract class ImageEncoderImpl implements ImageEncoder {
	protected OutputStream output;
	protected ImageEncodeParam param;
	private final String format;

	protected ImageEncoderImpl(OutputStream output, ImageEncodeParam param, String format) {
		this.output = output;
		this.param = param;
		this.format = format;
	}

	public ImageEncodeParam getParam() {
		return param;
	}

	/** Compression quality for the writer, or null for the writer's default. */
	protected Float getQuality() {
		return null;
	}

	public void encode(RenderedImage im) throws IOException {
		BufferedImage rgb = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawRenderedImage(im, AffineTransform.getTranslateInstance(-im.getMinX(), -im.getMinY()));
		g.dispose();
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext())
			throw new IOException("No image writer for " + format);
		ImageWriter writer = writers.next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		if (getQuality() != null && wp.canWriteCompressed()) {
			wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionQuality(getQuality());
		}
		ImageOutputStream ios = new MemoryCacheImageOutputStream(output);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), wp);
		} finally {
			writer.dispose();
			ios.close();
		}
		output.flush();
	}
}
