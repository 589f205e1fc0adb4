// Stand-in for the JAI image codec library (com.sun.media.jai.codecimpl.JPEGImageEncoder), which no
// registry serves: writes JPEG through javax.imageio (see ImageEncoderImpl).
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.JPEGEncodeParam;
import java.io.OutputStream;

public class JPEGImageEncoder extends ImageEncoderImpl {
	public JPEGImageEncoder(OutputStream output, JPEGEncodeParam param) {
		super(output, param, "jpeg");
	}

	protected Float getQuality() {
		return ((JPEGEncodeParam) param).getQuality();
	}
}
