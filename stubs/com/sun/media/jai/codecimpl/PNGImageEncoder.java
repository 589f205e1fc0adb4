// Stand-in for the JAI image codec library (com.sun.media.jai.codecimpl.PNGImageEncoder), which no
// registry serves: writes PNG through javax.imageio (see ImageEncoderImpl).
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.PNGEncodeParam;
import java.io.OutputStream;

public class PNGImageEncoder extends ImageEncoderImpl {
	public PNGImageEncoder(OutputStream output, PNGEncodeParam param) {
		super(output, param, "png");
	}
}
