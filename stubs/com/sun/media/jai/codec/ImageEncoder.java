// Stand-in for the JAI image codec library (com.sun.media.jai.codec.ImageEncoder), which no
// registry serves: writes one image to the encoder's stream.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {
	void encode(RenderedImage im) throws IOException;
}
